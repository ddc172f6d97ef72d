/*
 * Drives the Configuration screens of an installed app through Robolectric and the AppTest
 * helpers, then checks each outcome three ways: the commands the controller received, the
 * controller's own zone and module state, and the app's SQLite tables. Each test opens a module
 * type's row on the main screen, moves to its Configuration tab, and walks from screen to screen
 * with next and returnResult. It waits until no dialog shows before asserting. A mark taken from
 * the received list before an action lets sentSince compare exactly the commands that action
 * caused, while assertSent only checks that a command appears somewhere.
 */
package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.EntryItem;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.SectionItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Zone and module configuration: add/edit, delete, heating power, wind vane. */
public class ConfigurationTest extends AppTest {

    /** From the main screen: the module's TabBar, its Configuration tab, and that screen. */
    private Configuration configuration(MainActivity main, int moduleType) {
        // The module type picks the main-screen row (199 climate, 200 loads, 201 lights, 202
        // blinds, as in ControlTest's constants), which must open a TabBar; its "Configuration"
        // tab must then be a Configuration screen.
        return tab(openMainRow(main, moduleType, TabBar.class), "Configuration", Configuration.class);
    }

    /** Types a zone name and presses Done, as the keyboard would. */
    private void enterName(ConfigZone screen, String name) {
        EditText et = screen.findViewById(R.id.et_zone_name);
        // setText alone does not save anything; the editor action below fires the screen's Done
        // handling, which creates or renames the zone, so callers can read the tables straight
        // afterwards.
        et.setText(name);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void assertSent(String command) {
        // The message prints the whole received list so a failure shows what was sent instead.
        // contains matches whole strings, so commas and the trailing "/" must match exactly, and
        // order is not checked.
        assertTrue(command + " not in " + controller.received(), controller.received().contains(command));
    }

    private void waitIdle(String what) {
        // The exchange counts as finished once no dialog shows, so an error dialog left open keeps
        // this wait going until its limit of 60.
        waitFor(what, 60, () -> shownDialog() == null);
    }

    /** Position of the zone row with this code in a sectioned zone list. */
    private static int entryRow(ListView list, int code) {
        // Positions are scanned rather than computed because SectionItem headers shift the rows. A
        // missing zone throws at once, unlike zoneRow, which the tests below expect to return -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof EntryItem && ((EntryItem) item).zone.getCode() == code) return i;
        }
        throw new AssertionError("no zone " + code);
    }

    private List<String> sentSince(int mark) {
        // Callers must take mark before the action; the result is a view of the tail of the
        // received list, compared with Arrays.asList by equals.
        List<String> all = controller.received();
        return all.subList(mark, all.size());
    }

