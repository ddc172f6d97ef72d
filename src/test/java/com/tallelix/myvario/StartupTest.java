package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.comms.UDPConnection.ConnType;
import com.tallelix.myvario.dialogs.DisclaimerDialog;
import com.tallelix.myvario.utils.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.GatewayStandIn;
import standin.NmsStandIn;

/** The start-up jobs: first installation, connect, resync, clock, help. */
public class StartupTest extends AppTest {

    @Test
    public void firstInstallationFindsTheControllerAndClonesIt() throws Exception {
        // After the first installation the controller's idA is stored as instalationIdA and the
        // main list shows six module rows.
        MainActivity main = firstInstallation();
        assertEquals(String.valueOf(controller.idA()), general("instalationIdA"));
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void aStoredRowWithoutTheControllersAddressLeadsToTheInstallation() {
        // A General row with a null address leads back to the installation disclaimer, and
        // communications stay unblocked.
        app().getDb().insert("General", null, installation(null));
        launch(MainActivity.class, null);
        waitFor("the disclaimer", 20, () -> shownDialog() instanceof DisclaimerDialog);
        assertFalse(app().areCommunicationsBlocked());
    }

    @Test
    public void theBackgroundFadeStopsWithTheMainScreen() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The fade handler is read from the private field bkgImgHandler. It has changeImage queued
        // while the screen lives and none after destroy.
        Handler fade = ReflectionHelpers.getField(screen.get(), "bkgImgHandler");
        assertTrue(fade.hasCallbacks(screen.get().changeImage));
        screen.pause().stop().destroy();
        assertFalse(fade.hasCallbacks(screen.get().changeImage));
    }

    @Test
    public void resyncClonesWhenTheSyncIdDiffers() throws Exception {
        // Adds a camera on the controller over a separate LAN connection, so the controller's data
        // differs from the app's. installed() must then resync with OPS1/ and copy zones, module
        // counts, scenes, the camera and the sync id.
        UDPConnection lan = new UDPConnection(null, 0, controller.port(), controller.host(), ConnType.LAN);
        assertEquals("OPOK", lan.sendDataAndRcvResp("OPZI232,1,60/", 2, 1000)); // the data file's camera, in zone 1
        installed();
        assertTrue(controller.received().contains("OPS1/"));
        assertEquals(controller.zones(), ints("SELECT identifier FROM Zone ORDER BY identifier"));
        assertEquals(controller.loadZones(), ints("SELECT identifier FROM ZoneLoad ORDER BY identifier"));
        // Types 199, 201 and 202 are counted for each ordinary zone and type 200 for each load
        // zone, each against getNumberOfModules.
        for (int zone : controller.zones())
            for (int type : new int[] {199, 201, 202})
                assertEquals("zone " + zone + " type " + type, controller.moduleCount(zone, type),
                        app().getDbHelper().getNumberOfModules(type, zone));
        for (int zone : controller.loadZones())
            assertEquals(controller.moduleCount(zone, 200), app().getDbHelper().getNumberOfModules(200, zone));
        // scene=1,199:1:1:23,201:1:2:1,202:2:2:5 -> items type:zone:value
        assertEquals(Arrays.asList("199:1:23", "201:1:1", "202:2:5"), strings("SELECT i.moduleType || ':' || "
                + "i.associatedZone || ':' || i.value FROM SceneItem i JOIN Scene s ON i.associatedScene = s.id "
                + "WHERE s.sceneType = 0 AND s.identifierGeneralScene = 1 ORDER BY i.moduleType"));
        // The camera added by OPZI232,1,60/ comes back at NET.60, port 5060, zone 1.
        assertEquals(Arrays.asList(NET + ".60:5060:1"),
                strings("SELECT ipAddress || ':' || port || ':' || associatedZone FROM Camera"));
        assertEquals(Arrays.asList(controller.syncId()), ints("SELECT synchronizationId FROM General"));
    }

