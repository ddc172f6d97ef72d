package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tallelix.myvario.programs.ProgAdvancedMenuLoad;
import com.tallelix.myvario.programs.ProgAdvancedMenuPercentage;
import com.tallelix.myvario.programs.ProgAdvancedMenuTemp;

import org.junit.Test;

/** Scenes: activate, create / edit / delete, remote-button association. */
public class ScenesTest extends AppTest {

    /** Main screen -> Scenes: the SecondaryTabBar. */
    private SecondaryTabBar scenes() {
        // Row 203 of the main list is the Scenes module, and its tab bar is a SecondaryTabBar.
        return openMainRow(installed(), 203, SecondaryTabBar.class);
    }

    private SecTabBarConfigureMenu configure() {
        // The "Zones" tab of the scenes bar holds the configuration menu whose add, edit, remove
        // and association buttons the tests press.
        return tab(scenes(), "Zones", SecTabBarConfigureMenu.class);
    }

    /** In the scene editor: a module-type button, the first zone, the value screen's buttons (last: done). */
    private void addItem(SceneItemsConfigurationMenu menu, int button, Class<? extends Activity> valueScreen,
            int... valueButtons) {
        // The type button opens the zone list. Results then go back innermost first: the value
        // screen returns to the zone list, then the zone list returns to the editor. The item
        // reaches the editor only after both screens have returned.
        click(menu.findViewById(button));
        SceneItemsZoneSelectionList zones = next(menu, SceneItemsZoneSelectionList.class);
        clickRow(zones.getListView(), 0);
        Activity value = next(zones, valueScreen);
        // The last button given must be the value screen's done button. With only that button, the
        // screen's default value is kept, as in the eight-item loop further down.
        for (int b : valueButtons) click(value.findViewById(b));
        returnResult(zones, value);
        returnResult(menu, zones);
    }

    /** One group of 8 triples of a scene frame: the given "zone,modules,command" triples, padded. */
    private static String group(String... triples) {
        // Each triple gets a leading comma, so groups join straight onto the address pair of an
        // OPW frame.
        StringBuilder b = new StringBuilder();
        for (String t : triples) b.append(',').append(t);
        // Pads to eight triples with zeros, so group() gives eight empty triples. For example,
        // group("1,1,6") gives ",1,1,6" followed by seven ",0,0,0". More than eight triples are
        // not cut.
        for (int i = triples.length; i < 8; i++) b.append(",0,0,0");
        return b.toString();
    }

    /**
     * Replaces the whole text, so an empty string clears the name for the validation test.
     */
    private void setName(SceneItemsConfigurationMenu menu, String name) {
        ((EditText) menu.findViewById(R.id.et_scene_edition_mod_type)).setText(name);
    }

    /**
     * Scene 1 of the data file is the first of two rows. Activating it must send OPE1/ and leave
     * the type-199 level of zone 1 at 23, the value the scene stores.
     */
    @Test
    public void activatingASceneListsItsItemsAndSendsItsId() {
        MenuSelectScene select = tab(scenes(), "Favorites", MenuSelectScene.class);
        ListView list = select.getListView();
        assertEquals(2, list.getAdapter().getCount());
        clickRow(list, 0);
        SceneActivation act = next(select, SceneActivation.class);
        // scene 1 of the data file: climate zone 1, lights zone 1, blinds zone 2
        assertEquals(3, act.getListView().getAdapter().getCount());
        click(act.findViewById(R.id.b_scene_activation));
        // The wait needs both the activation recorded and no dialog shown, so the asserts run only
        // after the exchange has closed its dialogs.
        waitFor("the scene", 20, () -> controller.sceneActivations().contains(1) && shownDialog() == null);
        assertTrue(controller.received().contains("OPE1/"));
        assertEquals(23, controller.level(1, 199));
    }

