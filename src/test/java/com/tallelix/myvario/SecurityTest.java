/*
 * Exercises the security screens against the simulated controller. It covers reading sensor
 * registers with OPMR and writing them with OPMW, checking a PIN with OPKT, adding a sensor in a
 * new zone and then renaming and deleting it, holding back a new zone while the stored
 * synchronization id lags, and reading and saving camera alert settings. Each test opens its
 * screens from the installed data, waits with waitFor until controller traffic and dialogs settle,
 * and then compares the controller's registers and received frames with the screen and the
 * SecurityModule and General tables.
 */
package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.camera.AlertConfiguration;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Security (arm/disarm, add/edit/delete sensors, camera alerts). The data file has a
 * presence sensor (211) in zone 1 (slot 9, armed) and a flooding sensor (212) in zone 2 (slot 10).
 */
public class SecurityTest extends AppTest {

    /**
     * A sensor's register is its zone slot plus a per-type offset: 9 + 720 = 729 for the presence
     * sensor of zone 1.
     */
    private static final int PRESENCE_ZONE1 = 9 + 720;
    /**
     * 10 + 840 = 850 for zone 2's flooding sensor; the same 840 offset marks a flooding register
     * in a fresh slot below.
     */
    private static final int FLOODING_ZONE2 = 10 + 840;

    @Test
    public void armAndDisarmShowTheControllersSensorStates() {
        SecondaryTabBar bar = security(installed());
        setSensorStateInDb(212, 2); // the controller says 1: the screen must show its value
        MenuSelectSensor menu = tab(bar, "Favorites", MenuSelectSensor.class);
        ListView list = menu.getListView();
        // The wait ends after the flooding register is read and no dialog is left; the presence
        // read is checked just after.
        waitFor("the sensor sync", 20, () -> controller.received().contains("OPMR" + FLOODING_ZONE2 + "/")
                && shownDialog() == null);
        assertTrue(controller.received().contains("OPMR" + PRESENCE_ZONE1 + "/"));
        int presence = row(list, 211), flooding = row(list, 212);
        assertEquals(context.getString(R.string.active), status(list, presence));
        assertEquals(context.getString(R.string.inactive), status(list, flooding));

        // Disarm all, then arm all with the PIN asked.
        click(menu.findViewById(R.id.b_activate_presence_sensor));
        waitFor("the disarm", 20, () -> controller.sensorState(1, 211) == 1 && shownDialog() == null);
        assertTrue(controller.received().contains("OPMW" + PRESENCE_ZONE1 + ",1/"));
        assertEquals(context.getString(R.string.inactive), status(list, presence));
        // With PIN requests on, the next press asks for the PIN and sends its digits as
        // OPKT1,2,3,4 before arming.
        setGeneral("requestPasswdInSecurityActivation", 1);
        click(menu.findViewById(R.id.b_activate_presence_sensor));
        typeInDialog("1234");
        waitFor("the arm", 20, () -> controller.sensorState(1, 211) == 2 && shownDialog() == null);
        assertTrue(controller.received().contains("OPKT1,2,3,4/"));
        assertEquals(context.getString(R.string.active), status(list, presence));

        // One sensor: the flooding sensor of zone 2.
        setGeneral("requestPasswdInSecurityActivation", 0);
        clickRow(list, flooding);
        // The single-sensor screen toggles the same way, arming and then disarming zone 2's
        // flooding sensor.
        SensorActivation one = next(menu, SensorActivation.class);
        TextView state = one.findViewById(R.id.tv_activate_sensor_state);
        click(one.findViewById(R.id.b_sensor_activate));
        waitFor("the sensor armed", 20, () -> controller.sensorState(2, 212) == 2 && shownDialog() == null);
        assertEquals(context.getString(R.string.active), state.getText().toString());
        click(one.findViewById(R.id.b_sensor_activate));
        waitFor("the sensor disarmed", 20, () -> controller.sensorState(2, 212) == 1 && shownDialog() == null);
        assertEquals(context.getString(R.string.inactive), state.getText().toString());
        // Exactly two writes reached that register, arming first and then disarming.
        assertEquals(List.of("OPMW" + FLOODING_ZONE2 + ",2/", "OPMW" + FLOODING_ZONE2 + ",1/"), writesTo(FLOODING_ZONE2));
    }

