/*
 * Checks the rules that start-up work relies on, using the app's database and the simulated
 * controller and gateway. It covers how a reply string is classed, how DirectMessage builds frames
 * and maps percentages to codes, how DataBaseHelper reads modules, scene items, motors and cameras
 * back, how a clone follows controller changes, and which identifiers the gateway relays. The
 * controller, gateway, context and helpers such as count, general and zonesInDb are inherited from
 * AppTest. Each database case inserts its own rows through insert, and cloneNow runs one
 * CloningManager pass and finishes it.
 */
package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.Constants.ServerRespCode;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.SceneItem;
import com.tallelix.myvario.utils.dbentities.Zone;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The rules the start-up jobs rest on: reply classes, frames, the database, the clone, the gateway. */
public class CoreRulesTest extends AppTest {

    /**
     * A reply is classed by its leading text, as these cases pin down. "OK" with one trailing
     * number is OK_PARAM, but with two numbers it stays OK. An "OPOK,OPS1," reply with a value is
     * OK_PARAM, while a bare "OPOK" is OPOK.
     */
    @Test
    public void replyClassesGoByTheLongestPrefix() {
        assertEquals(ServerRespCode.OK, DirectMessage.getRespCode("OK,138,1"));
        assertEquals(ServerRespCode.OK_PARAM, DirectMessage.getRespCode("OK,50"));
        assertEquals(ServerRespCode.OK_PARAM, DirectMessage.getRespCode("OPOK,OPS1,40"));
        assertEquals(ServerRespCode.OK, DirectMessage.getRespCode("OK"));
        assertEquals(ServerRespCode.OPOK, DirectMessage.getRespCode("OPOK"));
        assertEquals(ServerRespCode.ER, DirectMessage.getRespCode("ER,1"));
        assertEquals(ServerRespCode.OPER, DirectMessage.getRespCode("OPER"));
        // NODATA, the gateway's answer for an unknown identifier in the gateway test, is classed
        // as OPER rather than getting a class of its own.
        assertEquals(ServerRespCode.OPER, DirectMessage.getRespCode("NODATA"));
    }

    /**
     * In these frames, D is followed by the module type (except for climate), the zone identifier
     * and the constructor's first argument, then two zeros, and after "*" the command. For
     * example, "D#201#3#2" is type 201, zone 3, argument 2.
     */
    @Test
    public void framesNameTheTypeAndMapPercentToCodes() {
        Zone z = new Zone(3, "Z3");
        // climate leaves the type out and asks for the temperature
        assertEquals("D#3#1#0#0*?T/", new DirectMessage(1, z, 199).getMessageString());
        // A fourth argument turns the query into a set command: 22 becomes T22 for climate, and
        // for type 200 the value 1 becomes Q#1.
        assertEquals("D#3#1#0#0*T22/", new DirectMessage(1, z, 199, 22).getMessageString());
        assertEquals("D#201#3#2#0#0*?N/", new DirectMessage(2, z, 201).getMessageString());
        assertEquals("D#200#3#2#0#0*Q#1/", new DirectMessage(2, z, 200, 1).getMessageString());
        // full and off: lights use 1/2, blinds 15/5
        assertEquals("D#201#3#1#0#0*L#1/", new DirectMessage(1, z, 201, 100).getMessageString());
        assertEquals("D#201#3#1#0#0*L#2/", new DirectMessage(1, z, 201, 0).getMessageString());
        assertEquals("D#202#3#1#0#0*M#15/", new DirectMessage(1, z, 202, 100).getMessageString());
        assertEquals("D#202#3#1#0#0*M#5/", new DirectMessage(1, z, 202, 0).getMessageString());
        // On a blind, 50 gives 10, between the 5 for off and the 15 for full; no other middle
        // values are checked.
        assertEquals("D#202#3#1#0#0*M#10/", new DirectMessage(1, z, 202, 50).getMessageString());
        // saved position / stop codes pass only through the instance mapping
        assertEquals("D#202#3#1#0#0*M#2/", new DirectMessage(1, z, 202, -2).getMessageString());
        assertEquals(-1, DirectMessage.percentageToCode(-2, 202));
        // A light value that is neither 0 nor 100, here 55, is sent as -1 rather than rejected.
        assertEquals("D#201#3#1#0#0*L#-1/", new DirectMessage(1, z, 201, 55).getMessageString());
        // Type 203 has no frame, so getMessageString returns null.
        assertNull(new DirectMessage(1, z, 203).getMessageString());
        // Decoding is checked only at the ends: 15 reads as 100 percent, and 3, a code no encode
        // case above produces, reads as 0.
        assertEquals(100, DirectMessage.codeToPercentage(15));
        assertEquals(0, DirectMessage.codeToPercentage(3));
    }