    @Test
    public void aGeneralSceneIsCreatedEditedAndDeleted() {
        SecTabBarConfigureMenu conf = configure();
        // Row 0 of the type list is the general scene type.
        click(conf.findViewById(R.id.b_second_tabbar_config_add));
        SceneSelectionList types = next(conf, SceneSelectionList.class);
        clickRow(types.getListView(), 0); // general
        SceneItemsConfigurationMenu menu = next(types, SceneItemsConfigurationMenu.class);
        setName(menu, "Night, all");
        addItem(menu, R.id.b_config_scene_heating, ProgAdvancedMenuTemp.class,
                R.id.b_prog_plus_temp, R.id.b_prog_made_temp); // 5 -> 6 ºC
        addItem(menu, R.id.b_config_scene_ligthing, ProgAdvancedMenuPercentage.class,
                R.id.b_prog_hundred, R.id.b_prog_made_perc); // 100 % = code 1
        addItem(menu, R.id.b_config_scene_others, ProgAdvancedMenuLoad.class,
                R.id.tb_prog_load, R.id.b_prog_load_made); // on = 1
        click(menu.findViewById(R.id.b_save_scene_edition));
        waitFor("the new scene", 20, menu::isFinishing);
        // general scenes 1 and 2 exist: the new one is 3, at 2889 + 2 * 96
        assertTrue(controller.received().contains("OPW3081,3177" + group("1,1,6") + group("3,2,1")
                + group("1,2,1") + group() + "/"));
        // Scenes 1 and 2 use 2889 and 2985, so scene 3 starts at 3081. Each block holds four
        // groups of eight triples, 96 values. Heating lands in the first group, the load item
        // "3,2,1" in the second and lighting in the third. Register 3083 is the third value, the
        // command of "1,1,6", so it reads 6.
        assertEquals(6, controller.register(3083));
        // The comma typed in "Night, all" is looked up as a space in the stored name. Here count
        // returns the scene's row id.
        int id = count("SELECT id FROM Scene WHERE sceneType=0 AND identifierGeneralScene=3 AND name='Night  all'");
        // The editor lists three items but SceneItem holds two, because the load item is kept in
        // SceneItemLoad with value 1.
        assertEquals(2, count("SELECT COUNT(*) FROM SceneItem WHERE associatedScene=" + id));
        assertEquals(1, count("SELECT COUNT(*) FROM SceneItemLoad WHERE associatedScene=" + id + " AND value=1"));

        click(conf.findViewById(R.id.b_secod_tabbar_config_edit));
        SceneEditSelectionList edit = next(conf, SceneEditSelectionList.class);
        clickRow(edit.getListView(), 2); // general scenes first: 1, 2, Night
        menu = next(edit, SceneItemsConfigurationMenu.class);
        assertEquals(3, menu.getListView().getAdapter().getCount());
        // Tapping the heating item and confirming removes it, which empties the first group of the
        // rewritten frame.
        clickRow(menu.getListView(), 0); // the heating item
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        setName(menu, "Night");
        click(menu.findViewById(R.id.b_save_scene_edition));
        waitFor("the edit", 20, menu::isFinishing);
        assertTrue(controller.received().contains("OPW3081,3177" + group() + group("3,2,1")
                + group("1,2,1") + group() + "/"));
        // Register 3081, the zone of the first triple, now reads 0.
        assertEquals(0, controller.register(3081));
        assertEquals(1, count("SELECT COUNT(*) FROM Scene WHERE id=" + id + " AND name='Night'"));
        assertEquals(0, count("SELECT COUNT(*) FROM SceneItem WHERE associatedScene=" + id + " AND moduleType=199"));

        // Deleting writes only the address pair with no values. Afterwards register 3087, at 3081
        // + 6, reads 0.
        click(conf.findViewById(R.id.b_second_tabbar_config_rmv));
        SceneEditSelectionList del = next(conf, SceneEditSelectionList.class);
        int rows = del.getListView().getAdapter().getCount();
        clickRow(del.getListView(), 2);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits for the list to shrink by one row, since the remove screen stays open after the
        // delete.
        waitFor("the delete", 20, () -> del.getListView().getAdapter().getCount() == rows - 1);
        assertTrue(controller.received().contains("OPW3081,3177/"));
        assertEquals(0, controller.register(3087));
        assertEquals(0, count("SELECT COUNT(*) FROM Scene WHERE id=" + id));
        // Both item tables must be empty for the deleted id, so the scene's items go with it.
        assertEquals(0, count("SELECT (SELECT COUNT(*) FROM SceneItem WHERE associatedScene=" + id
                + ") + (SELECT COUNT(*) FROM SceneItemLoad WHERE associatedScene=" + id + ")"));
    }

