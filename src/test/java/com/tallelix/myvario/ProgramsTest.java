/*
 * Drives the program screens end to end under Robolectric against the simulated controller. Each
 * test opens a module type's Programs tab, answers the resync question and walks through
 * ProgramsMain, ProgOptionsMenu, ProgDaySelection and the block editors. It then checks the last
 * frame the controller received and the block columns stored in ProgramDayDB or the load tables.
 * Child activities are reached with next and closed with returnResult through edit and choose, so
 * each editor's result flows back to the screen that started it. Waits on dialogs and looper work
 * come before every assertion, so checks run only once progress dialogs have closed.
 */
package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.programs.ProgAdvancedMenu;
import com.tallelix.myvario.programs.ProgAdvancedMenuLoad;
import com.tallelix.myvario.programs.ProgAdvancedMenuPercentage;
import com.tallelix.myvario.programs.ProgAssocTimetableAdvancedMenu;
import com.tallelix.myvario.programs.ProgAdvancedMenuTemp;
import com.tallelix.myvario.programs.ProgDaySelection;
import com.tallelix.myvario.programs.ProgOptionsMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The program jobs: zone schedules, light association timetable, blind global programs. */
public class ProgramsTest extends AppTest {

    /**
     * The filler a climate frame carries for each block past the ones that are set; the light and
     * load tests build the same filler with 253 in place of 5.
     */
    private static final String FREE = "#5#24#60#24#60";

    @Test
    public void climateProgramIsReadSwitchedOffAndOnAndEditedForTheWeekend() {
        ProgramsMain progs = programs(199);
        // The resync reads each zone's program with its own R frame before the list shows a
        // status.
        assertTrue(controller.received().containsAll(List.of("R#1#1#0#0*OD0/", "R#2#1#0#0*OD6/")));
        assertEquals(str(R.string.prog_active), status(progs, 1));
        assertEquals(str(R.string.not_progrmmed), status(progs, 2));

        clickRow(progs.getListView(), zoneRow(progs.getListView(), 1));
        ProgOptionsMenu options = next(progs, ProgOptionsMenu.class);
        TextView status = options.findViewById(R.id.tv_zone_is_prog);
        click(options.findViewById(R.id.b_prog_deactivate));
        waitWhileProgressShows();
        // programActive reads the controller's own flag, so this shows the OFF frame was applied,
        // not only sent.
        assertEquals(0, controller.programActive(1, 199));
        assertEquals(str(R.string.prog_inactive), status.getText().toString());
        click(options.findViewById(R.id.b_prog_activate));
        waitWhileProgressShows();
        assertEquals(1, controller.programActive(1, 199));
        assertTrue(controller.received().containsAll(List.of("D#1#1#0#0*OFF/", "D#1#1#0#0*ON/")));
        // The two toggles also move the climate programs sync id kept in General, to 3 with this
        // data file.
        assertEquals("3", general("programsClimaSyncId"));

        click(options.findViewById(R.id.b_prog_edit));
        ProgDaySelection days = next(options, ProgDaySelection.class);
        // Multiple-day mode lets rows 5 and 6 be ticked together. The frame's day field is a
        // bitmask of the ticked rows, 32 + 64 = 96.
        click(days.findViewById(R.id.prog_multiple_days));
        clickRow(days.getListView(), 5);
        clickRow(days.getListView(), 6);
        click(days.findViewById(R.id.b_prog_day_proceed));
        edit(days, ProgAdvancedMenu.class, adv -> {
            choose(adv, ProgAdvancedMenuTemp.class, temp -> {
                // Sixteen presses of plus give the value 21 that appears as the first block's
                // command in the frame and on read-back.
                for (int i = 0; i < 16; i++) click(temp.findViewById(R.id.b_prog_plus_temp));
                click(temp.findViewById(R.id.b_prog_made_temp));
            });
            // Adds a second block after the first, and the picker then sets its end to 3:30.
            click(adv.findViewById(R.id.b_prog_adv_menu_plus));
            pickTime(adv, R.id.tv_prog_adv_end_time, 3, 30);
            click(adv.findViewById(R.id.b_prog_adv_save));
        });
        waitWhileProgressShows();
        // After mask 96 come six blocks: command 21 from 0#0 to 1#0, command 5 from 1#0 to 3#30,
        // then four fillers. Times are sent as hour and minute pairs.
        String frame = "D#1#1#0#0*P#96#21#0#0#1#0#5#1#0#3#30" + FREE + FREE + FREE + FREE + "/";
        assertEquals(frame, last());

        // Read the zone back from the controller, as after a clone.
        setGeneral("programsClimaSyncId", 0);
        app().getDb().execSQL("DELETE FROM ProgramDayDB");
        ProgramsMain again = launch(ProgramsMain.class, progs.getIntent());
        resync();
        // The database keeps minutes from midnight, so 1:00 is stored as 60 and 3:30 as 210.
        assertEquals(List.of(21, 0, 60, 5, 60, 210), blocks(1, 199, 6).subList(0, 6));
        // Day 0 was not edited and still holds the data file's two blocks, 420 to 540 and 1110 to
        // 1320.
        assertEquals(List.of(1, 420, 540, 2, 1110, 1320), blocks(1, 199, 0).subList(0, 6));
        assertEquals(str(R.string.prog_active), status(again, 1));
        assertEquals(str(R.string.not_progrmmed), status(again, 2));
    }