    @Test
    public void databaseReadsModulesScenesAndMotorsBack() {
        DataBaseHelper db = app().getDbHelper();
        // COUNT(*) is never negative, so each assert can fail only if the query throws because the
        // table is missing.
        for (String table : new String[] {"General", "Zone", "ZoneLoad", "Module", "ModuleLoad", "Scene",
                "SceneItem", "SceneItemLoad", "Camera", "PSdata", "SecurityModule", "GlobalProgs"})
            assertTrue(table, count("SELECT COUNT(*) FROM " + table) >= 0);
        // Modules and loads are kept in separate tables, each with its own zone table. These rows
        // give zone 1 a type-201 module and load zone 3 a type-200 load.
        insert("Module", "moduleType", 201, "associatedZone", 1);
        insert("ModuleLoad", "moduleType", 200, "associatedZone", 3);
        insert("Zone", "identifier", 1, "name", "Hall");
        insert("ZoneLoad", "identifier", 3, "name", "Pump");
        assertEquals(1, db.getNumberOfModules(201, 1));
        assertEquals(1, db.getNumberOfModules(200, 3)); // loads are counted in ModuleLoad
        // The same type in a zone with no row counts 0, so the count filters by both type and
        // zone.
        assertEquals(0, db.getNumberOfModules(200, 1));

        // Items of zones without modules go while reading; load items come last.
        insert("SceneItemLoad", "moduleType", 200, "value", 1, "associatedScene", 5, "associatedZone", 3);
        // Zone 1 has a 201 module but no 202 module, so the 202 item is the one the read must
        // drop.
        insert("SceneItem", "moduleType", 201, "value", 7, "associatedScene", 5, "associatedZone", 1);
        insert("SceneItem", "moduleType", 202, "value", 15, "associatedScene", 5, "associatedZone", 1);
        List<SceneItem> items = db.getSceneItemsAndItemsLoads(5);
        assertEquals(2, items.size());
        assertEquals(201, items.get(0).getModType());
        assertEquals(200, items.get(1).getModType());
        // The dropped 202 item is deleted from SceneItem, not just left out of the list, so one
        // row remains.
        assertEquals(1, count("SELECT COUNT(*) FROM SceneItem"));

        // Motor type: 0 is a plain blind, anything else a PS433 one.
        insert("PSdata", "associatedZone", 1, "rf_band", 0, "tipoMotor", 0);
        insert("PSdata", "associatedZone", 2, "rf_band", 7, "tipoMotor", 7);
        // Zone 2's row holds 7 in both rf_band and tipoMotor, so the 7 returned here does not show
        // which of the two columns is read.
        assertEquals(7, db.tipodePSof(new Zone(2, "Z2")));
        assertFalse(db.existsPs433(Arrays.asList(new Zone(1, "Z1"))));
        assertTrue(db.existsPs433(Arrays.asList(new Zone(2, "Z2"))));

        insert("Camera", "alarmActivated", 0, "ipAddress", "10.0.0.60", "isValidated", 0, "name", "c", "pwd", "",
                "port", 5060, "associatedZone", 1);
        // A null zone matches the address in any zone. A zone argument narrows the match, so the
        // same address is not found for zone 2.
        assertTrue(db.cameraExists("10.0.0.60", null));
        assertTrue(db.cameraExists("10.0.0.60", 1));
        assertFalse(db.cameraExists("10.0.0.60", 2));
    }

