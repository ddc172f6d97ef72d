/*
 * Drives the app's settings screens under Robolectric against the controller and notification
 * server that AppTest provides, checking that each user action reaches the database, the
 * controller or the server. Each test starts from installed(), opens a screen through the open*
 * helpers, clicks and types into dialogs, then polls with waitFor until the effect shows. The
 * communication tests also play a second phone with real UDP sockets bound at PHONE, talking to
 * the controller's host and port and to the app on port 6654. runService starts the services the
 * app asks for, and udpPortInUse reads the kernel's UDP tables to tell when the app is listening.
 */
package com.tallelix.myvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;

/** Settings: passwords, notifications and pushes, communications. */
public class SettingsTest extends AppTest {

    /** The other phone of an app-to-app copy, on this run's network. */
    private static final String PHONE = NET + ".7";

    // ------------------------------------------------------------------ passwords

    @Test
    public void passwordsAreStoredAndThePinChangesOnTheController() {
        SettingsPasswords p = openPasswords(installed());
        int[] toggles = {R.id.tb_pwd_general, R.id.tb_pwd_mod, R.id.tb_pwd_scenes, R.id.tb_pwd_sec, R.id.tb_pwd_act_sec};
        // The assertion expects every toggle to start off, so one click each sets all five flags
        // to 1; general() gets one SQL expression joining the five columns with commas, so a
        // single string compares them all.
        for (int id : toggles) click(p.findViewById(id));
        assertEquals("1,1,1,1,1", general("requestPasswdInConfiguration || ',' || requestPasswdInModuleConf || ','"
                + " || requestPasswdInSceneConf || ',' || requestPasswdInSensorConf || ',' || requestPasswdInSecurityActivation"));

        // The dialogs ask for the current password, then the new one twice.
        click(p.findViewById(R.id.b_change_config_pwd));
        typeInDialog("myvario");
        typeInDialog("secret1");
        typeInDialog("secret1");
        assertEquals("secret1", general("instalationPassword"));

        // Here the order is the current PIN 1234, then the new PIN 5678 twice.
        click(p.findViewById(R.id.b_change_sec_pwd));
        typeInDialog("1234");
        typeInDialog("5678");
        typeInDialog("5678");
        // The PIN change travels to the controller over the network, so the test polls for up to
        // 15 seconds instead of asserting at once.
        waitFor("the new PIN on the controller", 15, () -> controller.pin().equals("5678"));
        // The received commands carry the digits comma-separated: the old PIN alone after OPKT,
        // the old and the new PIN after OPKW.
        assertTrue(controller.received().contains("OPKT1,2,3,4/"));
        assertTrue(controller.received().contains("OPKW1,2,3,4,5,6,7,8/"));
    }

    @Test
    public void aWrongPinOrANewPasswordOutOfRuleChangesNothing() {
        SettingsPasswords p = openPasswords(installed());
        click(p.findViewById(R.id.b_change_sec_pwd));
        typeInDialog("9999");
        // A wrong current PIN must bring up the wrong_pwd dialog and leave the controller's PIN at
        // 1234.
        waitForDialog(15, R.string.wrong_pwd);
        assertEquals("1234", controller.pin());
        // The message is dismissed so that the next button click reaches the screen.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);

        click(p.findViewById(R.id.b_change_config_pwd));
        typeInDialog("myvario");
        typeInDialog("abc"); // under 5 characters
        assertEquals(p.getString(R.string.pass_between_5_15), dialogMessage());
        // Closing the rule message restarts the flow, which again asks for the current password
        // first.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        click(p.findViewById(R.id.b_change_config_pwd));
        typeInDialog("myvario");
        typeInDialog("secret1");
        typeInDialog("secret2"); // the repetition differs
        assertEquals(p.getString(R.string.pass_not_match), dialogMessage());
        // Neither the short password nor the mismatched repetition may reach the stored password.
        assertEquals("myvario", general("instalationPassword"));
    }

    // ------------------------------------------------------------------ notifications and pushes