    /**
     * Type row 1 is flooding, sceneType 212. With the sensor-configuration PIN on, the editor
     * opens only after the controller gets OPKT with the PIN's digits comma-separated, here
     * 1,2,3,4.
     */
    @Test
    public void aSecuritySceneIsSavedAfterThePin() {
        SecTabBarConfigureMenu conf = configure();
        setGeneral("requestPasswdInSensorConf", 1);
        click(conf.findViewById(R.id.b_second_tabbar_config_add));
        SceneSelectionList types = next(conf, SceneSelectionList.class);
        clickRow(types.getListView(), 1); // flooding: the presence scene exists already
        typeInDialog(controller.pin());
        // Waits on the next started activity, because the editor starts only after the
        // controller's reply.
        waitFor("the scene editor", 20, () -> shadowOf(types).peekNextStartedActivity() != null);
        assertTrue(controller.received().contains("OPKT1,2,3,4/"));
        SceneItemsConfigurationMenu menu = next(types, SceneItemsConfigurationMenu.class);
        addItem(menu, R.id.b_config_scene_blinds, ProgAdvancedMenuPercentage.class,
                R.id.b_prog_hundred, R.id.b_prog_made_perc); // blinds 100 % = code 15
        click(menu.findViewById(R.id.b_save_scene_edition));
        waitFor("the security scene", 20, menu::isFinishing);
        // The security scene's block runs from 2025 to 2121. Blinds at 100 % go in the fourth
        // group as command 15, with the first three groups empty.
        assertTrue(controller.received().contains("OPW2025,2121" + group() + group() + group()
                + group("1,1,15") + "/"));
        int id = count("SELECT id FROM Scene WHERE sceneType=212");
        assertEquals(1, count("SELECT COUNT(*) FROM SceneItem WHERE associatedScene=" + id
                + " AND moduleType=202 AND value=15"));

        click(conf.findViewById(R.id.b_secod_tabbar_config_edit));
        SceneEditSelectionList edit = next(conf, SceneEditSelectionList.class);
        // Editing the presence-sensor scene (sceneType 211) asks for the PIN again. Saving it
        // unchanged must keep its stored name.
        clickRow(edit.getListView(), 2); // general scenes first: 1, 2, the presence-sensor scene
        typeInDialog(controller.pin());
        waitFor("the scene editor", 20, () -> shadowOf(edit).peekNextStartedActivity() != null);
        menu = next(edit, SceneItemsConfigurationMenu.class);
        click(menu.findViewById(R.id.b_save_scene_edition));
        waitFor("the edit", 20, menu::isFinishing);
        assertEquals("Presence sensor", db("SELECT name FROM Scene WHERE sceneType=211"));
    }

    @Test
    public void aWrongSecurityPinKeepsTheSceneClosed() {
        SecTabBarConfigureMenu conf = configure();
        setGeneral("requestPasswdInSensorConf", 1);
        click(conf.findViewById(R.id.b_second_tabbar_config_add));
        SceneSelectionList types = next(conf, SceneSelectionList.class);
        clickRow(types.getListView(), 1);
        String wrong = context.getString(R.string.wrong_pwd);
        typeInDialog("123"); // too short: asked again, nothing sent
        waitForDialog(10, R.string.wrong_pwd);
        assertTrue(controller.received().stream().noneMatch(c -> c.startsWith("OPKT")));
        // "4321" is long enough to be sent as OPKT4,3,2,1/, but the controller refuses it. The
        // wait needs both that frame and the wrong-password title.
        typeInDialog("4321");
        waitFor("the controller's answer", 20, () -> controller.received().contains("OPKT4,3,2,1/")
                && wrong.equals(dialogTitle()));
        // No editor started and no flooding scene was stored.
        assertNull(shadowOf(types).getNextStartedActivity());
        assertEquals(0, count("SELECT COUNT(*) FROM Scene WHERE sceneType=212"));
    }

    @Test
    public void remoteButtonsAreLinkedToScenes() {
        SecTabBarConfigureMenu conf = configure();
        click(conf.findViewById(R.id.b_second_tabbar_config_assoc));
        // Opening associations first reads them from the controller with OPZA203,0,0,1/. The
        // screen starts only after that read.
        waitFor("the association screen", 20, () -> shadowOf(conf).peekNextStartedActivity() != null);
        assertTrue(controller.received().contains("OPZA203,0,0,1/"));
        SceneAssociation assoc = next(conf, SceneAssociation.class);
        assertEquals(2, assoc.getListView().getAdapter().getCount()); // assocAlerts=2 in the data file
        // Row 1 is the second button. Picking row 1 of the scene list returns general scene 2 to
        // the association screen.
        clickRow(assoc.getListView(), 1);
        MenuSelectScene pick = next(assoc, MenuSelectScene.class);
        clickRow(pick.getListView(), 1); // general scene 2
        returnResult(assoc, pick);
        click(assoc.findViewById(R.id.b_associate_made));
        waitFor("the association", 20, assoc::isFinishing);
        // association 1, K = scenes, 2 buttons: the first left free, the second on scene 2
        assertTrue(controller.received().contains("OPZA203,0,0,2,1,K,2,0,0,2,0/"));
    }