    @Test
    public void connectsOnTheLanAndChecksSyncAndClock() {
        startInstalled(controller.host(), controller.idU());
        waitFor("the clock check", 20, () -> controller.received().contains("OPH/"));
        // Lets late replies arrive, so any third command would show in the exact-list check.
        runLooperForASecond();
        assertEquals(Arrays.asList("OPS1/", "OPH/"), controller.received());
        assertEquals(ConnType.LAN, app().getConnection().getConnectionType());
        assertNull(shownDialog()); // in sync, and the clocks agree
    }

    @Test
    public void noLanAnswerFallsToRemoteThenTheGateway() throws Exception {
        // The stored LAN address and the address the NMS knows are both silent.
        nms.stop();
        // The new NMS reports NET.248, where nothing answers, and the stored address NET.247 is
        // silent too. Both LAN and remote attempts fail before the gateway is used.
        nms = new NmsStandIn(NET + ".248");
        nms.start(NET + ".1", NmsStandIn.DEFAULT_PORT);
        startInstalled(NET + ".247", controller.idU());
        waitFor("the clock check through the gateway", 60, () -> commands(gateway).contains("OPH/"));
        runLooperForASecond();
        // The first NMS request is OPIP/, then the gateway carries the same OPS1/ and OPH/ pair
        // with the installation's idU.
        assertEquals("OPIP/", nms.getRequests().get(0).msg);
        assertEquals(Arrays.asList("OPS1/", "OPH/"), commands(gateway));
        assertEquals(String.valueOf(controller.idU()), gateway.getRequests().get(0).idU);
        assertEquals(ConnType.GATEWAY_NODE_JS, app().getConnection().getConnectionType());
        assertFalse(app().areCommunicationsBlocked());
        assertNull(shownDialog());
    }

    @Test
    public void unableToConnectWhenNothingAnswers() throws Exception {
        controller.stop();
        setWifi(false); // straight to REMOTE (OPIP/), then both gateway servers
        startInstalled(controller.host(), controller.idU());
        waitForDialog(60, R.string.unable_connect_device_title);
        assertEquals(1, nms.getRequests().size());
        assertEquals(Arrays.asList("OPS1/", "OPS1/", "OPS1/", "OPS1/"), commands(gateway)); // 2 servers, 2 tries
        // After both servers fail, the node server in use is index 1 and communications are
        // blocked.
        assertEquals(1, app().getNodeServerInUse());
        assertTrue(app().areCommunicationsBlocked());
    }

