package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import com.tallelix.myvario.dialogs.DisclaimerDialog;

import org.junit.Test;

/** The start-up jobs: first installation (J2), connect (J1), resync (J3), clock (J4), help (J32). */
public class StartupTest extends AppTest {

    @Test
    public void firstInstallationFindsTheControllerAndClonesIt() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        waitFor("the disclaimer", 20, () -> shownDialog() instanceof DisclaimerDialog);
        controller.announce(WIFI_IP);
        click(shownDialog().findViewById(R.id.b_disclaimer_accept));
        waitFor("the new installation dialog", 10, () -> shownDialog() instanceof android.app.AlertDialog);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        NexhoApplication app = (NexhoApplication) main.getApplication();
        waitFor("the clone", 120, () -> !app.isWrongInstallation() && zonesInDb(app) == controller.zones().size());
        try (Cursor c = app.getDb().rawQuery("SELECT instalationIdA, instalationIdB FROM General", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1201, c.getInt(0));
        }
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(6, list.getAdapter().getCount());
    }

    private static int zonesInDb(NexhoApplication app) {
        try (Cursor c = app.getDb().rawQuery("SELECT COUNT(*) FROM Zone", null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