    @Test
    public void addZoneWithModuleAndAssociationThenEditIt() {
        MainActivity main = installed();
        // Setting requestPasswdInModuleConf makes opening Configuration ask for the installer
        // password, which typeInDialog answers with the default one.
        setGeneral("requestPasswdInModuleConf", 1);
        Configuration conf = configuration(main, 199);
        typeInDialog(Constants.DEFAULT_PASS);
        assertNull(shownDialog());
        assertEquals(View.VISIBLE, conf.findViewById(R.id.b_power_control).getVisibility());

        click(conf.findViewById(R.id.b_config_add));
        ConfigZone zone = next(conf, ConfigZone.class);
        // Snapshot of the controller's zones, so the new zone is the entry at index before.size()
        // of the later list.
        List<Integer> before = controller.zones();
        enterName(zone, "Attic, top");
        waitFor("the new zone", 60, () -> controller.zones().size() > before.size() && shownDialog() == null);
        // The first free id in the next slot (9 + zones), then that slot's module registers cleared.
        int id = controller.zones().get(before.size()), slot = 9 + before.size();
        assertFalse(before.contains(id));
        // Worked example: with 3 zones before, slot is 12 and the commands are OPMW12,id then
        // OPMW132,0 and OPMW1812,0.
        assertSent("OPMW" + slot + "," + id);
        assertSent("OPMW" + (slot + 120) + ",0");
        assertSent("OPMW" + (slot + 1800) + ",0");
        // The stored name has its comma turned into a space ("Attic  top"); commas also separate
        // the fields of the OP commands.
        assertEquals(1, count("SELECT COUNT(*) FROM Zone WHERE identifier = " + id + " AND name = 'Attic  top'"));

        click(zone.findViewById(R.id.b_add_mod));
        waitIdle("the new module");
        // The install command carries module type, zone id and module count 1, and the count then
        // shows on the controller, on screen and in the Module table.
        assertSent("OPZI199," + id + ",1/");
        assertEquals(1, controller.moduleCount(id, 199));
        assertEquals("1", text(zone, R.id.tv_n_inst_mod));
        assertEquals(1, count("SELECT COUNT(*) FROM Module WHERE associatedZone = " + id + " AND moduleType = 199"));
        // After a write, the app's synchronizationId must equal the controller's, or later changes
        // are refused (see newZoneIsRefusedWhileTheAppIsOutOfSync).
        assertEquals(controller.syncId(), count("SELECT synchronizationId FROM General"));

        click(zone.findViewById(R.id.b_assoc_act));
        waitIdle("the association start");
        assertSent("OPZA199," + id + ",1,1/");
        ConfigAssocActList assoc = next(zone, ConfigAssocActList.class);
        // Two rows, one per alert; row 0 is alert 1.
        assertEquals(2, assoc.getListView().getAdapter().getCount());
        clickRow(assoc.getListView(), 0);
        ConfigTemperatureAlert alert = next(assoc, ConfigTemperatureAlert.class);
        click(alert.findViewById(R.id.ib_alert_plus_temp));
        click(alert.findViewById(R.id.ib_alert_plus_temp));
        click(alert.findViewById(R.id.b_alert_temp_made));
        // The alert's result must reach the list before Done is pressed, and the list's result
        // must reach the zone screen, or the association end command lacks the alert.
        returnResult(assoc, alert);
        click(assoc.findViewById(R.id.b_associate_made));
        returnResult(zone, assoc);
        waitIdle("the association end");
        // Alert 1 sets 7 degrees without delay, alert 2 stays undefined.
        assertSent("OPZA199," + id + ",1,2,1,T,2,7,253,253,253/");

        click(conf.findViewById(R.id.b_config_edit));
        ConfigEditZone edit = next(conf, ConfigEditZone.class);
        ListView rows = edit.getListView();
        // Header "with modules", its zones, header "without modules", its zones.
        int second = 1;
        while (!(rows.getAdapter().getItem(second) instanceof SectionItem)) second++;
        assertTrue(rows.getAdapter().getItem(0) instanceof SectionItem);
        // So second is 1 plus the number of zones with a climate module, e.g. 3 such zones put the
        // second header at row 4.
        assertEquals(1 + count("SELECT COUNT(DISTINCT associatedZone) FROM Module WHERE moduleType = 199"), second);
        assertTrue(entryRow(rows, id) < second);
        assertEquals("Attic  top", ((EntryItem) rows.getAdapter().getItem(entryRow(rows, id))).title);
        clickRow(rows, 0);
        // A header row starts no screen.
        assertNull(shadowOf(edit).peekNextStartedActivity());
        clickRow(rows, entryRow(rows, id));
        ConfigZone again = next(edit, ConfigZone.class);
        assertEquals("Attic  top", text(again, R.id.et_zone_name));
        assertEquals("1", text(again, R.id.tv_n_inst_mod));
        enterName(again, "Loft");
        // Renaming keeps the identifier and rewrites the name without waiting, since enterName
        // saves before it returns.
        assertEquals(1, count("SELECT COUNT(*) FROM Zone WHERE identifier = " + id + " AND name = 'Loft'"));
    }

