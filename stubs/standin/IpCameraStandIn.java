/*
 * Stand-in for an IP camera (the older MJPEG/VGA kind driven by CGI over HTTP, plus the
 * /cgi-bin/CGIProxy.fcgi commands the app sends to port-88 HD cameras). It listens on a loopback
 * address, answers every request from the camera's state kept in memory and changes that state on
 * the set_* calls. Replies use the camera's "var name=value;" text; the MJPEG stream and the
 * snapshot are JPEG frames drawn with ImageIO.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class IpCameraStandIn {

    /** Frames sent on one /videostream.cgi connection before the camera ends it. */
    private static final int STREAM_FRAMES = 300;
    private static final int FRAME_INTERVAL_MS = 100;
    /** Time the camera is off the network while it reboots. */
    private static final int REBOOT_MS = 500;
    private static final String BOUNDARY = "ipcamera";
    private static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    /** An access point the camera can see. */
    private static class Network {
        final String ssid;
        final String bssid;
        final int security;

        Network(String ssid, String bssid, int security) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.security = security;
        }
    }

    private final String host;
    private final int factoryPort;
    private final String id;

    private HttpServer server;
    private ExecutorService executor;
    private boolean running;
    private int port;
    private long frameNo;

    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> ptzCommands = new ArrayList<Integer>();
    private final List<Network> visible = new ArrayList<Network>();
    private List<Network> scanned = new ArrayList<Network>();

    // State restored by restore_factory.cgi
    private String alias;
    private String[] users;
    private String[] pwds;
    private int[] pris;
    private Map<String, Long> alarm;
    private int resolution, brightness, contrast, mode, flip;
    private boolean irOn;
    private String ftpSvr, ftpUser, ftpPwd, ftpDir;
    private int ftpPort, ftpMode, ftpUploadInterval;
    private String mailSender, mailSvr, mailUser, mailPwd;
    private int mailPort, mailTls, mailInetIp;
    private String[] mailReceivers;
    private String netIp, netMask, netGateway, netDns;
    private int netPort;
    private Map<String, String> wifi;
    private boolean factoryReset;

    public IpCameraStandIn(String host, int port) {
        this.host = host;
        this.factoryPort = port;
        this.port = port;
        StringBuilder sb = new StringBuilder("0062");
        for (String part : host.split("\\.")) {
            sb.append(String.format("%02X", Integer.parseInt(part) & 0xff));
        }
        this.id = sb.toString();
        visible.add(new Network("CasaWifi", "00A0B0C0D001", 4));
        visible.add(new Network("Vecinos", "00A0B0C0D002", 0));
        factoryDefaults();
        factoryReset = false;
    }

    private synchronized void factoryDefaults() {
        alias = "";
        users = new String[8];
        pwds = new String[8];
        pris = new int[8];
        for (int i = 0; i < 8; i++) {
            users[i] = "";
            pwds[i] = "";
        }
        users[0] = "admin";
        pris[0] = 2;
        alarm = new LinkedHashMap<String, Long>();
        for (String k : new String[]{"motion_armed", "motion_sensitivity", "motion_compensation",
                "input_armed", "ioin_level", "iolinkage", "ioout_level", "mail", "upload_interval",
                "schedule_enable"}) {
            alarm.put(k, 0L);
        }
        alarm.put("motion_sensitivity", 5L);
        for (String d : DAYS) {
            for (int i = 0; i < 3; i++) {
                alarm.put("schedule_" + d + "_" + i, 0L);
            }
        }
        resolution = 32;
        brightness = 96;
        contrast = 4;
        mode = 1;
        flip = 0;
        irOn = false;
        ftpSvr = "";
        ftpUser = "";
        ftpPwd = "";
        ftpDir = "";
        ftpPort = 21;
        ftpMode = 0;
        ftpUploadInterval = 0;
        mailSender = "";
        mailSvr = "";
        mailUser = "";
        mailPwd = "";
        mailPort = 25;
        mailTls = 0;
        mailInetIp = 0;
        mailReceivers = new String[]{"", "", "", ""};
        netIp = host;
        netMask = "255.255.255.0";
        netGateway = "";
        netDns = "";
        netPort = factoryPort;
        wifi = new LinkedHashMap<String, String>();
        wifi.put("enable", "0");
        wifi.put("ssid", "");
        wifi.put("encrypt", "0");
        wifi.put("defkey", "0");
        wifi.put("key1", "");
        wifi.put("key2", "");
        wifi.put("key3", "");
        wifi.put("key4", "");
        for (int i = 1; i <= 4; i++) {
            wifi.put("key" + i + "_bits", "0");
        }
        wifi.put("authtype", "0");
        wifi.put("keyformat", "0");
        wifi.put("channel", "6");
        wifi.put("mode", "0");
        wifi.put("wpa_psk", "");
        factoryReset = true;
    }

    public synchronized void start() throws IOException {
        running = true;
        scanned = new ArrayList<Network>(visible);
        listen(port);
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void listen(int newPort) throws IOException {
        final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), newPort), 16);
        s.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "IpCameraStandIn-" + newPort);
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        // The server's dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(s::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = s;
        port = newPort;
    }

    /** Drops off the network and comes back on the port of the network settings. */
    private void reboot() {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(100); // let the reply to reboot.cgi go out
                synchronized (IpCameraStandIn.this) {
                    if (!running) {
                        return;
                    }
                    server.stop(0);
                    executor.shutdownNow();
                    server = null;
                }
                Thread.sleep(REBOOT_MS);
                synchronized (IpCameraStandIn.this) {
                    if (running) {
                        scanned = new ArrayList<Network>(visible);
                        listen(netPort);
                    }
                }
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        }, "IpCameraStandIn-reboot");
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ requests

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        received.add(rawQuery == null ? path : path + "?" + rawQuery);
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                reply(ex, 405, "text/plain", "method not allowed");
                return;
            }
            Map<String, String> q;
            try {
                q = parseQuery(rawQuery);
            } catch (IllegalArgumentException e) {
                reply(ex, 400, "text/plain", "bad query");
                return;
            }
            if (path.equals("/cgi-bin/CGIProxy.fcgi")) {
                if (!authorized(q.get("usr"), q.get("pwd"))) {
                    unauthorized(ex);
                    return;
                }
                cgiProxy(ex, q);
                return;
            }
            if (path.equals("/set_ftp.cgi") || path.equals("/set_mail.cgi")) {
                if (!authorized(q.get("cam_user"), q.get("cam_pwd")) || !basicAuthorized(ex)) {
                    unauthorized(ex);
                    return;
                }
            } else if (!authorized(q.get("user"), q.get("pwd"))) {
                unauthorized(ex);
                return;
            }
            switch (path) {
                case "/get_params.cgi":
                    reply(ex, 200, "text/plain", params());
                    break;
                case "/get_camera_params.cgi":
                    reply(ex, 200, "text/plain", cameraParams());
                    break;
                case "/get_status.cgi":
                    reply(ex, 200, "text/plain", status());
                    break;
                case "/snapshot.cgi":
                    reply(ex, 200, "image/jpeg", frame());
                    break;
                case "/videostream.cgi":
                    stream(ex);
                    break;
                case "/decoder_control.cgi":
                    decoderControl(ex, q);
                    break;
                case "/camera_control.cgi":
                    cameraControl(ex, q);
                    break;
                case "/set_alarm.cgi":
                    setAlarmParams(ex, q);
                    break;
                case "/set_alias.cgi":
                    synchronized (this) {
                        alias = q.containsKey("alias") ? q.get("alias") : alias;
                    }
                    ok(ex);
                    break;
                case "/set_users.cgi":
                    setUsers(ex, q);
                    break;
                case "/set_ftp.cgi":
                    setFtp(ex, q);
                    break;
                case "/set_mail.cgi":
                    setMail(ex, q);
                    break;
                case "/set_network.cgi":
                    setNetwork(ex, q);
                    break;
                case "/reboot.cgi":
                    ok(ex);
                    reboot();
                    break;
                case "/restore_factory.cgi":
                    factoryDefaults();
                    ok(ex);
                    reboot();
                    break;
                case "/wifi_scan.cgi":
                    synchronized (this) {
                        scanned = new ArrayList<Network>(visible);
                    }
                    ok(ex);
                    break;
                case "/get_wifi_scan_result.cgi":
                    reply(ex, 200, "text/plain", scanResult());
                    break;
                case "/set_wifi.cgi":
                    setWifi(ex, q);
                    break;
                default:
                    reply(ex, 404, "text/plain", "not found");
            }
        } catch (NumberFormatException e) {
            reply(ex, 400, "text/plain", "bad value");
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return q;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private synchronized boolean authorized(String user, String pwd) {
        if (user == null || user.isEmpty() || pwd == null) {
            return false;
        }
        for (int i = 0; i < 8; i++) {
            if (users[i].equals(user)) {
                return pwds[i].equals(pwd);
            }
        }
        return false;
    }

    private boolean basicAuthorized(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) {
            return false;
        }
        String cred;
        try {
            cred = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = cred.indexOf(':');
        return colon > 0 && authorized(cred.substring(0, colon), cred.substring(colon + 1));
    }

    private void unauthorized(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ipcamera\"");
        reply(ex, 401, "text/plain", "401 Unauthorized");
    }

    private void ok(HttpExchange ex) throws IOException {
        reply(ex, 200, "text/plain", "ok.");
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // ------------------------------------------------------------------ replies

    private static void jsVar(StringBuilder sb, String name, Object value) {
        sb.append("var ").append(name).append('=');
        if (value instanceof String) {
            sb.append('\'').append(((String) value).replace("\\", "\\\\").replace("'", "\\'")).append('\'');
        } else {
            sb.append(value);
        }
        sb.append(";\n");
    }

    /** get_params.cgi. The app reads the first "id", "alias", "sys_ver", "app_ver": keep them first. */
    private synchronized String params() {
        StringBuilder sb = new StringBuilder();
        jsVar(sb, "id", id);
        jsVar(sb, "sys_ver", sysVer());
        jsVar(sb, "app_ver", appVer());
        jsVar(sb, "alias", alias);
        jsVar(sb, "now", System.currentTimeMillis() / 1000);
        jsVar(sb, "ip", netIp);
        jsVar(sb, "mask", netMask);
        jsVar(sb, "gateway", netGateway);
        jsVar(sb, "dns", netDns);
        jsVar(sb, "port", netPort);
        for (int i = 0; i < 8; i++) {
            jsVar(sb, "user" + (i + 1) + "_name", users[i]);
            jsVar(sb, "user" + (i + 1) + "_pwd", pwds[i]);
            jsVar(sb, "user" + (i + 1) + "_pri", pris[i]);
        }
        for (Map.Entry<String, String> e : wifi.entrySet()) {
            String k = e.getKey();
            jsVar(sb, "wifi_" + k, wifiText(k) ? e.getValue() : (Object) Integer.valueOf(e.getValue()));
        }
        for (Map.Entry<String, Long> e : alarm.entrySet()) {
            jsVar(sb, "alarm_" + e.getKey(), e.getValue());
        }
        jsVar(sb, "ftp_svr", ftpSvr);
        jsVar(sb, "ftp_port", ftpPort);
        jsVar(sb, "ftp_user", ftpUser);
        jsVar(sb, "ftp_pwd", ftpPwd);
        jsVar(sb, "ftp_dir", ftpDir);
        jsVar(sb, "ftp_mode", ftpMode);
        jsVar(sb, "ftp_upload_interval", ftpUploadInterval);
        // the app reads mail_user, then mail_pwd, then mail_receiver1..4, in this order
        jsVar(sb, "mail_svr", mailSvr);
        jsVar(sb, "mail_port", mailPort);
        jsVar(sb, "mail_tls", mailTls);
        jsVar(sb, "mail_inet_ip", mailInetIp);
        jsVar(sb, "mail_sender", mailSender);
        jsVar(sb, "mail_user", mailUser);
        jsVar(sb, "mail_pwd", mailPwd);
        for (int i = 0; i < 4; i++) {
            jsVar(sb, "mail_receiver" + (i + 1), mailReceivers[i]);
        }
        return sb.toString();
    }

    private synchronized String cameraParams() {
        StringBuilder sb = new StringBuilder();
        jsVar(sb, "resolution", resolution);
        jsVar(sb, "brightness", brightness);
        jsVar(sb, "contrast", contrast);
        jsVar(sb, "mode", mode);
        jsVar(sb, "flip", flip);
        return sb.toString();
    }

    private synchronized String status() {
        StringBuilder sb = new StringBuilder();
        jsVar(sb, "id", id);
        jsVar(sb, "sys_ver", sysVer());
        jsVar(sb, "app_ver", appVer());
        jsVar(sb, "alias", alias);
        jsVar(sb, "now", System.currentTimeMillis() / 1000);
        jsVar(sb, "alarm_status", 0);
        jsVar(sb, "wifi_status", wifi.get("enable").equals("1") ? 1 : 0);
        return sb.toString();
    }

    private synchronized String scanResult() {
        StringBuilder sb = new StringBuilder();
        sb.append("var ap_bssid=new Array();\nvar ap_ssid=new Array();\n");
        sb.append("var ap_mode=new Array();\nvar ap_security=new Array();\n");
        for (int i = 0; i < scanned.size(); i++) {
            Network n = scanned.get(i);
            sb.append("ap_bssid[").append(i).append("]='").append(n.bssid).append("';\n");
            sb.append("ap_ssid[").append(i).append("]='").append(n.ssid).append("';\n");
            sb.append("ap_mode[").append(i).append("]=0;\n");
            sb.append("ap_security[").append(i).append("]=").append(n.security).append(";\n");
        }
        jsVar(sb, "ap_number", scanned.size());
        return sb.toString();
    }

    private static String sysVer() {
        return "11.37.2.49";
    }

    private static String appVer() {
        return "2.0.10.3";
    }

    // ------------------------------------------------------------------ settings

    private void decoderControl(HttpExchange ex, Map<String, String> q) throws IOException {
        int command = Integer.parseInt(q.get("command"));
        synchronized (this) {
            ptzCommands.add(command);
            if (command == 94) {
                irOn = false;
            } else if (command == 95) {
                irOn = true;
            }
        }
        ok(ex);
    }

    private void cameraControl(HttpExchange ex, Map<String, String> q) throws IOException {
        int param = Integer.parseInt(q.get("param"));
        int value = Integer.parseInt(q.get("value"));
        synchronized (this) {
            switch (param) {
                case 0:
                    resolution = value;
                    break;
                case 1:
                    brightness = value;
                    break;
                case 2:
                    contrast = value;
                    break;
                case 3:
                    mode = value;
                    break;
                case 5:
                    flip = value & 3;
                    break;
                default:
                    reply(ex, 400, "text/plain", "bad param");
                    return;
            }
        }
        ok(ex);
    }

    private void setAlarmParams(HttpExchange ex, Map<String, String> q) throws IOException {
        synchronized (this) {
            Map<String, Long> values = new LinkedHashMap<String, Long>();
            for (Map.Entry<String, String> e : q.entrySet()) {
                if (alarm.containsKey(e.getKey())) {
                    values.put(e.getKey(), Long.parseLong(e.getValue()));
                }
            }
            alarm.putAll(values);
        }
        ok(ex);
    }

    private void setUsers(HttpExchange ex, Map<String, String> q) throws IOException {
        synchronized (this) {
            for (int i = 0; i < 8; i++) {
                String n = String.valueOf(i + 1);
                if (q.containsKey("user" + n)) {
                    users[i] = q.get("user" + n);
                    pwds[i] = q.containsKey("pwd" + n) ? q.get("pwd" + n) : "";
                    pris[i] = q.containsKey("pri" + n) ? Integer.parseInt(q.get("pri" + n)) : 0;
                }
            }
        }
        ok(ex);
    }

    private void setFtp(HttpExchange ex, Map<String, String> q) throws IOException {
        synchronized (this) {
            ftpSvr = q.getOrDefault("svr", ftpSvr);
            ftpUser = q.getOrDefault("user", ftpUser);
            ftpPwd = q.getOrDefault("pwd", ftpPwd);
            ftpDir = q.getOrDefault("dir", ftpDir);
            ftpPort = q.containsKey("port") ? Integer.parseInt(q.get("port")) : ftpPort;
            ftpMode = q.containsKey("mode") ? Integer.parseInt(q.get("mode")) : ftpMode;
            ftpUploadInterval = q.containsKey("upload_interval")
                    ? Integer.parseInt(q.get("upload_interval")) : ftpUploadInterval;
        }
        ok(ex);
    }

    private void setMail(HttpExchange ex, Map<String, String> q) throws IOException {
        synchronized (this) {
            mailSender = q.getOrDefault("sender", mailSender);
            for (int i = 0; i < 4; i++) {
                mailReceivers[i] = q.getOrDefault("receiver" + (i + 1), mailReceivers[i]);
            }
            mailSvr = q.getOrDefault("svr", mailSvr);
            mailUser = q.getOrDefault("user", mailUser);
            mailPwd = q.getOrDefault("pwd", mailPwd);
            mailPort = q.containsKey("port") ? Integer.parseInt(q.get("port")) : mailPort;
            mailTls = q.containsKey("tls") ? Integer.parseInt(q.get("tls")) : mailTls;
            mailInetIp = q.containsKey("mail_inet_ip") ? Integer.parseInt(q.get("mail_inet_ip")) : mailInetIp;
        }
        ok(ex);
    }

    /** Takes effect at the next reboot. */
    private void setNetwork(HttpExchange ex, Map<String, String> q) throws IOException {
        int newPort = q.containsKey("port") ? Integer.parseInt(q.get("port")) : netPort;
        if (newPort < 1 || newPort > 65535) {
            reply(ex, 400, "text/plain", "bad port");
            return;
        }
        synchronized (this) {
            // Only the port of these settings takes effect at reboot, because listen() always
            // binds to the constructor's host; a new ip stored here appears in get_params.cgi, but
            // the stub stays on its old address, whereas a real camera that applies new network
            // settings becomes reachable at the new address.
            netIp = q.getOrDefault("ip", netIp);
            netMask = q.getOrDefault("mask", netMask);
            netGateway = q.getOrDefault("gateway", netGateway);
            netDns = q.getOrDefault("dns", netDns);
            netPort = newPort;
        }
        ok(ex);
    }

    private static boolean wifiText(String key) {
        return key.equals("ssid") || key.matches("key[1-4]") || key.equals("wpa_psk");
    }

    private void setWifi(HttpExchange ex, Map<String, String> q) throws IOException {
        synchronized (this) {
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> e : q.entrySet()) {
                String k = e.getKey();
                if (wifi.containsKey(k)) {
                    if (!wifiText(k)) {
                        Integer.parseInt(e.getValue());
                    }
                    values.put(k, e.getValue());
                }
            }
            wifi.putAll(values);
        }
        ok(ex);
    }

    /** The few commands of /cgi-bin/CGIProxy.fcgi that the app sends to HD cameras. */
    private void cgiProxy(HttpExchange ex, Map<String, String> q) throws IOException {
        String cmd = q.getOrDefault("cmd", "");
        StringBuilder extra = new StringBuilder();
        int result = 0;
        boolean reboot = false;
        synchronized (this) {
            switch (cmd) {
                case "restoreToFactorySetting":
                    factoryDefaults();
                    reboot = true;
                    break;
                case "rebootSystem":
                    reboot = true;
                    break;
                case "setDevName":
                    alias = q.getOrDefault("devName", alias);
                    break;
                case "changePassword":
                    int i = java.util.Arrays.asList(users).indexOf(q.getOrDefault("usrName", ""));
                    if (i < 0 || !pwds[i].equals(q.get("oldPwd")) || !q.containsKey("newPwd")) {
                        result = -1;
                    } else {
                        pwds[i] = q.get("newPwd");
                    }
                    break;
                case "getDevState":
                    extra.append("<motionDetectAlarm>").append(alarm.get("motion_armed") == 1 ? 1 : 0)
                            .append("</motionDetectAlarm><infraLedState>").append(irOn ? 1 : 0)
                            .append("</infraLedState>");
                    break;
                case "refreshWifiList":
                    scanned = new ArrayList<Network>(visible);
                    break;
                case "getWifiList":
                    int start = Integer.parseInt(q.getOrDefault("startNo", "0"));
                    int count = 0;
                    for (int n = start; n < scanned.size() && count < 10; n++, count++) {
                        Network w = scanned.get(n);
                        extra.append("<ap").append(count).append('>').append(w.ssid).append('+')
                                .append(w.bssid).append("+100+").append(w.security == 0 ? 0 : 1).append('+')
                                .append(w.security).append("</ap").append(count).append('>');
                    }
                    extra.insert(0, "<totalCnt>" + scanned.size() + "</totalCnt><curCnt>" + count + "</curCnt>");
                    break;
                case "setWifiSetting":
                    wifi.put("enable", q.getOrDefault("isEnable", "1"));
                    wifi.put("ssid", q.getOrDefault("ssid", ""));
                    wifi.put("encrypt", String.valueOf(Integer.parseInt(q.getOrDefault("encryptType", "0"))));
                    wifi.put("wpa_psk", q.getOrDefault("psk", ""));
                    break;
                case "setP2PPort":
                case "setP2PEnable":
                    break;
                default:
                    result = -1;
            }
        }
        reply(ex, 200, "text/xml", "<CGI_Result><result>" + result + "</result>" + extra + "</CGI_Result>");
        if (reboot) {
            reboot();
        }
    }

    // ------------------------------------------------------------------ video

    /** One JPEG frame: a solid background with a block that moves a step each frame. */
    private byte[] frame() throws IOException {
        int w, h, f;
        long n;
        synchronized (this) {
            w = resolution == 8 ? 320 : 640;
            h = resolution == 8 ? 240 : 480;
            f = flip;
            n = frameNo++;
        }
        // Only resolution and flip shape the frame; brightness, contrast and mode are stored and
        // reported by get_camera_params.cgi but never change the drawn image, whereas on a real
        // camera these settings change the picture.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 90, 140));
        g.fillRect(0, 0, w, h);
        int bw = w / 8, bh = h / 8;
        int x = (int) (n * 8 % (w - bw));
        int y = (int) (n * 6 % (h - bh));
        if ((f & 1) != 0) {
            y = h - bh - y;
        }
        if ((f & 2) != 0) {
            x = w - bw - x;
        }
        g.setColor(Color.ORANGE);
        g.fillRect(x, y, bw, bh);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private void stream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        try {
            for (int i = 0; i < STREAM_FRAMES; i++) {
                byte[] jpeg = frame();
                String head = "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: "
                        + jpeg.length + "\r\n\r\n";
                os.write(head.getBytes(StandardCharsets.US_ASCII));
                os.write(jpeg);
                os.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                os.flush();
                Thread.sleep(FRAME_INTERVAL_MS);
            }
            os.close();
        } catch (IOException | InterruptedException e) {
            // the client closed the stream, or the camera stopped
        }
    }

    // ------------------------------------------------------------------ for tests

    /** The port the camera listens on now (changes after set_network.cgi + reboot.cgi). */
    public synchronized int getPort() {
        return port;
    }

    /** Request paths with their raw query strings, in arrival order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    public synchronized void setPassword(String pwd) {
        pwds[java.util.Arrays.asList(users).indexOf("admin")] = pwd;
    }

    public synchronized String getPassword() {
        int i = java.util.Arrays.asList(users).indexOf("admin");
        return i < 0 ? null : pwds[i];
    }

    public synchronized void setAlias(String alias) {
        this.alias = alias;
    }

    public synchronized String getAlias() {
        return alias;
    }

    public synchronized int getScheduleEnable() {
        return alarm.get("schedule_enable").intValue();
    }

    /** The 21 schedule words in the camera's order sun_0, sun_1, sun_2, mon_0 ... sat_2. */
    public synchronized long[] getSchedule() {
        long[] s = new long[21];
        for (int d = 0; d < 7; d++) {
            for (int i = 0; i < 3; i++) {
                s[d * 3 + i] = alarm.get("schedule_" + DAYS[d] + "_" + i);
            }
        }
        return s;
    }

    /** camera_control param 3 (indoor/outdoor). */
    public synchronized int getMode() {
        return mode;
    }

    /** decoder_control.cgi commands, in arrival order. */
    public synchronized List<Integer> getPtzCommands() {
        return new ArrayList<Integer>(ptzCommands);
    }

    public synchronized String getMailSender() {
        return mailSender;
    }

    public synchronized List<String> getMailReceivers() {
        return new ArrayList<String>(java.util.Arrays.asList(mailReceivers));
    }

    /** The Wi-Fi the camera was set to (set_wifi.cgi). */
    public synchronized String getWifiSsid() {
        return wifi.get("ssid");
    }

    public synchronized String getWifiKey() {
        return wifi.get("wpa_psk");
    }

    /** True once the camera has been restored to factory settings. */
    public synchronized boolean isFactoryReset() {
        return factoryReset;
    }
}