    /**
     * The checks run in this order: empty name, no items, the eight-item limit, then a free
     * general-scene number. Each failure shows its own dialog title.
     */
    @Test
    public void aSceneIsCheckedBeforeAnythingIsSent() {
        SecTabBarConfigureMenu conf = configure();
        click(conf.findViewById(R.id.b_second_tabbar_config_add));
        SceneSelectionList types = next(conf, SceneSelectionList.class);
        clickRow(types.getListView(), 0);
        SceneItemsConfigurationMenu menu = next(types, SceneItemsConfigurationMenu.class);
        setName(menu, "");
        click(menu.findViewById(R.id.b_save_scene_edition));
        assertEquals(context.getString(R.string.empty_name_scene_title), dialogTitle());
        setName(menu, "Eight");
        click(menu.findViewById(R.id.b_save_scene_edition));
        assertEquals(context.getString(R.string.zone_error), dialogTitle());
        // Eight lighting items at the default value reach the limit, so a ninth type click is
        // refused with a dialog.
        for (int i = 0; i < 8; i++)
            addItem(menu, R.id.b_config_scene_ligthing, ProgAdvancedMenuPercentage.class, R.id.b_prog_made_perc);
        click(menu.findViewById(R.id.b_config_scene_ligthing));
        assertEquals(context.getString(R.string.maximum_reache_title), dialogTitle());
        for (int i = 3; i <= 10; i++) // ten general scenes: no number left for this one
            app().getDb().execSQL("INSERT INTO Scene (sceneType, identifierGeneralScene, name) VALUES (0, ?, 'S')",
                    new Object[] {i});
        // With scenes 1 to 10 taken, the save fails with op_err, the editor stays open and no OPW
        // frame goes out.
        click(menu.findViewById(R.id.b_save_scene_edition));
        waitForDialog(20, R.string.op_err);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());
        assertTrue(controller.received().stream().noneMatch(c -> c.startsWith("OPW")));
    }

    /**
     * Deleting general scene 1 writes an empty block from 2889 to 2985. General scene 2 and the
     * presence scene 211 stay.
     */
    @Test
    public void aDeletedGeneralSceneFreesItsNumber() {
        SecTabBarConfigureMenu conf = configure();
        click(conf.findViewById(R.id.b_second_tabbar_config_rmv));
        SceneEditSelectionList del = next(conf, SceneEditSelectionList.class);
        clickRow(del.getListView(), 0); // general scene 1
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the delete", 20, () -> controller.received().contains("OPW2889,2985/") && shownDialog() == null);
        assertEquals(0, count("SELECT COUNT(*) FROM Scene WHERE sceneType=0 AND identifierGeneralScene=1"));
        assertEquals(1, count("SELECT COUNT(*) FROM Scene WHERE sceneType=0 AND identifierGeneralScene=2"));
        assertEquals(1, count("SELECT COUNT(*) FROM Scene WHERE sceneType=211"));

        // A new general scene then takes the freed number 1 and its block at 2889, with lighting
        // in the third group.
        click(conf.findViewById(R.id.b_second_tabbar_config_add));
        SceneSelectionList types = next(conf, SceneSelectionList.class);
        clickRow(types.getListView(), 0);
        SceneItemsConfigurationMenu menu = next(types, SceneItemsConfigurationMenu.class);
        setName(menu, "Again");
        addItem(menu, R.id.b_config_scene_ligthing, ProgAdvancedMenuPercentage.class,
                R.id.b_prog_hundred, R.id.b_prog_made_perc);
        click(menu.findViewById(R.id.b_save_scene_edition));
        waitFor("the new scene", 20, menu::isFinishing);
        assertTrue(controller.received().contains("OPW2889,2985" + group() + group() + group("1,2,1") + group() + "/"));
        assertEquals(1, count("SELECT COUNT(*) FROM Scene WHERE identifierGeneralScene=1 AND name='Again'"));
    }

    /**
     * With the scene-configuration password on, opening the tab asks for it. "nexo" is refused,
     * and cancelling leaves the add and association buttons hidden.
     */
    @Test
    public void aWrongInstallerPasswordLeavesTheSceneConfigurationEmpty() {
        SecondaryTabBar bar = scenes();
        setGeneral("requestPasswdInSceneConf", 1);
        SecTabBarConfigureMenu conf = tab(bar, "Zones", SecTabBarConfigureMenu.class);
        assertEquals(context.getString(R.string.config_pwd), dialogTitle());
        typeInDialog("nexo");
        assertEquals(context.getString(R.string.wrong_pwd), dialogTitle());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, conf.findViewById(R.id.b_second_tabbar_config_add).getVisibility());
        assertEquals(View.GONE, conf.findViewById(R.id.b_second_tabbar_config_assoc).getVisibility());
    }
}