    @Test
    public void aWrongPinArmsNothing() {
        SecondaryTabBar bar = security(installed());
        setGeneral("requestPasswdInSecurityActivation", 1);
        MenuSelectSensor menu = tab(bar, "Favorites", MenuSelectSensor.class);
        waitFor("the sensor sync", 20, () -> controller.received().contains("OPMR" + FLOODING_ZONE2 + "/")
                && shownDialog() == null);
        click(menu.findViewById(R.id.b_activate_presence_sensor));
        typeInDialog("123"); // too short: asked again without asking the controller
        waitForDialog(10, R.string.wrong_pwd);
        typeInDialog("9999");
        // A four-digit wrong PIN is sent as OPKT9,9,9,9, and the wrong_pwd dialog is shown again.
        waitFor("the PIN asked again", 20, () -> controller.received().contains("OPKT9,9,9,9/")
                && context.getString(R.string.wrong_pwd).equals(dialogTitle()));
        // No frame for the three-digit PIN reached the controller.
        assertFalse(controller.received().stream().anyMatch(c -> c.startsWith("OPKT1,2,3")));
        // The presence sensor stays armed, and its register was never written.
        assertEquals(2, controller.sensorState(1, 211));
        assertTrue(writesTo(PRESENCE_ZONE1).isEmpty());
    }

    @Test
    public void addSensorInANewZoneThenEditAndDeleteIt() throws Exception {
        // Leftovers of an older zone in the next free slot: a climate module count and a
        // flooding sensor. A zone made there must clear them.
        List<Integer> before = controller.zones();
        // The new zone takes slot 9 plus the number of existing zones and the lowest identifier
        // not in use. For example, zones [1, 2] give slot 11 and identifier 3.
        int slot = 9 + before.size(), id = 1;
        while (before.contains(id)) id++;
        final int zone = id;
        // The leftovers are written through send, outside the app, so the app's database knows
        // nothing of them.
        assertEquals("OPOK", send("OPMW" + (slot + 120) + ",2/"));
        assertEquals("OPOK", send("OPMW" + (slot + 840) + ",1/"));
        SecTabBarConfigureMenu conf = securityConfiguration(installed());
        click(conf.findViewById(R.id.b_second_tabbar_config_add));
        SensorSelectionList types = next(conf, SensorSelectionList.class);
        clickRow(types.getListView(), 2); // fire (213)
        SensorZoneSelection zones = next(types, SensorZoneSelection.class);
        click(zones.findViewById(R.id.b_sensor_zone_selection_new_zone));
        SensorAddNewZone newZone = next(zones, SensorAddNewZone.class);
        ((EditText) newZone.findViewById(R.id.et_new_zone_name)).setText("Garage");
        click(newZone.findViewById(R.id.b_new_zone_save));
        // Handing the name back to the zone list makes it create the zone at the controller.
        returnResult(zones, newZone);
        ListView zoneList = zones.getListView();
        waitFor("the new zone", 30, () -> zoneList.getAdapter().getCount() == before.size() + 1 && shownDialog() == null);
        // The slot's register now holds the new zone's identifier, and both leftovers read 0.
        assertEquals(zone, controller.register(slot));
        assertEquals(0, controller.moduleCount(zone, 199));
        assertEquals(0, controller.sensorState(zone, 212));

        // The new zone is the last row. Tapping it pairs the fire sensor there and closes the zone
        // list.
        clickRow(zoneList, zoneList.getAdapter().getCount() - 1);
        waitFor("the pairing", 20, zones::isFinishing);
        // OPZI213 with the zone and 1 is the pairing frame. The sensor then starts in state 1 on
        // the controller and in the database.
        assertTrue(controller.received().contains("OPZI213," + zone + ",1/"));
        assertEquals(1, controller.sensorState(zone, 213));
        assertEquals("1", sensorInDb(213, zone, "state"));
        assertEquals(String.valueOf(controller.syncId()), general("synchronizationId"));

        // Edit: rename it.
        click(conf.findViewById(R.id.b_secod_tabbar_config_edit));
        SensorEditSelectionList edit = next(conf, SensorEditSelectionList.class);
        clickRow(edit.getListView(), row(edit.getListView(), 213));
        SensorActivation rename = next(edit, SensorActivation.class);
        EditText name = rename.findViewById(R.id.et_sensor_activate_name);
        name.setText("Kitchen, fire");
        // The done action saves the name. The comma is stored as a space, which gives two spaces
        // in the stored name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Kitchen  fire", sensorInDb(213, zone, "name"));

        // Delete: unpaired on the controller and gone from the list.
        click(conf.findViewById(R.id.b_second_tabbar_config_rmv));
        SensorDeleteSelectionList del = next(conf, SensorDeleteSelectionList.class);
        ListView rows = del.getListView();
        int sensors = rows.getAdapter().getCount();
        clickRow(rows, row(rows, 213));
        // Confirms the deletion in the dialog that the row tap opens.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the deletion", 20, () -> rows.getAdapter().getCount() == sensors - 1 && shownDialog() == null);
        // Unpairing writes 0 to the fire register of the slot, slot + 960.
        assertTrue(controller.received().contains("OPMW" + (slot + 960) + ",0/"));
        assertEquals(0, controller.sensorState(zone, 213));
        // The sensor is gone from both the list and SecurityModule.
        assertEquals(-1, row(rows, 213));
        assertNull(sensorInDb(213, zone, "name"));
    }