    @Test
    public void deleteZoneClearsItsModulesOnTheControllerAndInTheApp() {
        MainActivity main = installed();
        // A lights favourite for zone 1, so the test can check that deleting a climate zone leaves
        // other types' favourites alone.
        app().getDb().execSQL("INSERT INTO Favorites (command, favoriteNumber, moduleType, multipleZones, associatedZone)"
                + " VALUES (100, 1, 201, 0, 1)");
        Configuration conf = configuration(main, 199);
        click(conf.findViewById(R.id.b_config_rmv));
        ConfigDeleteZone del = next(conf, ConfigDeleteZone.class);
        // Row count before deletion, to check that exactly one row disappears.
        int rows = del.getListView().getAdapter().getCount();
        int mark = controller.received().size();
        clickRow(del.getListView(), zoneRow(del.getListView(), 2));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitIdle("the deletion");
        // Zone 2 is second in OPS2: slot 10, climate count at 130; its lights stay.
        assertEquals(Arrays.asList("OPS2/", "OPMW130,0"), sentSince(mark));
        // Only zone 2's climate module is cleared; its lights module stays on the controller.
        assertEquals(0, controller.moduleCount(2, 199));
        assertEquals(1, controller.moduleCount(2, 201));
        assertEquals(0, count("SELECT COUNT(*) FROM Module WHERE associatedZone = 2 AND moduleType = 199"));
        // the climate zone had no favourites; the lights' favourite stays
        assertEquals(1, count("SELECT COUNT(*) FROM Favorites WHERE moduleType = 201"));
        assertEquals(rows - 1, del.getListView().getAdapter().getCount());
        assertEquals(controller.syncId(), count("SELECT synchronizationId FROM General"));

        // The second half repeats the deletion for loads; 609 is 489 plus the same 120 offset as
        // 130 is to slot 10.
        Configuration loads = configuration(main, 200);
        click(loads.findViewById(R.id.b_config_rmv));
        del = next(loads, ConfigDeleteZone.class);
        mark = controller.received().size();
        clickRow(del.getListView(), zoneRow(del.getListView(), 3));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitIdle("the load zone deletion");
        // Load zone 3 is first in OPS6: slot 489, count at 609.
        assertEquals(Arrays.asList("OPS6/", "OPMW609,0"), sentSince(mark));
        assertEquals(0, controller.moduleCount(3, 200));
        assertEquals(0, count("SELECT COUNT(*) FROM ModuleLoad WHERE associatedZone = 3"));
        // The deleted zone is no longer in the list, so zoneRow returns -1.
        assertEquals(-1, zoneRow(del.getListView(), 3));
        assertEquals(controller.syncId(), count("SELECT synchronizationId FROM General"));
    }

    @Test
    public void heatingPowerIsReadThenSavedAndSwitchedOff() {
        MainActivity main = installed();
        Configuration conf = configuration(main, 199);
        click(conf.findViewById(R.id.b_power_control));
        HeatingPowerControl power = next(conf, HeatingPowerControl.class);
        waitIdle("the power read");
        // Opening the screen reads the power with OPMPR/; the controller reports it on at 1500 W.
        assertSent("OPMPR/");
        ToggleButton on = power.findViewById(R.id.tb_pwr_status);
        assertTrue(on.isChecked());
        assertEquals("1500 W", text(power, R.id.tv_lapse));

        click(power.findViewById(R.id.b_plus));
        click(power.findViewById(R.id.b_plus));
        click(power.findViewById(R.id.b_save));
        waitIdle("the power save");
        // Two plus presses take 1500 W to 1700 W, sent as 170, so the command carries watts
        // divided by 10.
        assertSent("OPMPW170/");
        // Save stays disabled until something changes again.
        assertFalse(power.findViewById(R.id.b_save).isEnabled());
        click(on);
        click(power.findViewById(R.id.b_save));
        waitIdle("the switch off");
        // Switching off sends 0, yet the preference keeps 1700, the last power saved, which the
        // next screen shows.
        assertSent("OPMPW0/");
        assertEquals(1700, Prefs.get(context).getInt("heating_current_power", 0));

        // Off on the controller: the screen shows the last power saved here.
        click(conf.findViewById(R.id.b_power_control));
        HeatingPowerControl again = next(conf, HeatingPowerControl.class);
        waitIdle("the second read");
        assertFalse(((ToggleButton) again.findViewById(R.id.tb_pwr_status)).isChecked());
        assertEquals("1700 W", text(again, R.id.tv_lapse));
        // The plus button is disabled while the heating is off.
        assertFalse(again.findViewById(R.id.b_plus).isEnabled());
    }

