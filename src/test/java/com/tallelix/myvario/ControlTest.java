/*
 * Drives the control screens reached through each module type's Zones and Favorites tabs, checking
 * the exact command strings the controller receives and the levels it then reports. Most tests
 * open an installed app's main row, choose zones in MenuSelectZone, press buttons or touch a pad,
 * and wrap each action in order. order records the received list's length, runs the action, waits
 * for the progress display to clear and returns only the new commands. The field main is set by
 * tabBar or directly, and is reused when a test opens a second module type on the same app.
 */
package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tallelix.myvario.utils.Prefs;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The control jobs: lights, blinds, loads, temperature, favourites.
 * Native graphics, so the blind pads find their hot spots by the overlay's colours.
 * Tabs: the TabBar's tab intent (ShadowTabHost spec) is launched as the TabHost would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlTest extends AppTest {
    // module types of the main list's rows
    private static final int MOTORS = 202, OTHERS = 200, CLIMATE = 199, LIGHTS = 201;

    @Test
    public void lightsDimBothZonesAndTheQueryShowsEachZonesLevel() {
        MenuSelectZone zones = zonesOf(tabBar(LIGHTS));
        // Rows 0 and 1 are zones Z1 and Z2; each selected zone gets its own D# command, in row
        // order.
        PercentageMenu menu = someZones(zones, PercentageMenu.class, 0, 1);
        waitWhileProgressShows();
        TextView module = menu.findViewById(R.id.tv_module_ligths);
        TextView room = menu.findViewById(R.id.tv_room_ligths);
        assertEquals("OFF", room.getText().toString());
        clickRow(menu.getListView(), 1);
        waitWhileProgressShows();
        // Selecting row 1 queries zone 2 and shows its level, 50 %, in the room field.
        assertEquals("50 %", room.getText().toString());

        click(menu.findViewById(R.id.plus_button_ligths));
        click(menu.findViewById(R.id.plus_button_ligths));
        click(menu.findViewById(R.id.plus_button_ligths));
        click(menu.findViewById(R.id.less_button_ligths));
        // Three plus and one less give a net two steps up.
        assertEquals("20 %", module.getText().toString());
        // order compares the whole sequence, so both the zone order and the absence of extra
        // commands matter.
        assertEquals(List.of("D#201#1#2#0#0*L#7/", "D#201#2#1#0#0*L#7/"),
                order(() -> click(menu.findViewById(R.id.modify_ligths))));
        assertEquals(20, controller.level(2, 201));

        assertEquals(List.of("D#201#1#2#0#0*L#1/", "D#201#2#1#0#0*L#1/"),
                order(() -> click(menu.findViewById(R.id.b_cien_ligths))));
        assertEquals(List.of("D#201#1#2#0#0*L#2/", "D#201#2#1#0#0*L#2/"),
                order(() -> click(menu.findViewById(R.id.b_cero_ligths))));
        assertEquals("OFF", module.getText().toString());
        assertEquals(0, controller.level(1, 201));
        // Clicking a row sends only a ?N query for that one zone.
        assertEquals(List.of("D#201#1#1#0#0*?N/"), order(() -> clickRow(menu.getListView(), 0)));
        assertEquals("OFF", room.getText().toString());
    }

    @Test
    public void blindsOpenTheMenuTheirPsTypesNeed() {
        MenuSelectZone zones = zonesOf(tabBar(MOTORS));
        // Z1 (no PS) and Z2 (bidirectional PS): the percentage menu, with stop
        PercentageMenu pct = someZones(zones, PercentageMenu.class, 0, 1);
        waitWhileProgressShows();
        assertEquals(View.VISIBLE, pct.findViewById(R.id.b_stop).getVisibility());
        assertEquals(List.of("D#202#1#1#0#0*M#2/", "D#202#2#2#0#0*M#2/"),
                order(() -> click(pct.findViewById(R.id.b_stop))));
        // Stop leaves zone 2 where it was, at 30.
        assertEquals(30, controller.level(2, 202));
        assertEquals(List.of("D#202#1#1#0#0*M#5/", "D#202#2#2#0#0*M#5/"),
                order(() -> click(pct.findViewById(R.id.b_cero_ligths))));
        assertEquals(0, controller.level(2, 202));

        // all zones, PS types mixed (an EOS zone among them): the up/stop/down pad
        click(zones.findViewById(R.id.one_zone));
        // one_zone then all_zones switches the selection mode, which opens the up/stop/down screen
        // straight away.
        click(zones.findViewById(R.id.all_zones));
        PercentageMenuEurot eurot = next(zones, PercentageMenuEurot.class);
        View pad = eurot.findViewById(R.id.iv_eurotbase);
        assertEquals(List.of("D#202#1#1#0#0*M#15/", "D#202#2#2#0#0*M#15/", "D#202#4#1#0#0*M#15/",
                "D#202#5#1#0#0*M#15/", "D#202#6#1#0#0*M#15/"), order(() -> touch(pad, 0.5f, 0.15f)));
        assertEquals(100, controller.level(4, 202));
        assertEquals(List.of("D#202#1#1#0#0*?N/", "D#202#2#1#0#0*?N/", "D#202#4#1#0#0*?N/",
                "D#202#5#1#0#0*?N/", "D#202#6#1#0#0*?N/"), order(() -> touch(pad, 0.5f, 0.5f)));
        // The bottom of the pad closes, checked on zone 4.
        order(() -> touch(pad, 0.5f, 0.85f));
        assertEquals(0, controller.level(4, 202));

        // the two push-button (PS type 4) zones: the push-button pad, through the RF exchange
        click(zones.findViewById(R.id.some_zones));
        clickRow(zones.getListView(), 3);
        // Rows 3 and 4 hold zones 5 and 6, as the commands below show.
        clickRow(zones.getListView(), 4);
        click(zones.findViewById(R.id.modify));
        PercentageMenuPujol pujol = next(zones, PercentageMenuPujol.class);
        List<String> sent = order(() -> touch(pujol.findViewById(R.id.iv_pulsadorbase), 0.5f, 0.5f));
        assertEquals(2, sent.size());
        // The push-button pad sends the same M#15 as the top of the up/stop/down pad, once per
        // zone, and leaves no dialog open.
        assertEquals(List.of("D#202#5#1#0#0*M#15/", "D#202#6#1#0#0*M#15/"), sent);
        assertNull(shownDialog());
    }

    @Test
    public void loadsSwitchBothZonesAndShowTheQueriedState() {
        TabBar bar = tabBar(OTHERS);
        MenuSelectZone zones = zonesOf(bar);
        LoadMenu menu = someZones(zones, LoadMenu.class, 0, 1);
        waitWhileProgressShows();
        TextView state = menu.findViewById(R.id.tv_load_current_state);
        ToggleButton toggle = menu.findViewById(R.id.tb_on_off_loads);
        assertEquals("OFF", state.getText().toString());
        // Zone 7 is the second row; it reads ON, so the toggle is checked.
        assertEquals(List.of("D#200#7#1#0#0*?N/"), order(() -> clickRow(menu.getListView(), 1)));
        assertEquals("ON", state.getText().toString());
        assertTrue(toggle.isChecked());

        assertEquals(List.of("D#200#3#2#0#0*Q#2/", "D#200#7#1#0#0*Q#2/"), order(() -> click(toggle)));
        assertEquals("OFF", state.getText().toString());
        // Turning off sends Q#2 and turning on sends Q#1.
        assertEquals(List.of("D#200#3#2#0#0*Q#1/", "D#200#7#1#0#0*Q#1/"), order(() -> click(toggle)));
        assertEquals(1, controller.level(3, 200));
        assertEquals(1, controller.level(7, 200));
        // loads keep their favourites in a table of their own
        ListView favs = tab(bar, "Favorites", FavoritesMenu.class).getListView();
        assertEquals(2, favs.getAdapter().getCount());
        assertEquals("On", rowText(favs, 0, R.id.tv_fav_action));
        assertEquals("C1, C2", rowText(favs, 0, R.id.tv_affected_zones));
        // The newest favourite is row 0 ("On"), so row 1 replays the earlier off order, Q#2, to
        // both zones.
        assertEquals(List.of("D#200#3#2#0#0*Q#2/", "D#200#7#1#0#0*Q#2/"), order(() -> clickRow(favs, 1)));
    }

    @Test
    public void temperatureSetPointGoesToBothZonesAndRoomTemperatureIsQueried() {
        MenuSelectZone zones = zonesOf(tabBar(CLIMATE));
        TemperatureMenu menu = someZones(zones, TemperatureMenu.class, 0, 1);
        waitWhileProgressShows();
        TextView room = menu.findViewById(R.id.tv_room_temp);
        TextView setPoint = menu.findViewById(R.id.tv_module_temp);
        assertEquals("21 ºC", room.getText().toString());
        assertEquals("22 ºC", setPoint.getText().toString());
        controller.setRoomTemperature(2, 23);
        // Climate commands have no module-type field: D#2 addresses zone 2. The room value comes
        // from setRoomTemperature just before the query.
        assertEquals(List.of("D#2#1#0#0*?T/"), order(() -> clickRow(menu.getListView(), 1)));
        assertEquals("23 ºC", room.getText().toString());
        assertEquals("20 ºC", setPoint.getText().toString());

        click(menu.findViewById(R.id.plus_button_temp));
        click(menu.findViewById(R.id.plus_button_temp));
        click(menu.findViewById(R.id.less_button_temp));
        // Worked example: zone 2's set point 20 goes up twice and down once to 21, which is sent
        // to both zones.
        assertEquals(List.of("D#1#1#0#0*T21/", "D#2#1#0#0*T21/"),
                order(() -> click(menu.findViewById(R.id.modify_temp))));
        assertEquals("21 ºC", setPoint.getText().toString());
        assertEquals(21, controller.level(1, 199));
        assertEquals(21, controller.level(2, 199));
    }

    @Test
    public void favouriteReplaysAnEarlierOrderToAllItsZones() {
        TabBar bar = tabBar(LIGHTS);
        MenuSelectZone zones = zonesOf(bar);
        PercentageMenu both = someZones(zones, PercentageMenu.class, 0, 1);
        waitWhileProgressShows();
        order(() -> click(both.findViewById(R.id.b_cien_ligths)));
        click(zones.findViewById(R.id.one_zone));
        clickRow(zones.getListView(), 1);
        PercentageMenu one = next(zones, PercentageMenu.class);
        waitWhileProgressShows();
        order(() -> click(one.findViewById(R.id.b_cero_ligths)));

        FavoritesMenu favs = tab(bar, "Favorites", FavoritesMenu.class);
        ListView list = favs.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: row 0 is the later OFF order for Z2 alone, row 1 the earlier 100 % for
        // both.
        assertEquals("Lights: OFF", rowText(list, 0, R.id.tv_fav_action));
        assertEquals("Z2", rowText(list, 0, R.id.tv_affected_zones));
        assertEquals("Lights: 100 %", rowText(list, 1, R.id.tv_fav_action));
        assertEquals("Z1, Z2", rowText(list, 1, R.id.tv_affected_zones));
        assertEquals(List.of("D#201#1#2#0#0*L#1/", "D#201#2#1#0#0*L#1/"), order(() -> clickRow(list, 1)));
        assertEquals(100, controller.level(2, 201));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void aModuleThatAnswersErIsReportedAndTheOtherZoneStillGetsTheOrder() {
        MenuSelectZone zones = zonesOf(tabBar(LIGHTS));
        PercentageMenu menu = someZones(zones, PercentageMenu.class, 0, 1);
        waitWhileProgressShows();
        // The controller answers ER for zone 2's lights module from here on.
        controller.failModule(2, 201);
        List<String> sent = order(() -> click(menu.findViewById(R.id.b_cien_ligths)));
        assertEquals("D#201#1#2#0#0*L#1/", sent.get(0));
        assertEquals("D#201#2#1#0#0*L#1/", sent.get(sent.size() - 1)); // resent while it fails
        assertEquals(100, controller.level(1, 201));
        // Zone 2 keeps its earlier level, 50, while zone 1 still reaches 100.
        assertEquals(50, controller.level(2, 201));
        assertEquals("Could not reach 1 of 1 modules in zone Z2.", dialogMessage());
    }

    @Test
    public void fahrenheitSetPointsUse32ForOff() {
        // Set directly because the preference must be written before the climate row is opened.
        main = installed();
        // A heating_units value of 36 makes the screens show ºF, as the assertions below check.
        Prefs.get(context).edit().putInt("heating_units", 36).commit();
        MenuSelectZone zones = zonesOf(openMainRow(main, CLIMATE, TabBar.class));
        clickRow(zones.getListView(), 0);
        TemperatureMenu menu = next(zones, TemperatureMenu.class);
        waitWhileProgressShows();
        TextView setPoint = menu.findViewById(R.id.tv_module_temp);
        assertEquals("21 ºF", text(menu, R.id.tv_room_temp));
        assertEquals("OFF", setPoint.getText().toString()); // 22 is below the Fahrenheit scale
        click(menu.findViewById(R.id.plus_button_temp));
        // One step up from OFF gives 33, and one step down sends 32, the value the test name uses
        // for off.
        assertEquals(List.of("D#1#1#0#0*T33/"), order(() -> click(menu.findViewById(R.id.modify_temp))));
        assertEquals("33 ºF", setPoint.getText().toString());
        click(menu.findViewById(R.id.less_button_temp));
        assertEquals(List.of("D#1#1#0#0*T32/"), order(() -> click(menu.findViewById(R.id.modify_temp))));
    }

    @Test
    public void favouritesKeepTheLastFiveOfEachModuleTypeApart() {
        TabBar blinds = tabBar(MOTORS);
        MenuSelectZone zones = zonesOf(blinds);
        PercentageMenu menu = someZones(zones, PercentageMenu.class, 0);
        waitWhileProgressShows();
        for (int i = 0; i < 6; i++) {
            click(menu.findViewById(R.id.less_button_ligths));
            order(() -> click(menu.findViewById(R.id.modify_ligths)));
        }
        ListView list = tab(blinds, "Favorites", FavoritesMenu.class).getListView();
        // Six orders but five rows. With rows 0 and 4 at 40 % and 80 %, the kept rows are the last
        // five orders, newest first, and the first order is dropped.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Blinds: 40 %", rowText(list, 0, R.id.tv_fav_action));
        assertEquals("Blinds: 80 %", rowText(list, 4, R.id.tv_fav_action));

        // an order of another type leaves the blinds' five in place
        MenuSelectZone lights = zonesOf(openMainRow(main, LIGHTS, TabBar.class));
        clickRow(lights.getListView(), 0);
        PercentageMenu light = next(lights, PercentageMenu.class);
        waitWhileProgressShows();
        order(() -> click(light.findViewById(R.id.b_cien_ligths)));
        // The Favorites tab is opened again so the list is read afresh.
        list = tab(blinds, "Favorites", FavoritesMenu.class).getListView();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Blinds: 80 %", rowText(list, 4, R.id.tv_fav_action));
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity main;

    /** An installed app; the main list row of a module type -> its TabBar. */
    private TabBar tabBar(int moduleType) {
        // Also stores the app in main for tests that later open another row of it.
        main = installed();
        return openMainRow(main, moduleType, TabBar.class);
    }

    private MenuSelectZone zonesOf(TabBar bar) {
        return tab(bar, "Zones", MenuSelectZone.class);
    }

    /** "Some zones", ticks the rows and presses modify. */
    private <T extends Activity> T someZones(MenuSelectZone zones, Class<T> cls, int... rows) {
        // Switches to multi-select mode; rows are ticked in the order given, and modify opens the
        // control screen, which must be of class cls.
        click(zones.findViewById(R.id.some_zones));
        for (int r : rows) clickRow(zones.getListView(), r);
        click(zones.findViewById(R.id.modify));
        return next(zones, cls);
    }

    /** Does the action, waits for its answers and returns what the controller received meanwhile. */
    private List<String> order(Runnable action) {
        // Taken before the action so the returned view holds only the commands it caused; an
        // action that sends nothing gives an empty list.
        int from = controller.received().size();
        action.run();
        waitWhileProgressShows();
        List<String> r = controller.received();
        return r.subList(from, r.size());
    }

    /** A finger press and release at a point given as fractions of the view's size. */
    private void touch(View v, float fx, float fy) {
        // The points come from the view's size, so an unlaid-out pad would send every touch to its
        // origin.
        assertTrue("the pad is laid out", v.getWidth() > 0);
        // Worked example: fy 0.15 on a pad 200 px high gives y = 30.
        float x = v.getWidth() * fx, y = v.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up share the down time t, with the up event 100 ms later.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main looper's posted work from the touch handlers before the caller waits or
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