    @Test
    public void aNewZoneWaitsForAResyncWhenTheControllerChanged() {
        List<Integer> before = controller.zones();
        SecondaryTabBar bar = security(installed());
        // One below the controller's synchronization id makes the app's copy stale.
        setGeneral("synchronizationId", controller.syncId() - 1);
        SecTabBarConfigureMenu conf = tab(bar, "Zones", SecTabBarConfigureMenu.class);
        click(conf.findViewById(R.id.b_second_tabbar_config_add));
        SensorSelectionList types = next(conf, SensorSelectionList.class);
        clickRow(types.getListView(), 0);
        SensorZoneSelection zones = next(types, SensorZoneSelection.class);
        Intent data = new Intent().putExtra("ZoneName", "Attic");
        click(zones.findViewById(R.id.b_sensor_zone_selection_new_zone));
        // The ZoneName result is fed straight back to the zone list, without going through the
        // name screen.
        shadowOf(zones).receiveResult(shadowOf(zones).getNextStartedActivity(), Activity.RESULT_OK, data);
        // The app asks for a resync instead of creating the zone, so the controller's zones, the
        // list rows and the Zone table stay unchanged.
        waitForDialog(20, R.string.resynchronization_msg);
        assertEquals(before, controller.zones());
        assertEquals(before.size(), zones.getListView().getAdapter().getCount());
        assertEquals(0, count("SELECT COUNT(*) FROM Zone WHERE name=?", "Attic"));
    }

    @Test
    public void alertSettingsAreReadAndSaved() {
        SecTabBarConfigureMenu conf = securityConfiguration(installed());
        click(conf.findViewById(R.id.b_second_tabbar_edit_alerts));
        AlertConfiguration alerts = next(conf, AlertConfiguration.class);
        TextView count = alerts.findViewById(R.id.tv_number_of_cams);
        TextView lapse = alerts.findViewById(R.id.tv_lapse);
        // The settings have loaded when the lapse shows 5 and no dialog is left; registers 4385 to
        // 4387 are read for them.
        waitFor("the alert settings", 20, () -> "5".equals(lapse.getText().toString()) && shownDialog() == null);
        assertEquals("2", count.getText().toString());
        assertTrue(controller.received().containsAll(List.of("OPMR4385/", "OPMR4386/", "OPMR4387/")));

        click(alerts.findViewById(R.id.b_plus_number_cam));
        // Sixty presses raise the lapse from 5 to 65 in steps of 1.
        for (int i = 0; i < 60; i++) click(alerts.findViewById(R.id.b_plus_lapse));
        assertEquals("65", lapse.getText().toString());
        click(alerts.findViewById(R.id.b_save));
        waitFor("the save", 20, alerts::isFinishing);
        // The camera count went from 2 to 3, and the lapse is split over registers 4386 and 4387.
        assertEquals(3, controller.register(4385));
        assertEquals(5, controller.register(4386)); // 65 min = 1 h 5 min
        // Register 4387 holds the whole hour of the 65-minute lapse.
        assertEquals(1, controller.register(4387));
        assertEquals(String.valueOf(controller.syncId()), general("synchronizationId"));
    }

    // ------------------------------------------------------------------ helpers

    private static String status(ListView list, int row) {
        return rowText(list, row, R.id.tv_sensor_status_row);
    }

    /** The row of the sensor of that type in a sensor list, or -1. */
    private static int row(ListView list, int type) {
        // Adapter items are cast to Sensor, and the first row of the wanted type is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((com.tallelix.myvario.utils.dbentities.Sensor) list.getAdapter().getItem(i)).getType() == type)
                return i;
        return -1;
    }

    private void setSensorStateInDb(int type, int state) {
        // The update touches every SecurityModule row of that type, in any zone.
        ContentValues v = new ContentValues();
        v.put("state", state);
        app().getDb().update("SecurityModule", v, "moduleType=?", new String[] {String.valueOf(type)});
    }

    private String sensorInDb(int type, int zone, String column) {
        // The deletion check expects null here once the sensor's row is gone.
        return db("SELECT " + column + " FROM SecurityModule WHERE moduleType=? AND associatedZone=?",
                String.valueOf(type), String.valueOf(zone));
    }

    /** The register writes the controller received for one register, in order. */
    private List<String> writesTo(int register) {
        // The prefix ends with a comma, so register 85 does not match writes to 850.
        return controller.received().stream().filter(c -> c.startsWith("OPMW" + register + ",")).toList();
    }

    /** Sends one command to the controller as another client would, returning its reply. */
    private String send(String cmd) throws Exception {
        // Uses its own socket with a 3-second receive timeout, so a missing reply fails with
        // SocketTimeoutException instead of hanging.
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(3000);
            byte[] out = cmd.getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(out, out.length, InetAddress.getByName(controller.host()), controller.port()));
            DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
            s.receive(in);
            // The last byte of the received packet is left out of the returned reply.
            return new String(in.getData(), 0, in.getLength() - 1, StandardCharsets.UTF_8);
        }
    }
}