    /**
     * Row 0 gives day mask 1. The saved timetable starts with a block of command 2 from 0:00 to
     * 0:00, followed by the percentage block, so the first block leaves no gap at midnight.
     */
    @Test
    public void lightAssociationTimetableSendsAContinuousFirstBlock() {
        ProgramsMain progs = programs(201);
        clickRow(progs.getListView(), zoneRow(progs.getListView(), 1));
        ProgOptionsMenu options = next(progs, ProgOptionsMenu.class);
        click(options.findViewById(R.id.b_prog_assoc_timetable));
        ProgDaySelection days = next(options, ProgDaySelection.class);
        clickRow(days.getListView(), 0);
        edit(days, ProgAssocTimetableAdvancedMenu.class, adv -> {
            click(adv.findViewById(R.id.b_prog_assoc_timetable_adv_menu_plus));
            click(adv.findViewById(R.id.tv_prog_assoc_timetable_adv_instruction));
            edit(adv, ProgAdvancedMenuPercentage.class, perc -> {
                for (int i = 0; i < 7; i++) click(perc.findViewById(R.id.b_prog_plus_perc));
                click(perc.findViewById(R.id.b_prog_made_perc));
            });
            pickTime(adv, R.id.tv_prog_assoc_timetable_adv_end_time, 6, 30);
            click(adv.findViewById(R.id.b_prog_assoc_timetable_adv_save));
        });
        waitWhileProgressShows();
        // Light and load frames fill unused blocks with 253 where climate frames use 5.
        String free = "#253#24#60#24#60";
        // The percentage block is command 12 from 0#0 to 6#30, which the database stores as 0 to
        // 390 minutes.
        assertEquals("D#201#1#2#0#0*P#1#2#0#0#0#0#12#0#0#6#30" + free + free + free + free + "/", last());
        // Saving a timetable also turns the zone's program on at the controller.
        assertEquals(1, controller.programActive(1, 201));
        assertEquals(List.of(2, 0, 0, 12, 0, 390), blocks(1, 201, 0).subList(0, 6));
    }