    /**
     * Points the app at the controller over LAN and adds a camera before the first clone. It then
     * removes the camera and adds one light module before the second clone, and checks that the
     * database mirrors each state.
     */
    @Test
    public void recloneFollowsTheControllersChanges() throws Exception {
        // The controller's address is stored both in General and in the app's connection settings
        // before any command is sent.
        insert("General", "mainUrl", controller.host(), "mainPort", controller.port());
        app().setConnectionAddress(controller.host(), controller.port(), UDPConnection.ConnType.LAN);
        UDPConnection lan = app().getConnection();
        // OPOK confirms that the controller accepted the insert, so the first clone has a camera
        // to copy.
        assertEquals("OPOK", lan.sendDataAndRcvResp("OPZI232,1,60/", 2, 1000));
        assertEquals(ServerRespCode.OK, cloneNow());
        assertEquals(String.valueOf(controller.idU()), Prefs.getIdu(context)); // what the gateway path needs
        assertEquals(String.valueOf(controller.idA()), Prefs.get(context).getString("idA", null));
        // The clone also stores heating_units in preferences; 39 is the value expected from this
        // controller.
        assertEquals(39, Prefs.get(context).getInt("heating_units", -1));
        assertEquals(1, count("SELECT COUNT(*) FROM Camera"));

        // The camera leaves, zone 1 gets one light module more.
        int lights = controller.moduleCount(1, 201);
        assertEquals("OPOK", lan.sendDataAndRcvResp("OPZD232,1,60/", 2, 1000));
        assertEquals("OPOK", lan.sendDataAndRcvResp("OPZI201,1," + (lights + 1) + "/", 2, 1000));
        assertEquals(ServerRespCode.OK, cloneNow());
        assertEquals(0, count("SELECT COUNT(*) FROM Camera"));
        assertEquals(lights + 1, app().getDbHelper().getNumberOfModules(201, 1));
        assertEquals(controller.zones().size(), zonesInDb()); // kept, not added twice
        // After the second clone, General holds the controller's current synchronization id.
        assertEquals(String.valueOf(controller.syncId()), general("synchronizationId"));
    }

    @Test
    public void gatewayRelaysForTheKnownIdOnly() throws Exception {
        // With server index 0 and an identifier the gateway does not know, the request gets NODATA
        // and nothing is relayed.
        UDPConnection unknown = new UDPConnection("999", 0);
        unknown.setServerUrlGw(0);
        assertEquals("NODATA", unknown.sendDataAndRcvResp("OPS1/"));
        UDPConnection known = new UDPConnection(String.valueOf(controller.idU()), 0);
        known.setServerUrlGw(1); // the alternate server
        // The relayed reply is OPOK,OPS1, followed by the controller's synchronization id and
        // further fields.
        assertTrue(known.sendDataAndRcvResp("OPS1/").startsWith("OPOK,OPS1," + controller.syncId() + ","));
        assertEquals("OPER", known.sendDataAndWaitResp("OPS2/", 2, 500)); // never relayed
        assertEquals(2, gateway.getRequests().size());
        // Only the single relayed OPS1 reached the controller.
        assertEquals(Arrays.asList("OPS1/"), controller.received());
    }

    /**
     * Runs one clone pass with a handler on the main looper and finishes the manager before
     * returning the pass's result code.
     */
    private ServerRespCode cloneNow() {
        CloningManager cm = new CloningManager(context, app());
        ServerRespCode ret = cm.cloneInfo(new Handler(Looper.getMainLooper()));
        cm.finish();
        return ret;
    }

    /** Inserts one row from column/value pairs. */
    private void insert(String table, Object... pairs) {
        // Pairs alternate column name and value, so an odd count throws on pairs[i + 1]. Integer
        // values are stored as integers; anything else is cast to String, so a value of another
        // type throws ClassCastException.
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object o = pairs[i + 1];
            if (o instanceof Integer) v.put((String) pairs[i], (Integer) o);
            else v.put((String) pairs[i], (String) o);
        }
        // SQLiteDatabase.insert returns -1 on failure, so an unknown column or a constraint error
        // fails here instead of silently skipping the row.
        assertTrue(app().getDb().insert(table, null, v) > 0);
    }
}