    @Test
    public void notificationsRegisterAndUnregisterTheTokenAndAPushShowsTheAlert() throws Exception {
        MainActivity main = installed();
        Settings s = openSettings(main);
        click(s.findViewById(R.id.b_settings_notif));
        SettingsNotifications n = next(s, SettingsNotifications.class);
        ToggleButton toggle = n.findViewById(R.id.tb_notifications);
        String idU = String.valueOf(controller.idU());
        // The token is read before the toggle so it can be looked for among the tokens the server
        // holds for this idU.
        String token = FirebaseInstanceId.getInstance().getToken();

        click(toggle);
        // The click only asks for the service; runService runs it the way the system would.
        runService(RegistrationIntentService.class);
        // The toggle counts as settled only when it is both checked and enabled again.
        waitFor("the toggle on", 15, () -> toggle.isChecked() && toggle.isEnabled());
        assertTrue(nms.getTokens(idU).contains(token));
        // The first request the server got is the registration, which starts with "AAT,MYVARIO,";
        // the unregistration is the second request and must read exactly "DAT,MYVARIO/".
        assertTrue(nms.getRequests().get(0).msg.startsWith("AAT,MYVARIO,"));

        click(toggle);
        runService(UnRegistrationIntentService.class);
        waitFor("the toggle off", 15, () -> !toggle.isChecked() && toggle.isEnabled());
        assertTrue(nms.getTokens(idU).isEmpty());
        assertEquals("DAT,MYVARIO/", nms.getRequests().get(1).msg);

        // A push of the alarm of the sensor 211 in zone 1, delivered as the system would.
        nms.raiseAlert(211, 1);
        // The extras are the keys that MyFcmListenerService reads from a push; the alert is raised
        // on the server first so there is something to fetch later.
        Intent push = new Intent().putExtra("from", "nms").putExtra("contenido", "Alarm")
                .putExtra("sensor", "211").putExtra("zona", "1");
        Robolectric.buildService(MyFcmListenerService.class, push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);
        // The notification is looked up under id 1.
        waitFor("the notification", 10, () -> shadowOf(nm).getNotification(1) != null);
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals("Alarm", shadowOf(shown).getContentTitle().toString());
        // The saved intent of the notification's PendingIntent must open MainActivity.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Launching with that intent should make the app fetch the alert, ending in state 3 for
        // sensor 211 in zone 1, a last request of "GSA/" and no pending alerts on the server.
        launch(MainActivity.class, open);
        waitFor("the raised sensor", 20, () -> "3".equals(db("SELECT state FROM SecurityModule"
                + " WHERE moduleType=211 AND associatedZone=1")));
        assertEquals("GSA/", nms.getRequests().get(nms.getRequests().size() - 1).msg);
        assertTrue(nms.getPendingAlerts().isEmpty());
    }

    @Test
    public void aRefreshedTokenReplacesTheOldOneOnTheServer() {
        Settings s = openSettings(installed());
        click(s.findViewById(R.id.b_settings_notif));
        ToggleButton toggle = next(s, SettingsNotifications.class).findViewById(R.id.tb_notifications);
        click(toggle);
        runService(RegistrationIntentService.class);
        waitFor("the toggle on", 15, () -> toggle.isChecked() && toggle.isEnabled());
        String idU = String.valueOf(controller.idU());
        String old = FirebaseInstanceId.getInstance().getToken();

        // Firebase hands out a new token and tells the app (com.google.firebase.INSTANCE_ID_EVENT).
        context.getSharedPreferences("firebase_instance_id", 0).edit().putString("token", "new-token-0123456789").commit();
        // The listener service reacts to the event by sending the token now stored in preferences;
        // the old token must then be gone from the server.
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        waitFor("the new token on the server", 15, () -> nms.getTokens(idU).contains("new-token-0123456789"));
        assertFalse(nms.getTokens(idU).contains(old));
    }

    @Test
    public void withoutAnAnswerFromTheServerNotificationsStayOff() {
        Settings s = openSettings(installed());
        // With the server stopped, registration gets no answer.
        nms.stop();
        click(s.findViewById(R.id.b_settings_notif));
        SettingsNotifications n = next(s, SettingsNotifications.class);
        ToggleButton toggle = n.findViewById(R.id.tb_notifications);
        click(toggle);
        runService(RegistrationIntentService.class);
        // Only isEnabled is awaited because the toggle is expected to fall back unchecked; the
        // wait is longer than in the other tests.
        waitFor("the toggle back", 20, () -> toggle.isEnabled());
        assertFalse(toggle.isChecked());
        // The default of true means this passes only if the app explicitly stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", true));
    }

    // ------------------------------------------------------------------ communications

