package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.fos.sdk.FosSdkJNI;
import com.tallelix.myvario.camera.CameraEdition;
import com.tallelix.myvario.camera.CameraSelectionList;
import com.tallelix.myvario.camera.CameraTypeDialog;
import com.tallelix.myvario.camera.CameraTypeQRDialog;
import com.tallelix.myvario.camera.EmailList;
import com.tallelix.myvario.camera.HDCameraViewer;
import com.tallelix.myvario.camera.MjpegCameraViewer;
import com.tallelix.myvario.camera.MjpegView;
import com.tallelix.myvario.camera.ProgDaySelection;
import com.tallelix.myvario.camera.WifiSelectionList;
import com.tallelix.myvario.camera.camGetQRcode;
import com.tallelix.myvario.fos_playview.VideoSurfaceView;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.Zone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.List;

import standin.IpCameraStandIn;

/**
 * The camera jobs: add an MJPEG camera, add an HD camera by UID, edit, view
 * and delete the MJPEG camera, view the HD camera; a wrong camera password and
 * a short UID. The MJPEG camera is the IP camera stand-in on NET.60 (port 8060 before the add
 * flow, 5060 after it); the HD camera is the SDK stand-in's simulated camera on NET.61.
 * <p>
 * The tabs of SecondaryTabBar hold intents: a tab's screen is started from the intent its
 * TabSpec holds (Robolectric's ShadowTabSpec.getContentAsIntent).
 */
public class CamerasTest extends AppTest {
    /**
     * 24 characters long, the length the UID entry screen requires; shortUidIsRefused cuts one
     * character off it to stay just below that.
     */
    private static final String UID = "SIMHDCAM0000000000000001";

    /**
     * Stays null in tests that never call startCamera, which is why stopCamera checks it.
     */
    private IpCameraStandIn camera;
    /**
     * Lets the tests set and read the simulated camera's state directly: its password, motion
     * setting and the count of frames it sent.
     */
    private FosSdkJNI.SimulatedCamera hd;