    @Test
    public void windVaneIsInstalledTunedAndRemoved() {
        MainActivity main = installed();
        Configuration conf = configuration(main, 202);
        // The heating power button only appears for climate; this is the blinds screen.
        assertFalse(conf.findViewById(R.id.b_power_control).isShown());
        click(conf.findViewById(R.id.b_veleta_config));
        ConfigVeleta vane = next(conf, ConfigVeleta.class);
        waitIdle("the vane id");
        TextView button = vane.findViewById(R.id.b_config_add);
        assertEquals(context.getString(R.string.add), button.getText().toString());
        // With no vane installed the button reads add and the wind panel stays hidden.
        assertFalse(vane.findViewById(R.id.ll_veleta_wind).isShown());

        click(button);
        // The vane id view appears only after the install answer, so the wait needs both
        // conditions.
        waitFor("the installed vane", 60, () -> shownDialog() == null && vane.findViewById(R.id.tv_veletaid).isShown());
        // Same form as the climate install command, with module type 218 for zone 1 and one
        // module.
        assertSent("OPZI218,1,1/");
        assertEquals("17-42-99", text(vane, R.id.tv_veletaid));
        assertEquals(context.getString(R.string.remove), button.getText().toString());

        click(vane.findViewById(R.id.b_windget));
        waitIdle("the levels");
        assertSent("R#218#1#1#0#0*V#65#0#0/");
        assertEquals("4", text(vane, R.id.tv_windlevel));
        assertEquals("5", text(vane, R.id.tv_sunlevel));
        click(vane.findViewById(R.id.b_windlevel_plus));
        click(vane.findViewById(R.id.b_windapply));
        waitIdle("the wind level");
        click(vane.findViewById(R.id.b_sunlevel_less));
        click(vane.findViewById(R.id.b_sunapply));
        waitIdle("the sun level");
        // Worked example: wind 4 plus one is sent as 5, and sun 5 minus one is sent as 4.
        assertSent("R#218#1#1#0#0*V#51#5#0/");
        assertSent("R#218#1#1#0#0*V#52#4#0/");
        // A level changed here but not applied comes back from the vane as it was set.
        click(vane.findViewById(R.id.b_windlevel_plus));
        click(vane.findViewById(R.id.b_sunget));
        waitIdle("the levels again");
        assertEquals("5", text(vane, R.id.tv_windlevel));
        // The unapplied plus press is overwritten by the values read back, 5 and 4.
        assertEquals("4", text(vane, R.id.tv_sunlevel));

        click(button);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitIdle("the removal");
        // Removal asks for confirmation first; after OPVD/ the screen returns to its no-vane
        // state.
        assertSent("OPVD/");
        assertEquals(context.getString(R.string.add), button.getText().toString());
        assertFalse(vane.findViewById(R.id.ll_veleta_wind).isShown());
    }

    @Test
    public void wrongInstallerPasswordKeepsTheConfigurationClosed() {
        MainActivity main = installed();
        setGeneral("requestPasswdInModuleConf", 1);
        Configuration conf = configuration(main, 202);
        typeInDialog("not" + Constants.DEFAULT_PASS);
        // A wrong password shows the wrong_pwd dialog, and cancelling it leaves every
        // configuration button hidden.
        assertEquals(context.getString(R.string.wrong_pwd), dialogTitle());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(conf.findViewById(R.id.b_config_add).isShown());
        assertFalse(conf.findViewById(R.id.b_config_rmv).isShown());
        assertFalse(conf.findViewById(R.id.b_veleta_config).isShown());
    }

    @Test
    public void newZoneIsRefusedWhileTheAppIsOutOfSync() {
        MainActivity main = installed();
        // The app's sync id is one behind the controller's.
        setGeneral("synchronizationId", controller.syncId() - 1);
        Configuration conf = configuration(main, 201);
        click(conf.findViewById(R.id.b_config_add));
        ConfigZone zone = next(conf, ConfigZone.class);
        int mark = controller.received().size();
        enterName(zone, "Porch");
        waitForDialog(30, R.string.resynchronization_title);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        click(zone.findViewById(R.id.b_add_mod));
        assertEquals(context.getString(R.string.resynchronization_title), dialogTitle());
        // Only the OPS1/ check is sent: neither the zone nor the module is created, and both the
        // name entry and the add-module press end at the resynchronization dialog.
        assertEquals(Arrays.asList("OPS1/"), sentSince(mark));
        assertEquals(0, count("SELECT COUNT(*) FROM Zone WHERE name = 'Porch'"));
    }

