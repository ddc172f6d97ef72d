package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;

/** The start-up jobs: first installation (J2), connect (J1), resync (J3), clock (J4), help (J32). */
public class StartupTest extends AppTest {

    @Test
    public void firstInstallationFindsTheControllerAndClonesIt() throws Exception {
        MainActivity main = firstInstallation();
        try (Cursor c = app().getDb().rawQuery("SELECT instalationIdA, instalationIdB FROM General", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(controller.idA(), c.getInt(0));
        }
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void resyncClonesWhenTheSyncIdDiffers() {
        installed();
        assertTrue(controller.received().contains("OPS1/"));
    }
}