    @Test
    public void blindGlobalProgramSlotIsEditedSavedAndReadBack() {
        ProgramsMain progs = programs(202);
        // Opening the blind programs reads the zone and asks for the global programs with OPGO2.
        assertTrue(controller.received().containsAll(List.of("R#202#1#1#0#0*OD6/", "OPGO2/")));
        clickRow(progs.getListView(), zoneRow(progs.getListView(), 2));
        GlobalProgsSelection gp = next(progs, GlobalProgsSelection.class);
        // The global programs arrive asynchronously; two rows are expected from this controller
        // before editing starts.
        waitFor("the global programs", 20, () -> gp.getListView().getAdapter().getCount() == 2);
        click(gp.findViewById(R.id.btn_editprogs));
        // Lets the list settle after entering edit mode before a row is tapped.
        later();
        clickRow(gp.getListView(), 0);
        click(gp.findViewById(R.id.btn_day_sab));
        click(gp.findViewById(R.id.text_gporden));
        click(gp.findViewById(R.id.text_gptime));
        ((TimePickerDialog) shownDialog()).updateTime(7, 45);
        // Confirming the picker sets slot 0's start to 07:45.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        click(gp.findViewById(R.id.btn_doneeditgp));
        // Entering edit mode again and picking row 0 selects the slot that the save button sends.
        click(gp.findViewById(R.id.btn_editprogs));
        later();
        clickRow(gp.getListView(), 0);
        // The size before saving marks where the save's own frames start in the received list.
        int from = controller.received().size();
        click(gp.findViewById(R.id.btn_savetramo));
        waitFor("the save", 60, gp::isFinishing);
        List<String> sent = controller.received().subList(from, controller.received().size());
        // The save sends 34 frames, beginning with OPGS frames for slots 0, 1 and 2 in order and
        // ending with OPGM and then OPS1.
        assertEquals(34, sent.size());
        assertEquals(List.of("OPGS0,63,7,173/", "OPGS1,31,21,128/", "OPGS2,0,0,0/"), sent.subList(0, 3));
        assertEquals(List.of("OPGM2,0,0,0,1/", "OPS1/"), sent.subList(32, 34));
        // The save also updates zone 2's PSdata row in the app's database, not only the
        // controller.
        try (Cursor c = app().getDb().rawQuery("SELECT sprog_0, sprog_3 FROM PSdata WHERE associatedZone = 2", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(List.of(1, 0), List.of(c.getInt(0), c.getInt(1)));
        }

        clickRow(progs.getListView(), zoneRow(progs.getListView(), 2));
        GlobalProgsSelection again = next(progs, GlobalProgsSelection.class);
        waitFor("the global programs", 20, () -> again.getListView().getAdapter().getCount() == 2);
        ListView list = again.getListView();
        // Read back after reopening, row 0 shows the picked start time and six day letters
        // followed by a dash in the last place. 63 in the OPGS0 frame is six bits, one per shown
        // day.
        assertEquals("07:45", rowText(list, 0, R.id.tv_timestart));
        assertEquals(str(R.string.day_L) + str(R.string.day_M) + str(R.string.day_X) + str(R.string.day_J)
                + str(R.string.day_V) + str(R.string.day_S) + "-", rowText(list, 0, R.id.tv_daysselected));

        // left in edit mode, the screen comes back in selection mode without the "+" row
        click(again.findViewById(R.id.btn_editprogs));
        later();
        click(again.findViewById(R.id.btn_editprogs));
        // Three toggles end in edit mode, which the third row shows.
        click(again.findViewById(R.id.btn_editprogs));
        assertEquals(3, list.getAdapter().getCount());
        // Pausing and resuming must reset the mode, dropping the count back to 2.
        new Instrumentation().callActivityOnPause(again);
        new Instrumentation().callActivityOnResume(again);
        later();
        assertEquals(2, again.getListView().getAdapter().getCount());
    }

    @Test
    public void loadProgramIsKeptInTheLoadTables() {
        // Edits load zone 3 of type 200 and ticks row 1, which becomes day mask 2.
        ProgDaySelection days = editDays(programs(200), 3);
        clickRow(days.getListView(), 1);
        edit(days, ProgAdvancedMenu.class, adv -> {
            choose(adv, ProgAdvancedMenuLoad.class, load -> {
                click(load.findViewById(R.id.tb_prog_load));
                click(load.findViewById(R.id.b_prog_load_made));
            });
            click(adv.findViewById(R.id.b_prog_adv_save));
        });
        waitWhileProgressShows();
        String free = "#253#24#60#24#60";
        // After mask 2 comes one block, command 1 from 0#0 to 1#0, then five 253 fillers.
        assertEquals("D#200#3#2#0#0*P#2#1#0#0#1#0" + free + free + free + free + free + "/", last());
        assertEquals(1, controller.programActive(3, 200));
        // Load programs are kept in ProgramLoad and ProgramLoadDayDB, keyed by associatedZoneLoad,
        // and the block is stored as command 1 from minute 0 to 60.
        try (Cursor c = app().getDb().rawQuery("SELECT d.block1Command, d.block1Init, d.block1Finish FROM ProgramLoadDayDB d"
                + " JOIN ProgramLoad p ON d.associatedProgramLoad = p.id WHERE p.associatedZoneLoad = 3 AND d.dayOfWeek = 1", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(List.of(1, 0, 60), List.of(c.getInt(0), c.getInt(1), c.getInt(2)));
        }
    }

    @Test
    public void aStartAfterTheEndIsRefusedAndTheBlockKeepsItsTimes() {
        ProgDaySelection days = editDays(programs(199), 2);
        clickRow(days.getListView(), 2);
        edit(days, ProgAdvancedMenu.class, adv -> {
            // A start of 2:00 comes after the block's end, so it is refused with time_not_valid
            // and the start stays 00:00.
            pickTime(adv, R.id.tv_prog_adv_start_time, 2, 0);
            assertEquals(str(R.string.time_not_valid), dialogMessage());
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals("00:00", text(adv, R.id.tv_prog_adv_start_time));
            // An end of 00:00 is accepted. It is sent as 0#0 but stored as 1440, the end of the
            // day.
            pickTime(adv, R.id.tv_prog_adv_end_time, 0, 0);
            click(adv.findViewById(R.id.b_prog_adv_save));
        });
        waitWhileProgressShows();
        assertEquals("D#2#1#0#0*P#4#5#0#0#0#0" + FREE + FREE + FREE + FREE + FREE + "/", last());
        // The -1 in the fourth column is block 2's command, showing that no second block was
        // stored.
        assertEquals(List.of(5, 0, 1440, -1), blocks(2, 199, 2).subList(0, 4));
    }

    @Test
    public void emptyingEveryDayDeactivatesAndDeletesTheProgram() {
        ProgDaySelection days = editDays(programs(199), 1);
        click(days.findViewById(R.id.prog_all_days));
        edit(days, ProgAdvancedMenu.class, adv -> {
            // Removing the only block empties all seven days. The frame carries mask 127, one bit
            // per row, and six fillers.
            click(adv.findViewById(R.id.b_prog_adv_menu_less));
            click(adv.findViewById(R.id.b_prog_adv_save));
        });
        waitWhileProgressShows();
        assertEquals("D#1#1#0#0*P#127" + FREE + FREE + FREE + FREE + FREE + FREE + "/", last());
        // With every day empty, the program is turned off at the controller and its rows for type
        // 199 are deleted.
        assertEquals(0, controller.programActive(1, 199));
        assertEquals(List.of(), blocks(1, 199, 0));
        assertEquals(0, count("SELECT COUNT(*) FROM Program WHERE programType = 199"));
    }

    @Test
    public void aZoneWhoseModuleFailsIsReportedAndNothingIsStored() {
        ProgDaySelection days = editDays(programs(199), 2);
        // The failure is set after the day screen opens, so only the save meets it.
        controller.failModule(2, 199);
        clickRow(days.getListView(), 3);
        edit(days, ProgAdvancedMenu.class, adv -> click(adv.findViewById(R.id.b_prog_adv_save)));
        String zone = text(days, R.id.tv_prog_day_zones_name);
        // The error dialog's message ends with the zone name shown on the day screen followed by a
        // period.
        waitFor("the error", 60, () -> dialogMessage() != null && dialogMessage().endsWith(zone + "."));
        // The failed save leaves the day's block columns empty.
        assertEquals(List.of(), blocks(2, 199, 3));
    }

    // ------------------------------------------------------------------ helpers

    /** Programs list -> the zone's options -> Edit. */
    private ProgDaySelection editDays(ProgramsMain progs, int zone) {
        clickRow(progs.getListView(), zoneRow(progs.getListView(), zone));
        ProgOptionsMenu options = next(progs, ProgOptionsMenu.class);
        click(options.findViewById(R.id.b_prog_edit));
        return next(options, ProgDaySelection.class);
    }

    /** Lets delayed work (layout polls, animations) run. */
    private void later() {
        // Twenty idles of 50 ms advance the main looper's clock by one second in total.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Main list row of the module type -> TabBar -> Programs tab, answering yes to the program resync. */
    private ProgramsMain programs(int moduleType) {
        TabBar bar = openMainRow(installed(), moduleType, TabBar.class);
        // The TabBar must carry the chosen module type as its ModuleType extra, since the later
        // screens open for that type.
        assertEquals(moduleType, bar.getIntent().getIntExtra("ModuleType", -1));
        ProgramsMain progs = tab(bar, "Programms", ProgramsMain.class);
        // Opening the Programs tab brings up the resync question, which is answered here before
        // any row is tapped.
        resync();
        return progs;
    }

    /** Answers yes to "resynchronize programs?" and waits for the read to end. */
    private void resync() {
        waitForDialog(20, R.string.resynchronization_programs_msg);
        Dialog question = shownDialog();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The read is over once the latest dialog is a progress dialog, not the question, and
        // nothing is showing. The identity check keeps the question itself from satisfying the
        // wait.
        waitFor("the program read", 60, () -> ShadowDialog.getLatestDialog() != question
                && ShadowDialog.getLatestDialog() instanceof ProgressDialog && shownDialog() == null);
    }

    private String str(int id) {
        return context.getString(id);
    }

    private static String status(ProgramsMain progs, int zone) {
        return rowText(progs.getListView(), zoneRow(progs.getListView(), zone), R.id.tv_prog_status);
    }

    /** Runs the editor that {@code from} started for a result and hands its result back. */
    private <T extends Activity> void edit(Activity from, Class<T> cls, Consumer<T> work) {
        // next returns the activity that from started, the callback works on it, and returnResult
        // delivers its result so the parent reacts as it would to a real finish.
        T child = next(from, cls);
        work.accept(child);
        returnResult(from, child);
    }

    /** Taps the instruction of the current block and picks a value on the screen it opens. */
    private <T extends Activity> void choose(Activity adv, Class<T> cls, Consumer<T> work) {
        // The current block's instruction field opens the value editor for that block's kind,
        // which edit then runs and returns from.
        click(adv.findViewById(R.id.tv_prog_adv_instruction));
        edit(adv, cls, work);
    }

    private void pickTime(Activity adv, int view, int hour, int minute) {
        click(adv.findViewById(view));
        // The cast expects the tap to have opened a TimePickerDialog; any other dialog throws
        // ClassCastException.
        TimePickerDialog d = (TimePickerDialog) shownDialog();
        d.updateTime(hour, minute);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private String last() {
        List<String> r = controller.received();
        // Scans backwards past OPS1 polls, so the result is the last other frame the app sent, or
        // null if there is none.
        for (int i = r.size() - 1; i >= 0; i--) if (!r.get(i).startsWith("OPS1")) return r.get(i);
        return null;
    }

    /** The 18 block columns of a zone's day in the app's database (empty when none). */
    private List<Integer> blocks(int zone, int type, int day) {
        List<Integer> r = new ArrayList<>();
        try (Cursor c = app().getDb().rawQuery("SELECT d.* FROM ProgramDayDB d JOIN Program p ON d.associatedProgram = p.id"
                + " WHERE p.associatedZone = ? AND p.programType = ? AND d.dayOfWeek = ?",
                new String[] {String.valueOf(zone), String.valueOf(type), String.valueOf(day)})) {
            // Reads block 1 to 6 columns by name in Command, Init, Finish order, giving 18 values.
            // With no matching day row, the list stays empty, which the deletion and failure tests
            // compare against.
            if (c.moveToFirst())
                for (int b = 1; b <= 6; b++)
                    for (String f : new String[] {"Command", "Init", "Finish"})
                        r.add(c.getInt(c.getColumnIndexOrThrow("block" + b + f)));
        }
        return r;
    }
}