    @Test
    public void associationNeedsAnAlertAndSendsLoadAndBlindAlerts() {
        MainActivity main = installed();
        // Load zone 3 (2 modules), through the zone list of Edit.
        Configuration loads = configuration(main, 200);
        click(loads.findViewById(R.id.b_config_edit));
        ConfigEditZone edit = next(loads, ConfigEditZone.class);
        clickRow(edit.getListView(), entryRow(edit.getListView(), 3));
        ConfigZone zone = next(edit, ConfigZone.class);
        click(zone.findViewById(R.id.b_assoc_act));
        waitIdle("the load association start");
        // The third field is the zone's module count: 2 here, 1 for the new climate zone above.
        assertSent("OPZA200,3,2,1/");
        ConfigAssocActList assoc = next(zone, ConfigAssocActList.class);
        click(assoc.findViewById(R.id.b_associate_made));
        assertEquals(context.getString(R.string.assoc_not_def), dialogTitle());
        // Done without any alert defined shows assoc_not_def and keeps the list open.
        assertFalse(assoc.isFinishing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        clickRow(assoc.getListView(), 1);
        ConfigLoadAlert load = next(assoc, ConfigLoadAlert.class);
        click(load.findViewById(R.id.chkbox_conf_alert_load));
        click(load.findViewById(R.id.ib_alert_plus_delay_load));
        click(load.findViewById(R.id.ib_alert_plus_delay_load));
        assertEquals("00:30", text(load, R.id.tv_load_delay));
        click(load.findViewById(R.id.b_alert_load_made));
        returnResult(assoc, load);
        click(assoc.findViewById(R.id.b_associate_made));
        returnResult(zone, assoc);
        waitIdle("the load association end");
        // Alert 1 undefined, alert 2 switches on after 30 s (2 steps of 15 s).
        assertSent("OPZA200,3,2,2,1,Q,2,253,253,1,2/");

        // Blind zone 1 (1 module): percentage alerts.
        Configuration blinds = configuration(main, 202);
        click(blinds.findViewById(R.id.b_config_edit));
        edit = next(blinds, ConfigEditZone.class);
        clickRow(edit.getListView(), entryRow(edit.getListView(), 1));
        zone = next(edit, ConfigZone.class);
        click(zone.findViewById(R.id.b_assoc_act));
        waitIdle("the blind association start");
        assoc = next(zone, ConfigAssocActList.class);
        clickRow(assoc.getListView(), 0);
        ConfigPercentageAlert perc = next(assoc, ConfigPercentageAlert.class);
        click(perc.findViewById(R.id.ib_alert_perc_100));
        click(perc.findViewById(R.id.ib_alert_less_perc));
        click(perc.findViewById(R.id.ib_alert_plus_delay));
        click(perc.findViewById(R.id.b_alert_perc_made));
        returnResult(assoc, perc);
        click(assoc.findViewById(R.id.b_associate_made));
        returnResult(zone, assoc);
        waitIdle("the blind association end");
        // 90 % is order 14, delay one 15 s step.
        assertSent("OPZA202,1,1,2,2,M,2,14,1,253,253/");
    }

    @Test
    public void zoneUnknownToTheControllerIsNotDeleted() {
        MainActivity main = installed();
        // A zone the app still lists but the controller no longer has.
        app().getDb().execSQL("INSERT INTO Zone (identifier, name) VALUES (99, 'Gone')");
        app().getDb().execSQL("INSERT INTO Module (moduleType, associatedZone) VALUES (201, 99)");
        Configuration conf = configuration(main, 201);
        click(conf.findViewById(R.id.b_config_rmv));
        ConfigDeleteZone del = next(conf, ConfigDeleteZone.class);
        int mark = controller.received().size();
        clickRow(del.getListView(), zoneRow(del.getListView(), 99));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(30, R.string.command_error_title);
        // the error can be closed without trying again
        AlertDialog error = (AlertDialog) shownDialog();
        // The command error dialog offers a negative button, so it can be closed without retrying.
        assertEquals(View.VISIBLE, error.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(error.isShowing());
        assertEquals(Arrays.asList("OPS2/"), sentSince(mark));
        assertTrue(zoneRow(del.getListView(), 99) >= 0);
        // After the failure nothing is removed: the zone stays listed and its module row stays.
        assertEquals(1, count("SELECT COUNT(*) FROM Module WHERE associatedZone = 99"));
    }
}