    @Test
    public void unknownInstallationIsNotRegisteredAndBlocksTheModules() throws Exception {
        nms.stop(); // no OPIP/ answer: the gateway
        setWifi(false);
        // The unknown idU 999 reaches the gateway while nothing reaches the controller. After the
        // dialog, a module row shows wrong_installation and opens nothing.
        MainActivity main = startInstalled(controller.host(), 999);
        waitForDialog(40, R.string.installation_not_registered_title);
        assertEquals("999", gateway.getRequests().get(0).idU);
        assertTrue(controller.received().isEmpty());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        clickRow(main.getListView(), 0);
        assertEquals(context.getString(R.string.wrong_installation_title), dialogTitle());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void wrongClockIsSetOnYes() {
        // The controller's clock is 3600 s off. Accepting the dialog makes the third command,
        // after OPS1/ and OPH/, an OPH with seven digits and hh,mm,ss. The controller's clock must
        // then be within a minute of now.
        controller.setTimeOffset(3600);
        startInstalled(controller.host(), controller.idU());
        waitForDialog(20, R.string.timeset_title);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the set time command", 20, () -> controller.timeSet() != null);
        assertTrue(controller.received().get(2).matches("OPH\\d{7}/\\d\\d,\\d\\d,\\d\\d/"));
        assertTrue(Math.abs(Duration.between(LocalDateTime.now(), controller.now()).getSeconds()) < 60);
    }

    @Test
    public void helpShowsTheFirmwareAndIds() {
        MainActivity main = startInstalled(controller.host(), controller.idU());
        waitFor("the clock check", 20, () -> controller.received().contains("OPH/"));
        click(main.findViewById(R.id.title_info));
        HelpActivity help = next(main, HelpActivity.class);
        TextView firmware = help.findViewById(R.id.tv_help_firmware);
        // The firmware field fills in only after OPF/ is answered, hence the wait. The ids are
        // shown joined as idA/idB/idU.
        waitFor("the firmware", 20, () -> "4.12".contentEquals(firmware.getText()));
        assertTrue(controller.received().contains("OPF/"));
        assertEquals(controller.idA() + "/" + controller.idB() + "/" + controller.idU(), text(help, R.id.tv_help_inst_id));
        assertEquals(String.valueOf(controller.idU()), text(help, R.id.tv_help_idu));
    }

    @Test
    public void moduleRowsOpenTheirTabBars() {
        MainActivity main = startInstalled(controller.host(), controller.idU());
        waitFor("the clock check", 20, () -> controller.received().contains("OPH/"));
        runLooperForASecond();
        // rows: 202, 2111, 200, 199, 201, 203
        clickRow(main.getListView(), 3);
        TabActivity tabs = next(main, TabBar.class);
        assertEquals(1, tabs.getTabHost().getCurrentTab());
        assertTab(tabs, "Favorites", FavoritesMenu.class, 199);
        assertTab(tabs, "Zones", MenuSelectZone.class, 199);
        assertTab(tabs, "Programms", ProgramsMain.class, 199);
        assertTab(tabs, "Configuration", Configuration.class, 199);
        clickRow(main.getListView(), 5);
        tabs = next(main, SecondaryTabBar.class);
        assertTab(tabs, "Favorites", MenuSelectScene.class, -1);
        assertTab(tabs, "Zones", SecTabBarConfigureMenu.class, 203);
        clickRow(main.getListView(), 1);
        tabs = next(main, SecondaryTabBar.class);
        assertTab(tabs, "Favorites", MenuSelectSensor.class, -1);
        assertTab(tabs, "Zones", SecTabBarConfigureMenu.class, 2111);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A later start of an app installed and in sync with the controller, its LAN address stored as
     * host and idU in the prefs, in a new process (the connection takes idU from the prefs).
     */
    private MainActivity startInstalled(String host, int idU) {
        ContentValues v = installation(host);
        // The stored sync id equals the controller's, so the OPS1/ check at start-up finds the app
        // in sync.
        v.put("synchronizationId", controller.syncId());
        app().getDb().insert("General", null, v);
        // commit writes the prefs before the new connection reads idU from them.
        Prefs.get(context).edit().putString("idA", String.valueOf(controller.idA()))
                .putString("idB", String.valueOf(controller.idB())).putString("idU", String.valueOf(idU)).commit();
        app().setConnection(new UDPConnection(Prefs.getIdu(context), 0)); // as NexhoApplication.onCreate
        return launch(MainActivity.class, null);
    }

    /** Runs the main looper a little longer, for the replies already on their way. */
    private void runLooperForASecond() {
        // The end time is fixed before waiting, so the wait lasts one second from here however
        // often the condition is polled.
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", 2, () -> System.currentTimeMillis() >= end);
    }

    private static void assertTab(TabActivity tabs, String tag, Class<? extends Activity> cls, int moduleType) {
        Intent i = tabIntent(tabs, tag);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // -1 is getIntExtra's default, so it stands for a tab intent without a ModuleType extra.
        assertEquals(moduleType, i.getIntExtra("ModuleType", -1));
    }

    private static List<String> commands(GatewayStandIn gw) {
        List<String> c = new ArrayList<>();
        // Keeps each request's command in arrival order.
        for (GatewayStandIn.Request r : gw.getRequests()) c.add(r.command);
        return c;
    }

    private List<Integer> ints(String sql) {
        List<Integer> v = new ArrayList<>();
        // Each value must parse as an int, so a NULL or non-numeric column throws
        // NumberFormatException.
        for (String s : strings(sql)) v.add(Integer.parseInt(s));
        return v;
    }

    private List<String> strings(String sql) {
        List<String> v = new ArrayList<>();
        // Takes column 0 of every row in the query's order. The cursor is closed by
        // try-with-resources even if reading fails.
        try (Cursor c = app().getDb().rawQuery(sql, null)) {
            while (c.moveToNext()) v.add(c.getString(0));
        }
        return v;
    }
}
