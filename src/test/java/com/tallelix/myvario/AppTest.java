package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.tallelix.myvario.dialogs.DisclaimerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import standin.ControllerStandIn;
import standin.GatewayStandIn;
import standin.NmsStandIn;

/**
 * Runs the app under Robolectric with the controller, gateway and NMS stand-ins on loopback and
 * the device's Wi-Fi on 127.0.0.x, so the LAN controller is 127.0.0.246:6653 (another network
 * than 127.0.0 with -Dtest.net).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    /** The loopback network of this run (pom property test.net). */
    protected static final String NET = System.getProperty("test.net", "127.0.0");
    protected static final String WIFI_IP = NET + ".5";

    protected Context context;
    protected ControllerStandIn controller;
    protected GatewayStandIn gateway;
    protected NmsStandIn nms;

    @Before
    public void startStandIns() throws Exception {
        context = RuntimeEnvironment.getApplication();
        controller = new ControllerStandIn(NET + ".246", ControllerStandIn.DEFAULT_PORT, ControllerStandIn.DEFAULT_DATA);
        controller.start();
        gateway = new GatewayStandIn(String.valueOf(controller.idU()), controller.host(), controller.port());
        gateway.start(NET + ".1", GatewayStandIn.DEFAULT_PORT);
        nms = new NmsStandIn(controller.host());
        nms.start(NET + ".1", NmsStandIn.DEFAULT_PORT);
        setWifi(true);
    }

    @After
    public void stopStandIns() {
        if (nms != null) nms.stop();
        if (gateway != null) gateway.stop();
        if (controller != null) controller.stop();
    }

    /** Wi-Fi connected on NET.5, or Wi-Fi off with mobile data on. */
    protected void setWifi(boolean on) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(WIFI_IP));
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    protected void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * A first installation from the app's start: the disclaimer, accept, the new installation
     * dialog, accept, the controller's announcement, and the clone. Returns the main screen.
     */
    protected MainActivity firstInstallation() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        waitFor("the disclaimer", 20, () -> shownDialog() instanceof DisclaimerDialog);
        controller.announce(WIFI_IP);
        click(shownDialog().findViewById(R.id.b_disclaimer_accept));
        waitFor("the new installation dialog", 10, () -> shownDialog() instanceof AlertDialog);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the clone", 120, () -> !app().isWrongInstallation() && zonesInDb() == controller.zones().size()
                && shownDialog() == null);
        return main;
    }

    /**
     * An installed app from its start: the General row that a first installation writes, then
     * MainActivity finds the controller's sync id differs and clones it on "yes". Returns the
     * main screen with the list of modules.
     */
    protected MainActivity installed() {
        ContentValues v = new ContentValues();
        v.put("instalationIdA", controller.idA());
        v.put("instalationIdB", controller.idB());
        v.put("instalationIdU", controller.idU());
        v.put("mainUrl", controller.host());
        v.put("mainPort", controller.port());
        v.put("instalationPassword", "myvario");
        app().getDb().insert("General", null, v);
        MainActivity main = launch(MainActivity.class, null);
        // Not the "connecting" progress (a ProgressDialog is an AlertDialog too).
        waitFor("the resync dialog", 20, () -> shownDialog() instanceof AlertDialog && !(shownDialog() instanceof ProgressDialog));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the clone", 120, () -> zonesInDb() == controller.zones().size() && shownDialog() == null);
        return main;
    }

    protected NexhoApplication app() {
        return (NexhoApplication) context;
    }

    protected int zonesInDb() {
        try (Cursor c = app().getDb().rawQuery("SELECT COUNT(*) FROM Zone", null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The dialog on screen now, or null. */
    protected static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    protected void clickDialog(int which) {
        AlertDialog d = (AlertDialog) shownDialog();
        Button b = d.getButton(which);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts, as the system would, the activity that {@code from} asked for last. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return launch(cls, i);
    }

    /** Clicks the row of a list screen, as a tap on it would. */
    protected void clickRow(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
