package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.dialogs.DisclaimerDialog;
import com.tallelix.myvario.utils.dbentities.Zone;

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
import java.time.Duration;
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
    /**
     * This is the address the Wi-Fi reports and the one the controller announces itself to in
     * firstInstallation.
     */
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
        // These are stopped in the reverse order of starting. Each is null-checked because
        // startStandIns may have failed partway.
        if (nms != null) nms.stop();
        if (gateway != null) gateway.stop();
        if (controller != null) controller.stop();
    }

    /** Wi-Fi connected on NET.5, or Wi-Fi off with mobile data on. */
    protected void setWifi(boolean on) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the state, the type, subtype 0, available, and the coarse state.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // With Wi-Fi off, the active network is mobile data, so the app sees a connection but not
        // a Wi-Fi one.
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The Wi-Fi address is reported even when Wi-Fi is off.
        shadowOf(info).setInetAddress(InetAddress.getByName(WIFI_IP));
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    protected void waitFor(String what, int seconds, BooleanSupplier condition) {
        waitFor(what, seconds, Duration.ZERO, condition);
    }

    /** Like waitFor, moving the main looper's clock on by a step each round, for tasks posted with a delay. */
    protected void waitFor(String what, int seconds, Duration clockStep, BooleanSupplier condition) {
        // Multiplying by 1000L keeps the deadline in long arithmetic, so a large seconds value
        // can't overflow an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Under PAUSED looper mode, nothing posted to the main thread runs unless it is idled
            // here. A zero step runs only the tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure.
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
        // The controller announces itself while the disclaimer is still up, before accepting
        // starts the installation.
        controller.announce(WIFI_IP);
        click(shownDialog().findViewById(R.id.b_disclaimer_accept));
        waitForDialog(10, R.string.initial_installation_msg);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // All three must hold at once: the installation is accepted, every one of the controller's
        // zones is stored, and no dialog remains.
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
        // The row must exist before launch, so that MainActivity starts as an installed app rather
        // than a first installation.
        app().getDb().insert("General", null, installation(controller.host()));
        MainActivity main = launch(MainActivity.class, null);
        waitForDialog(20, R.string.resynchronization_msg);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the clone", 120, () -> zonesInDb() == controller.zones().size() && shownDialog() == null);
        return main;
    }

    /** The General row that a first installation writes, the controller's LAN address being host. */
    protected ContentValues installation(String host) {
        ContentValues v = new ContentValues();
        v.put("instalationIdA", controller.idA());
        v.put("instalationIdB", controller.idB());
        v.put("instalationIdU", controller.idU());
        v.put("mainUrl", host);
        v.put("mainPort", controller.port());
        v.put("instalationPassword", "myvario");
        return v;
    }

    protected NexhoApplication app() {
        return (NexhoApplication) context;
    }

    protected int zonesInDb() {
        return count("SELECT COUNT(*) FROM Zone");
    }

    /** The first column of the query's first row, or null when it has no rows. */
    protected String db(String sql, String... args) {
        try (Cursor c = app().getDb().rawQuery(sql, args)) {
            // This returns the first row only; any further rows are ignored.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The first column of the query's first row as a number, or -1 when it has no rows. */
    protected int count(String sql, String... args) {
        try (Cursor c = app().getDb().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Sets a column of the General row. */
    protected void setGeneral(String column, int value) {
        // The column name is pasted into the SQL, so it must be a real General column. Only the
        // value is bound. This updates every General row.
        app().getDb().execSQL("UPDATE General SET " + column + " = ?", new Object[] {value});
    }

    /** A column of the General row. */
    protected String general(String column) {
        return db("SELECT " + column + " FROM General");
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The dialog on screen now, or null. */
    protected static Dialog shownDialog() {
        // Only the most recently created dialog is checked. If it was dismissed, this gives null
        // even when an older dialog still shows.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The title of the alert on screen, or null (none, or the "connecting" kind of progress dialog). */
    protected static String dialogTitle() {
        Dialog d = shownDialog();
        // ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : null;
    }

    /** The message of the alert on screen, or null (none, or a progress dialog). */
    protected static String dialogMessage() {
        Dialog d = shownDialog();
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    /**
     * Runs the main looper until the alert with this title or message shows (waiting just for an
     * AlertDialog would take a progress dialog too).
     */
    protected void waitForDialog(int seconds, int titleOrMessage) {
        // The text is resolved once, outside the polled condition.
        String text = context.getString(titleOrMessage);
        waitFor("the dialog \"" + text + "\"", seconds, () -> text.equals(dialogTitle()) || text.equals(dialogMessage()));
    }

    /** The text field of the dialog on screen, or null. */
    protected static EditText dialogField() {
        // This searches the dialog's whole view tree depth-first and takes the first EditText it
        // finds.
        return shownDialog() == null ? null : firstEditText(shownDialog().getWindow().getDecorView());
    }

    private static EditText firstEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Waits for a dialog with a text field, types the text there and presses the dialog's OK. */
    protected void typeInDialog(String text) {
        waitFor("a dialog to type in", 20, () -> dialogField() != null);
        dialogField().setText(text);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    protected void clickDialog(int which) {
        // An AlertDialog must be on screen; with none, this cast or the getButton call fails.
        AlertDialog d = (AlertDialog) shownDialog();
        Button b = d.getButton(which);
        b.performClick();
        // Running the main looper lets whatever the click posted take effect before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the activity's window shows, drawn into a bitmap (Robolectric's native graphics). */
    protected static Bitmap screen(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // The window must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        return picture;
    }

    /** The colour that the screen shows at the middle of the view. */
    protected static int shownAt(Activity activity, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Every call draws the whole window afresh and reads the pixel at the view's centre in
        // window coordinates.
        return screen(activity).getPixel(at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
    }

    protected void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts, as the system would, the activity that {@code from} asked for last. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so a second call yields the next one or
        // null.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return launch(cls, i);
    }

    /** Hands the result of a finished child screen to the screen that started it for a result. */
    protected void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // The child's own intent is passed back as the request, with the result code and data the
        // child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent a tab of a TabActivity holds (Robolectric's TabHost starts no child activity). */
    protected static Intent tabIntent(TabActivity bar, String tag) {
        return shadowOf(shadowOf(bar.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    /** Starts the activity of a tab from the intent the tab holds, as the TabHost would. */
    protected <T extends Activity> T tab(TabActivity bar, String tag, Class<T> cls) {
        Intent i = tabIntent(bar, tag);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return launch(cls, i);
    }

    /**
     * Taps the main list's row with this code (a module type; 2111 security, 203 scenes) and
     * starts the tab bar it asks for.
     */
    protected <T extends TabActivity> T openMainRow(MainActivity main, int code, Class<T> bar) {
        ListView list = main.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item of the main list is taken to be an ItemHolder.
            if (((MainActivity.ItemHolder) list.getAdapter().getItem(i)).getItemCode() == code) {
                clickRow(list, i);
                return next(main, bar);
            }
        }
        throw new AssertionError("no row " + code + " in the main list");
    }

    /** Security, from the main list. */
    protected SecondaryTabBar security(MainActivity main) {
        return openMainRow(main, 2111, SecondaryTabBar.class);
    }

    /** Security's configuration screen (its "Zones" tab), from the main list. */
    protected SecTabBarConfigureMenu securityConfiguration(MainActivity main) {
        return tab(security(main), "Zones", SecTabBarConfigureMenu.class);
    }

    /** Waits while a progress dialog shows (the screen's tasks have their answers). */
    protected void waitWhileProgressShows() {
        // Every dialog shown is checked, not just the latest, since a progress dialog may sit
        // under another dialog.
        waitFor("the controller's answer", 60, () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Position of the zone with this code in a list of zones, -1 when absent. */
    protected static int zoneRow(ListView list, int code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Zone) list.getAdapter().getItem(i)).getCode() == code) return i;
        return -1;
    }

    /** The text of a view of a screen. */
    protected static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** The text of a view in a row of a list. */
    protected static String rowText(ListView list, int position, int viewId) {
        // A null convertView makes the adapter build a new row view each call.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** Clicks the row of a list screen, as a tap on it would. */
    protected void clickRow(ListView list, int position) {
        // Idling first lets pending adapter updates land before the row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