    @Before
    public void startCameras() {
        // Created with the factory password, which the HD add flow is expected to replace with
        // Camera.DEFAULT_PWD_HD.
        hd = FosSdkJNI.setSimulatedCamera(NET + ".61", UID, "admin", "");
        // The add flow takes the cameras' network from the Wi-Fi's DHCP gateway: NET.1.
        DhcpInfo dhcp = new DhcpInfo();
        String[] net = NET.split("\\.");
        // Packs the address in little-endian order, first octet in the lowest byte: for NET
        // 127.0.0 it gives 1<<24 | 0<<16 | 0<<8 | 127 = 0x0100007F, read byte by byte from the low
        // end as 127.0.0.1.
        dhcp.gateway = dhcp.dns1 = 1 << 24 | Integer.parseInt(net[2]) << 16 | Integer.parseInt(net[1]) << 8
                | Integer.parseInt(net[0]);
        // Set after AppTest's setWifi has run in the base class's @Before, on the same WifiManager
        // shadow.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void addsAnMjpegCamera() throws Exception {
        // Port 8060 is the camera's state before the add flow, which moves it to 5060 through
        // set_network.cgi.
        startCamera(8060);
        CameraSelectionList list = chooseCameraType(installed(), CameraTypeDialog.RESULT_MJPEG, CameraSelectionList.class);
        ListView rows = list.getListView();
        waitFor("the discovered camera", 30, () -> rows.getAdapter().getCount() == 1);
        clickRow(rows, 0);
        // set_network + reboot, 20 s for the reboot, a probe on the new port, OPZI232 to the controller.
        waitFor("the camera edition", 90, () -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(CameraEdition.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(camera.received().stream().anyMatch(r -> r.startsWith("/set_network.cgi") && r.contains("port=5060")));
        assertEquals(5060, camera.getPort());
        assertTrue(controller.received().contains("OPZI232,1,60/"));
        assertEquals(1, controller.cameraZone(60));
        Camera c = onlyCamera();
        assertEquals(NET + ".60", c.getIpAddress());
        assertEquals(5060, c.getPort());
        assertEquals(1, c.getAssociatedZone().getCode());
        // Set only when the flow read the camera's parameters, so a null here means the probe step
        // was skipped.
        assertNotNull(c.getWebVersion());
    }

    @Test
    public void addsAnHdCameraByItsUid() throws Exception {
        camGetQRcode qr = chooseCameraType(installed(), CameraTypeDialog.RESULT_HD, camGetQRcode.class);
        CameraTypeQRDialog entry = next(qr, CameraTypeQRDialog.class);
        ((EditText) entry.findViewById(R.id.et_uid)).setText(UID.toLowerCase());
        click(entry.findViewById(R.id.btn_ok));
        // The entry screen's result goes back to the QR screen, which then installs the camera and
        // finishes itself.
        returnResult(qr, entry);
        waitFor("the HD camera installed", 30, qr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        assertTrue(controller.received().contains("OPZI232,1,61/"));
        Camera c = onlyCamera();
        assertEquals(NET + ".61", c.getIpAddress());
        // HD cameras are stored on port 88 with the UID in webVersion, unlike the MJPEG camera's
        // port 5060 and firmware version.
        assertEquals(88, c.getPort());
        assertEquals(UID, c.getWebVersion());
        // The factory (empty) password was replaced by the app's.
        assertEquals(Camera.DEFAULT_PWD_HD, hd.pwd);
        assertEquals(Camera.DEFAULT_PWD_HD, c.getPwd());
    }

    @Test
    public void editsTheMjpegCamera() throws Exception {
        startCamera(5060);
        MainActivity main = installed();
        Camera added = addedMjpegCamera();
        SecTabBarConfigureMenu menu = securityConfiguration(main);
        click(menu.findViewById(R.id.b_secod_tabbar_config_edit));
        SensorEditSelectionList sensors = next(menu, SensorEditSelectionList.class);
        // Finds the camera among the sensor rows by type rather than by position, since zones and
        // sensors come before it.
        clickRow(sensors.getListView(), cameraRow(sensors.getListView()));
        CameraEdition edition = next(sensors, CameraEdition.class);
        // The edition screen shows a dialog while it reads the camera's state; editing before it
        // closes would race that read.
        waitFor("the camera's state", 20, () -> shownDialog() == null);

        EditText name = edition.findViewById(R.id.et_camera_name);
        name.setText("Garaje");
        // The name is saved on the keyboard's done action, not on each keystroke, so the edit only
        // counts after this call.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the new name", 20, () -> "Garaje".equals(app().getDbHelper().getCameraByIP(added.getIpAddress()).get(0).getName()));
        assertEquals("Garaje", camera.getAlias());

        click(edition.findViewById(R.id.b_email));
        EmailList emails = next(edition, EmailList.class);
        ((EditText) emails.findViewById(R.id.et_email_sender)).setText("casa@example.com");
        ((EditText) emails.findViewById(R.id.et_email_sender_pwd)).setText("clave");
        ((EditText) emails.findViewById(R.id.et_email_recipient)).setText("yo@example.com");
        click(emails.findViewById(R.id.b_email_add));
        click(emails.findViewById(R.id.b_email_save));
        waitFor("the e-mails saved", 20, emails::isFinishing);
        assertEquals("casa@example.com", camera.getMailSender());
        assertEquals("yo@example.com", camera.getMailReceivers().get(0));
        // The database keeps two e-mail entries for the camera after one sender and one recipient
        // were added and saved.
        assertEquals(2, app().getDbHelper().getCameraEmails(added.getIpAddress()).size());

        click(edition.findViewById(R.id.b_wifi));
        WifiSelectionList wifi = next(edition, WifiSelectionList.class);
        waitFor("the networks the camera sees", 20, () -> wifi.getListView().getAdapter().getCount() == 2);
        clickRow(wifi.getListView(), 0); // CasaWifi, WPA2: asks for the key
        typeInDialog("clave-wifi");
        waitFor("the Wi-Fi set", 20, wifi::isFinishing);
        assertEquals("CasaWifi", camera.getWifiSsid());
        assertEquals("clave-wifi", camera.getWifiKey());

        click(edition.findViewById(R.id.b_cam_schedule));
        ProgDaySelection schedule = next(edition, ProgDaySelection.class);
        clickRow(schedule.getListView(), 1); // Monday
        // Typed as a start-end time range; the screen turns it into quarter-hour bits of the
        // camera's schedule words.
        typeInDialog("08:00-12:00");
        click(schedule.findViewById(R.id.b_cam_prog_save));
        waitFor("the schedule saved", 20, schedule::isFinishing);
        assertEquals(1, camera.getScheduleEnable());
        long on = 0;
        // Only the low 32 bits of each word are counted, so sign extension of a long cannot add
        // bits.
        for (long w : camera.getSchedule()) on += Long.bitCount(w & 0xffffffffL);
        assertEquals(16, on); // 4 h in quarter hours
        // 08:00 is quarter 8*4 = 32 and 12:00 is quarter 48, so slots 32-47 are set; in this word
        // they are bits 0-15, giving 0xffff.
        assertEquals(0xffffL, camera.getSchedule()[4] & 0xffffffffL); // schedule_mon_1: slots 32-47
        assertNotNull(app().getDbHelper().getCameraProgram(added.getIpAddress()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewsTheMjpegCamera() throws Exception {
        startCamera(5060);
        MainActivity main = installed();
        addedMjpegCamera();
        MjpegCameraViewer viewer = openCamera(main, MjpegCameraViewer.class);
        MjpegView video = (MjpegView) ((ViewGroup) viewer.findViewById(R.id.mjpeg_container)).getChildAt(0);
        // A non-black pixel at the video view's centre means a decoded frame was actually drawn,
        // not just that the stream was requested.
        waitFor("the camera's picture on the screen", 20, () -> shownAt(viewer, video) != Color.BLACK);

        View up = viewer.findViewById(R.id.b_cv_top);
        // Both events go straight to the button with all coordinates zero, so only the down/up
        // order matters to the handler.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // a tap: the release comes while the move is still being sent, and its stop follows it
        waitFor("the move up and its stop", 10, () -> camera.getPtzCommands().equals(List.of(0, 5)));
        // Checks the HTTP request too, since the PTZ command list alone doesn't show it went
        // through decoder_control.cgi.
        assertTrue(camera.received().stream().anyMatch(r -> r.startsWith("/decoder_control.cgi") && r.endsWith("command=0")));

        // Without this permission the snapshot would not be written, and the file count below
        // would never grow.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        // Counted before the click so pictures left by earlier runs in the same directory don't
        // satisfy the wait.
        int before = pictures(dir);
        click(viewer.findViewById(R.id.b_cv_snap_right));
        waitFor("the snapshot file", 20, () -> pictures(dir) > before);
        assertTrue(camera.received().stream().anyMatch(r -> r.startsWith("/snapshot.cgi")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewsTheHdCameraAndArmsIt() throws Exception {
        MainActivity main = installed();
        addedHdCamera();
        HDCameraViewer viewer = openCamera(main, HDCameraViewer.class);
        VideoSurfaceView video = viewer.findViewById(R.id.live_surface_view);
        // Requiring at least two frames sent ensures the picture comes from the live stream, not a
        // single first frame.
        waitFor("the camera's picture on the screen", 20, () -> shownAt(viewer, video) != Color.BLACK && hd.framesSent >= 2);

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        int pictures = pictures(dir);
        click(viewer.findViewById(R.id.btn_snapshot));
        waitFor("the snapshot file", 20, () -> pictures(dir) > pictures);

        // Only controller messages after this index are searched, so commands from installation
        // and cloning can't match.
        int before = controller.received().size();
        click(viewer.findViewById(R.id.btn_togglesecurity));
        // The last step starts 100 ms after the camera is armed: let the clock run.
        waitFor("the zone's sensor armed", 30, Duration.ofMillis(50), () -> controller.received().subList(before,
                controller.received().size()).stream().anyMatch(r -> r.startsWith("OPMW")));
        // The camera's own motion detection was turned on, besides the controller command and the
        // stored state of 1.
        assertEquals(1, hd.motionEnable);
        assertEquals(1, app().getDbHelper().getCameraByIP(NET + ".61").get(0).getState());
    }

    @Test
    public void deletesTheMjpegCamera() throws Exception {
        startCamera(5060);
        MainActivity main = installed();
        addedMjpegCamera();
        // Gives the camera a non-empty alias so that the empty alias after deletion shows the
        // factory reset cleared it.
        camera.setAlias("Hall");
        SecTabBarConfigureMenu menu = securityConfiguration(main);
        click(menu.findViewById(R.id.b_second_tabbar_config_rmv));
        SensorDeleteSelectionList sensors = next(menu, SensorDeleteSelectionList.class);
        clickRow(sensors.getListView(), cameraRow(sensors.getListView()));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the factory reset", 20, camera::isFactoryReset);
        assertTrue(controller.received().contains("OPZD232,1,60/"));
        assertEquals(0, controller.cameraZone(60));
        assertTrue(camera.received().stream().anyMatch(r -> r.startsWith("/restore_factory.cgi")));
        // The factory reset clears the alias set above back to empty.
        assertEquals("", camera.getAlias());
        assertTrue(app().getDbHelper().getAllCameras().isEmpty());
    }

    // ------------------------------------------------------------------ rules

    /** A camera whose password is not the stored one: the viewer asks for it and keeps it. */
    @Test
    public void wrongCameraPasswordIsAskedForAndStored() throws Exception {
        startCamera(5060);
        camera.setPassword("s3creta");
        MainActivity main = installed();
        addedMjpegCamera();
        MjpegCameraViewer viewer = openCamera(main, MjpegCameraViewer.class);
        typeInDialog("mala");
        // After a wrong password the prompt comes back with an empty field; checking the text
        // length tells the new prompt apart from the old one.
        waitFor("the prompt again", 20, () -> dialogField() != null && dialogField().getText().length() == 0);
        typeInDialog("s3creta");
        waitFor("the stream with the right password", 20, () -> camera.received().stream()
                .anyMatch(r -> r.startsWith("/videostream.cgi") && r.contains("pwd=s3creta")));
        // The right password is kept in the camera's database row, so the next viewing won't
        // prompt again.
        assertEquals("s3creta", app().getDbHelper().getCameraByIP(NET + ".60").get(0).getPwd());
    }

    /** Discovery lists only cameras that take the default password: none here, nothing is set. */
    @Test
    public void discoverySkipsACameraWithAPassword() throws Exception {
        startCamera(8060);
        camera.setPassword("s3creta");
        CameraSelectionList list = chooseCameraType(installed(), CameraTypeDialog.RESULT_MJPEG, CameraSelectionList.class);
        // With no camera answering to the default password, the discovery ends in the not-found
        // dialog rather than an empty list alone.
        waitForDialog(30, R.string.cameras_not_found_msg);
        assertEquals(0, list.getListView().getAdapter().getCount());
        assertTrue(camera.received().stream().anyMatch(r -> r.startsWith("/get_params.cgi")));
        assertFalse(camera.received().stream().anyMatch(r -> r.startsWith("/set_network.cgi")));
        // The camera stays on its original port because no network change was sent.
        assertEquals(8060, camera.getPort());
    }

    /** The controller refuses the deletion (it has no such camera): the row and the camera stay. */
    @Test
    public void refusedDeletionKeepsTheCamera() throws Exception {
        startCamera(5060);
        MainActivity main = installed();
        insertMjpegCamera();
        SecTabBarConfigureMenu menu = securityConfiguration(main);
        click(menu.findViewById(R.id.b_second_tabbar_config_rmv));
        SensorDeleteSelectionList sensors = next(menu, SensorDeleteSelectionList.class);
        clickRow(sensors.getListView(), cameraRow(sensors.getListView()));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The refusal shows the command error alert; the database row and the camera's settings
        // must survive it.
        waitForDialog(20, R.string.command_error_title);
        assertTrue(controller.received().contains("OPZD232,1,60/"));
        assertEquals(1, app().getDbHelper().getAllCameras().size());
        assertFalse(camera.isFactoryReset());
        assertFalse(camera.received().stream().anyMatch(r -> r.startsWith("/restore_factory.cgi")));
    }

    /** A UID shorter than 24 characters can't be confirmed; leaving installs nothing. */
    @Test
    public void shortUidIsRefused() throws Exception {
        camGetQRcode qr = chooseCameraType(installed(), CameraTypeDialog.RESULT_HD, camGetQRcode.class);
        CameraTypeQRDialog entry = next(qr, CameraTypeQRDialog.class);
        EditText uid = entry.findViewById(R.id.et_uid);
        // substring(1) is 23 characters, one short, so OK must be disabled; the full UID then
        // enables it.
        uid.setText(UID.substring(1));
        assertFalse(entry.findViewById(R.id.btn_ok).isEnabled());
        uid.setText(UID);
        assertTrue(entry.findViewById(R.id.btn_ok).isEnabled());
        // Going back to 23 characters must disable OK again, so the check runs on every text
        // change, not once.
        uid.setText(UID.substring(0, 23));
        assertFalse(entry.findViewById(R.id.btn_ok).isEnabled());
        click(entry.findViewById(R.id.btn_cancel));
        returnResult(qr, entry);
        // Nothing is started after a cancelled entry: no install step follows.
        assertNull(shadowOf(qr).peekNextStartedActivity());
        assertFalse(controller.received().stream().anyMatch(r -> r.startsWith("OPZI232")));
        assertTrue(app().getDbHelper().getAllCameras().isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    private void startCamera(int port) throws Exception {
        // Bound on NET.60, the address the controller and the database rows in these tests use for
        // the MJPEG camera.
        camera = new IpCameraStandIn(NET + ".60", port);
        camera.start();
    }

    /** Security -> Configure -> Add -> camera -> zone 1 -> camera type; the screen it leads to. */
    private <T extends Activity> T chooseCameraType(MainActivity main, int type, Class<T> cls) {
        SecTabBarConfigureMenu menu = securityConfiguration(main);
        click(menu.findViewById(R.id.b_second_tabbar_config_add));
        SensorSelectionList kinds = next(menu, SensorSelectionList.class);
        // Row 4 of the sensor kinds list is the camera kind; a change in that list's order would
        // break every add test.
        clickRow(kinds.getListView(), 4); // camera
        SensorZoneSelection zones = next(kinds, SensorZoneSelection.class);
        clickRow(zones.getListView(), 0); // zone 1
        CameraTypeDialog dialog = next(zones, CameraTypeDialog.class);
        // Any type other than RESULT_HD presses the MJPEG button.
        click(dialog.findViewById(type == CameraTypeDialog.RESULT_HD ? R.id.btn_cam_type_hd : R.id.btn_cam_type_mjpeg));
        // The dialog returns the chosen type as its result; the zone screen reads it and starts
        // the screen for that type.
        returnResult(zones, dialog);
        // Consumes the activity the zone screen started, checking it is the expected class.
        return next(zones, cls);
    }

    /** Security -> Zones -> the camera's row: its viewer. */
    private <T extends Activity> T openCamera(MainActivity main, Class<T> cls) {
        // The viewers are opened from the Favorites tab's sensor list, which shows a dialog while
        // it fetches sensor states.
        MenuSelectSensor zones = tab(security(main), "Favorites", MenuSelectSensor.class);
        waitFor("the sensors' state", 20, () -> shownDialog() == null);
        clickRow(zones.getListView(), cameraRow(zones.getListView()));
        return next(zones, cls);
    }

    private static int cameraRow(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The list mixes row types; the first row holding a Camera is taken, as these tests
            // have at most one camera.
            if (list.getAdapter().getItem(i) instanceof Camera) return i;
        }
        throw new AssertionError("no camera row");
    }

    /**
     * The MJPEG camera as the add flow leaves it: installed on the controller (OPZI232),
     * on port 5000 + 60, stored with what its get_params.cgi told.
     */
    private Camera addedMjpegCamera() {
        assertEquals("OPOK", app().getConnection().sendDataAndRcvResp("OPZI232,1,60/", 5, 5000));
        return insertMjpegCamera();
    }

    private Camera insertMjpegCamera() {
        // Port 5060 is 5000 plus the last octet 60, as the add flow assigns; the version strings
        // stand for what get_params.cgi reported.
        Camera c = new Camera(0L, null, NET + ".60", 1, "Hall", "", 5060, 0, "11.37.2.49", "2.0.10.3", zone1());
        // The helper's insert returns at least 1 on success; anything lower fails the test here
        // rather than later in a screen.
        assertTrue(app().getDbHelper().insert(c) >= 1);
        return c;
    }

    /** The HD camera as the UID flow leaves it: port 88, UID in webVersion, the app's password. */
    private Camera addedHdCamera() {
        assertEquals("OPOK", app().getConnection().sendDataAndRcvResp("OPZI232,1,61/", 5, 5000));
        hd.pwd = Camera.DEFAULT_PWD_HD;
        Camera c = new Camera(0L, "FC1608P", NET + ".61", 0, "HD", Camera.DEFAULT_PWD_HD, 88, 0, "HD", UID, zone1());
        assertTrue(app().getDbHelper().insert(c) >= 1);
        return c;
    }

    private Zone zone1() {
        // The first zone of module type 232, the zone row 0 of SensorZoneSelection picks in the
        // add flow.
        return Zone.getAllZones(app().getDb(), 232).get(0);
    }

    /**
     * Fails unless exactly one camera is stored, so a duplicate insert by the flow shows up too.
     */
    private Camera onlyCamera() {
        List<Camera> all = app().getDbHelper().getAllCameras();
        assertNotNull(all);
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static int pictures(File dir) {
        // dir.list returns null when the directory doesn't exist yet, which counts as no pictures.
        String[] names = dir.list((d, n) -> n.endsWith(".jpg"));
        return names == null ? 0 : names.length;
    }
}