    @Test
    public void resyncClonesAgainAndSendTimeSetsTheClock() {
        SettingsCommunications c = openCommunications(installed());
        // With the zones deleted, the count matches the controller's again only after a full
        // clone.
        app().getDb().delete("Zone", null, null);
        click(c.findViewById(R.id.b_settings_comm_resync));
        // The clone may take up to 120 seconds and is done only once no dialog is shown.
        waitFor("the clone", 120, () -> zonesInDb() == controller.zones().size() && shownDialog() == null);

        click(c.findViewById(R.id.b_settings_comm_send_time));
        waitFor("the time on the controller", 15, () -> controller.timeSet() != null && shownDialog() == null);
        // The time sent must be within a minute of the test machine's clock.
        assertTrue(Math.abs(Duration.between(LocalDateTime.now(), controller.timeSet()).getSeconds()) < 60);
        String last = controller.received().get(controller.received().size() - 1);
        // The last command must be OPH, six digits, one digit from 0 to 6, a slash, three
        // comma-separated two-digit groups and a closing slash.
        assertTrue(last, last.matches("OPH\\d{6}[0-6]/\\d\\d,\\d\\d,\\d\\d/"));
    }

    @Test
    public void receiveCopiesTheNamesThatTheOtherPhoneSends() throws Exception {
        SettingsCommunications c = openCommunications(installed());
        // The other phone asks to send first, so the controller hands its address to this app.
        DatagramSocket other = new DatagramSocket(new InetSocketAddress(PHONE, 6654));
        // OPBS/ goes to the controller from PHONE:6654, so the controller gets this phone's
        // address.
        byte[] opbs = "OPBS/".getBytes(StandardCharsets.UTF_8);
        other.send(new DatagramPacket(opbs, opbs.length, InetAddress.getByName(controller.host()), controller.port()));
        other.setSoTimeout(20000);
        // The reply is only awaited, for up to 20 seconds; its content is not checked.
        other.receive(new DatagramPacket(new byte[64], 64));
        // It lets go of 6654 as soon as the app says it is ready, before the app listens there.
        String[] ready = new String[1];
        Thread phone = new Thread(() -> {
            // try-with-resources closes the socket after one packet, freeing port 6654 for the app
            // to bind.
            try (DatagramSocket s = other) {
                DatagramPacket p = new DatagramPacket(new byte[64], 64);
                s.receive(p);
                ready[0] = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // On failure the exception text is stored, so the assertEquals below shows why.
                ready[0] = e.toString();
            }
        });
        phone.start();
        click(c.findViewById(R.id.b_settings_comm_recv_data));
        // The thread ends once the ready message or an error arrived.
        waitFor("RCVR_READY", 25, () -> !phone.isAlive());
        assertEquals(SettingsCommunications.MSG_RCVR_READY, ready[0]);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration><zones><zone><identifier>1"
                + "</identifier><zonename>Kitchen</zonename></zone></zones><zoneloads><zoneload>"
                + "<zoneloadidentifier>3</zoneloadidentifier><zoneloadname>Pump</zoneloadname></zoneload>"
                + "</zoneloads><securitymodules></securitymodules><scenes><scene><sceneidentifier>2"
                + "</sceneidentifier><scenename>Night</scenename></scene></scenes><heatingprograms>"
                + "</heatingprograms></configuration>";
        // The prefix ",,0,0,," comes before the XML; the sending test expects ",,0,1,," on the
        // first of two packets.
        byte[] data = (",,0,0,," + xml).getBytes(StandardCharsets.UTF_8);
        // Binding to PHONE on a free port makes the packets come from the other phone's address.
        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(PHONE, 0))) {
            long end = System.currentTimeMillis() + 30000;
            // Resending every 200 ms covers lost datagrams and an app not yet listening; idling
            // the main looper lets the app's posted work run.
            while (!"Kitchen".equals(db("SELECT name FROM Zone WHERE identifier=1")) && System.currentTimeMillis() < end) {
                out.send(new DatagramPacket(data, data.length, InetAddress.getByName(WIFI_IP), 6654));
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        waitFor("the names", 10, () -> "Kitchen".equals(db("SELECT name FROM Zone WHERE identifier=1")));
        assertEquals("Pump", db("SELECT name FROM ZoneLoad WHERE identifier=3"));
        assertEquals("Night", db("SELECT name FROM Scene WHERE identifierGeneralScene=2"));
    }

    /**
     * The sending side, against a receiving phone that the test plays. On one machine the app's
     * own socket for the receiver's ACK (0.0.0.0:6654) can't be opened while the receiver holds
     * 6654, so the copy ends without the last packet: the test checks what came before it.
     */
    @Test
    public void sendHandsTheConfigurationToThePhoneThatIsReady() throws Exception {
        SettingsCommunications c = openCommunications(installed());
        // 60 words of 7 letters and 59 spaces give a 479-character name.
        String name = String.join(" ", Collections.nCopies(60, "Kitchen")); // two packets
        ContentValues v = new ContentValues();
        v.put("name", name);
        app().getDb().update("Zone", v, "identifier=1", null);
        click(c.findViewById(R.id.b_settinsg_comm_send_data));
        waitFor("OPBS/", 20, () -> controller.received().contains("OPBS/"));
        // The phone may only answer once the app holds 6654, or its ready message would go
        // unheard.
        waitFor("the app waiting on 6654 for a receiver", 20, () -> udpPortInUse(6654));
        String sender;
        // The phone uses a free port here because the app holds 6654 on this machine.
        DatagramSocket phone = new DatagramSocket(new InetSocketAddress(PHONE, 0));
        try {
            byte[] opbr = "OPBR/".getBytes(StandardCharsets.UTF_8);
            // OPBR/ to the controller is answered with the waiting sender's address.
            phone.send(new DatagramPacket(opbr, opbr.length, InetAddress.getByName(controller.host()), controller.port()));
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            phone.setSoTimeout(5000);
            phone.receive(reply);
            // The last byte is dropped and the second comma field is taken as the sender's host:
            // "a,b,c;" gives "b".
            sender = new String(reply.getData(), 0, reply.getLength() - 1, StandardCharsets.UTF_8).split(",")[1];
            byte[] ready = SettingsCommunications.MSG_RCVR_READY.getBytes(StandardCharsets.UTF_8);
            // The ready message goes to the sender on 6654, the port it is waiting on.
            phone.send(new DatagramPacket(ready, ready.length, InetAddress.getByName(sender), 6654));
        } finally {
            // The socket is closed before this phone binds 6654 itself.
            phone.close();
        }
        DatagramSocket in = null;
        // Up to 50 tries 100 ms apart give the app about five seconds to release 6654.
        for (int i = 0; in == null && i < 50; i++) {
            try {
                in = new DatagramSocket(new InetSocketAddress(PHONE, 6654)); // free once the app heard us
            } catch (BindException e) {
                Thread.sleep(100);
            }
        }
        assertNotNull("the app kept 6654", in);
        String first = null;
        try (DatagramSocket s = in) {
            // A 100 ms timeout keeps the loop turning, so it can idle the looper and check for
            // OPBI/ between receives.
            s.setSoTimeout(100);
            long end = System.currentTimeMillis() + 30000;
            // The loop stops when the controller has seen OPBI/ or after 30 seconds; first keeps
            // the text of the latest packet received.
            while (System.currentTimeMillis() < end && !controller.received().contains("OPBI/")) {
                shadowOf(Looper.getMainLooper()).idle();
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                try {
                    s.receive(p);
                    first = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                } catch (SocketTimeoutException e) {
                    // nothing yet
                }
            }
        }
        assertNotNull("nothing reached the ready phone", first);
        // The packet must begin with ",,0,1,," and the XML holding the zone's full long name.
        assertTrue(first, first.startsWith(",,0,1,,<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration><zones>"
                + "<zone><identifier>1</identifier><zonename>" + name + "</zonename>"));
    }

    @Test
    public void reinstallWipesAndInstallsAgain() throws Exception {
        SettingsCommunications c = openCommunications(installed());
        ContentValues v = new ContentValues();
        v.put("name", "Renamed");
        // Renaming every zone marks the old data, so its absence later proves the wipe.
        app().getDb().update("Zone", v, null, null);
        click(c.findViewById(R.id.title_reinstall));
        typeInDialog("myvario");
        // The wipe happens as soon as the password is accepted, before the next dialog is
        // answered.
        assertEquals(0, zonesInDb());
        // The controller announces itself at WIFI_IP so the new installation can find it.
        controller.announce(WIFI_IP);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Beyond the clone, the controller must be bound to the app again.
        waitFor("the new installation and its clone", 120, () -> zonesInDb() == controller.zones().size()
                && shownDialog() == null && controller.isBound());
        // The new installation stores the controller's idA.
        assertEquals(String.valueOf(controller.idA()), general("instalationIdA"));
        assertNull(db("SELECT name FROM Zone WHERE name='Renamed'"));
    }

    // ------------------------------------------------------------------ once a wrong installer password

    @Test
    public void aWrongInstallerPasswordKeepsTheScreenClosed() {
        MainActivity main = installed();
        // With the flag set, opening Settings asks for the installer password first.
        setGeneral("requestPasswdInConfiguration", 1);
        click(main.findViewById(R.id.title_settings));
        typeInDialog("wrong");
        // The wrong password starts no activity and shows the wrong_pwd title; the same dialog
        // then takes the right password.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.wrong_pwd), dialogTitle());
        typeInDialog("myvario");
        Settings s = next(main, Settings.class);

        // Reinstall with a wrong password asks again and wipes nothing.
        click(s.findViewById(R.id.b_settings_comm));
        SettingsCommunications c = next(s, SettingsCommunications.class);
        click(c.findViewById(R.id.title_reinstall));
        typeInDialog("wrong");
        assertEquals(c.getString(R.string.wrong_pwd), dialogTitle());
        // The zone count still matches the controller, so nothing was wiped.
        assertEquals(controller.zones().size(), zonesInDb());
    }

    @Test
    public void aWrongInstallationLeavesOnlyCommunicationsOpen() {
        Settings s = openSettings(installed());
        // The flag is set after Settings is open, so it governs only the clicks that follow.
        app().setWrongInstallation(true);
        click(s.findViewById(R.id.b_settinsg_pwd));
        click(s.findViewById(R.id.b_settings_notif));
        // Neither the passwords nor the notifications button may start an activity.
        assertNull(shadowOf(s).getNextStartedActivity());
        click(s.findViewById(R.id.b_settings_comm));
        SettingsCommunications c = next(s, SettingsCommunications.class);
        // Resync then offers a new installation instead of cloning.
        long clones = controller.received().stream().filter("OPS2/"::equals).count();
        click(c.findViewById(R.id.b_settings_comm_resync));
        assertEquals(c.getString(R.string.initial_installation), dialogTitle());
        assertEquals(clones, controller.received().stream().filter("OPS2/"::equals).count());
    }

    // ------------------------------------------------------------------ helpers

    private Settings openSettings(MainActivity main) {
        click(main.findViewById(R.id.title_settings));
        return next(main, Settings.class);
    }

    private SettingsPasswords openPasswords(MainActivity main) {
        Settings s = openSettings(main);
        click(s.findViewById(R.id.b_settinsg_pwd));
        return next(s, SettingsPasswords.class);
    }

    private SettingsCommunications openCommunications(MainActivity main) {
        Settings s = openSettings(main);
        click(s.findViewById(R.id.b_settings_comm));
        return next(s, SettingsCommunications.class);
    }

    /** Starts, as the system would, the service that the app asked for last, checking its class. */
    private void runService(Class<? extends Service> cls) {
        // peekNextStartedService leaves the request queued; getNextStartedService then takes it,
        // so each call consumes one request.
        waitFor("the app to start " + cls.getSimpleName(), 10,
                () -> shadowOf((Application) context).peekNextStartedService() != null);
        Intent i = shadowOf((Application) context).getNextStartedService();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The service is created and started with flags 0 and startId 1.
        Robolectric.buildService(cls, i).create().startCommand(0, 1);
    }

    /** Whether a UDP socket of this machine holds the port (Linux /proc). */
    private static boolean udpPortInUse(int port) {
        // The kernel lists the local port as four upper-case hex digits after a colon, so 6654
        // becomes ":19FE ".
        String local = String.format(":%04X ", port);
        try {
            for (String table : new String[] {"/proc/net/udp", "/proc/net/udp6"}) {
                for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(table))) {
                    String[] cols = line.trim().split("\\s+");
                    // cols[1] is the local address column; the appended space makes endsWith match
                    // the whole port, and the header line never matches.
                    if (cols.length > 2 && (cols[1] + " ").endsWith(local)) return true;
                }
            }
        } catch (java.io.IOException e) {
            // Without these files, as off Linux, the test fails instead of answering false.
            throw new AssertionError(e);
        }
        return false;
    }
}
