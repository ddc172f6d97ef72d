package com.tallelix.myvario;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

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
 * the device's Wi-Fi on 127.0.0.x, so the LAN controller is 127.0.0.246:6653.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected static final String WIFI_IP = "127.0.0.5";

    protected Context context;
    protected ControllerStandIn controller;
    protected GatewayStandIn gateway;
    protected NmsStandIn nms;

    @Before
    public void startStandIns() throws Exception {
        context = RuntimeEnvironment.getApplication();
        controller = ControllerStandIn.startDefault();
        gateway = GatewayStandIn.start(String.valueOf(controller.idU()), controller.host(), controller.port());
        nms = NmsStandIn.start(controller.host());
        setWifi(true);
    }

    @After
    public void stopStandIns() {
        if (nms != null) nms.stop();
        if (gateway != null) gateway.stop();
        if (controller != null) controller.stop();
    }

    /** Wi-Fi connected on 127.0.0.5, or mobile data only. */
    protected void setWifi(boolean on) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(net);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, on ? net : null);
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

    /** The activity that the given one started last. */
    protected Intent startedBy(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
