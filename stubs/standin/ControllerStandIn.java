// Stand-in for the home controller (the unit the app talks to over UDP, port 6653): it holds one
// installation in memory, read from stubs/standin/installation.txt, answers every command of the
// app's protocol from that state and changes the state on writes and orders. Loopback only.
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wire: one request datagram = one command (one trailing '/' stripped); one reply datagram to the
 * request's source = reply text + one terminator byte (the app drops the last byte).
 * <p>
 * Registers (OPMR/OPMW/OPW and the OPS lists read the same array): zone slot s = 8+i holds the
 * zone id, s+120/s+240/s+360 its climate/light/blind module counts, s+600+120j (j 1..10) the state
 * of sensor 211-214, 225-230; load slot 488+i holds the load-zone id, +120 its module count;
 * scenes take 96 registers each from 1929 (OPS18..37 in order); 3849-3882 network block (OPS38:
 * own IP, gateway, mask, ..., alarm server at 3877); 4385-4389 camera alerts and FTP port;
 * 4412-4428 P&P block (OPS43, 4416 = flag, 4417-4420 = first server).
 */
public class ControllerStandIn {
    public static final String DEFAULT_HOST = "127.0.0.246";
    public static final int DEFAULT_PORT = 6653;
    public static final String DEFAULT_DATA = "stubs/standin/installation.txt";
    /** The one byte ending each reply. */
    private static final byte TERMINATOR = 0;

    private static final int REGISTERS = 8192;
    private static final int ZONE_SLOT = 8;
    private static final int LOAD_SLOT = 488;
    private static final int SLOTS = 120;
    private static final int SCENE_BASE = 1929;
    private static final int NET_BASE = 3849;
    private static final int NET_END = 3882;
    private static final int ALARM_IP = 3877;
    private static final int FTP_PORT = 4388;
    private static final int PP_BASE = 4412;
    private static final int PP_FLAG = 4416;
    private static final int PP_END = 4428;
    /** Sensor types in register order (j = index + 1). */
    private static final int[] SENSOR_TYPES = {211, 212, 213, 214, 225, 226, 227, 228, 229, 230};
    /** Module types in the order of the four 8-triple groups of a scene. */
    private static final int[] SCENE_GROUPS = {199, 200, 201, 202};

    private final String host;
    private final int port;
    private final String dataFile;

    // ---- installation state ----
    private final int[] reg = new int[REGISTERS];
    private int idA, idB, idU, sync;
    private final int[] progSync = new int[4]; // 199, 201, 202, 200 as in OPS1 fields 3..6
    private String firmware = "";
    private String pin = "";
    private long timeOffset; // seconds
    private LocalDateTime timeSet;
    private int heatingUnits = 39;
    private int powerOn, power;
    private int vaneInstalled, wind, sun, windLevel, sunLevel;
    private String vaneId = "0-0-0";
    private int assocAlerts = 1;
    private final Map<Integer, Integer> psType = new HashMap<>();
    private final Map<Integer, Integer> roomTemp = new HashMap<>();
    /** Level of a module group, key zone*1000+type: set point (199), 1/0 (200), percent (201/202). */
    private final Map<Integer, Integer> level = new HashMap<>();
    /** Sun-mode program byte of a blind zone (R#202 ?N field 4, V#7). */
    private final Map<Integer, Integer> sunMode = new HashMap<>();
    /** Programs, key zone*1000+type: [day][block*5 + k], plus [7][0] = active flag. */
    private final Map<Integer, int[][]> programs = new HashMap<>();
    private final int[] globalProgs = new int[96];
    private final Map<Integer, int[]> eos = new HashMap<>();
    /** Cameras on the LAN: {last octet, port, zone}. */
    private final List<int[]> cameras = new ArrayList<>();
    /** Associations: id -> {type, zone, modules, alerts}, plus the stored alert frame. */
    private final Map<Integer, int[]> assoc = new HashMap<>();
    private final Map<Integer, String> assocAlertsSet = new HashMap<>();
    private final Set<Integer> failing = new HashSet<>();
    private final List<Integer> sceneActivations = new ArrayList<>();
    private String lastRf;
    /** App-to-app rendezvous: who waits ("S" sender / "R" receiver) and from which IP. */
    private String waitingRole, waitingIp;

    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private volatile DatagramSocket socket;
    private volatile boolean running;
    private Thread thread;

    public ControllerStandIn() throws IOException {
        this(DEFAULT_HOST, DEFAULT_PORT, DEFAULT_DATA);
    }

    public ControllerStandIn(String host, int port, String dataFile) throws IOException {
        if (!InetAddress.getByName(host).isLoopbackAddress())
            throw new IllegalArgumentException("loopback only: " + host);
        this.host = host;
        this.port = port;
        this.dataFile = dataFile;
        load();
    }

    // ------------------------------------------------------------------ life cycle

    /** Binds host:port and answers on a daemon thread. */
    public synchronized void start() throws IOException {
        running = true;
        bind(new DatagramSocket(new InetSocketAddress(host, port)));
    }

    public synchronized void stop() {
        running = false;
        DatagramSocket s = socket;
        socket = null;
        if (s != null) s.close();
    }

    public boolean isBound() {
        return socket != null;
    }

    private void bind(DatagramSocket s) {
        socket = s;
        thread = new Thread(() -> serve(s), "ControllerStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(DatagramSocket s) {
        byte[] buf = new byte[2048];
        while (running && !s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (IOException e) {
                break;
            }
            String cmd = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            received.add(cmd);
            String reply = handle(cmd, p.getAddress().getHostAddress());
            byte[] text = reply.getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[text.length + 1];
            System.arraycopy(text, 0, out, 0, text.length);
            out[text.length] = TERMINATOR;
            try {
                s.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (s.isClosed()) break;
            }
        }
    }

    /**
     * First installation: lets go of the port, announces itself ("OPNT,idA,idB,idU" from this
     * controller's address) to toHost:6653 about once a second while the app listens there, then
     * takes its port back once the app's socket is closed. Runs on a daemon thread.
     */
    public void announce(String toHost) throws IOException {
        InetAddress to = InetAddress.getByName(toHost);
        if (!to.isLoopbackAddress()) throw new IllegalArgumentException("loopback only: " + toHost);
        synchronized (this) {
            running = true;
            DatagramSocket s = socket;
            socket = null;
            if (s != null) s.close();
        }
        Thread t = new Thread(() -> announceLoop(to), "ControllerStandIn-announce");
        t.setDaemon(true);
        t.start();
    }

    private void announceLoop(InetAddress to) {
        String text;
        synchronized (this) {
            text = "OPNT," + idA + "," + idB + "," + idU;
        }
        byte[] msg = (text + (char) TERMINATOR).getBytes(StandardCharsets.UTF_8);
        boolean sawListener = false;
        int sent = 0;
        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(host, 0))) {
            // Sends while the app listens (or, where that can't be seen, for a few seconds).
            for (int i = 0; running && i < 120; i++) {
                Boolean listening = portHeldByOther();
                if (listening == null) {
                    if (sent >= 5) break;
                } else if (listening) {
                    sawListener = true;
                    if (sent >= 5) break;
                } else if (sawListener) {
                    break;
                }
                if (listening == null || listening || sent == 0) {
                    out.send(new DatagramPacket(msg, msg.length, to, port));
                    sent++;
                }
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // fall through to take the port back
        }
        for (int i = 0; running && i < 1200; i++) {
            try {
                DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, port));
                synchronized (this) {
                    if (!running) {
                        s.close();
                        return;
                    }
                    bind(s);
                }
                return;
            } catch (BindException e) {
                // the app still holds the port
            } catch (SocketException e) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Whether a UDP socket holds our port (Linux /proc); null when that can't be read. */
    private Boolean portHeldByOther() {
        String hex = String.format(":%04X ", port);
        try {
            for (String f : new String[] {"/proc/net/udp", "/proc/net/udp6"}) {
                if (!Files.exists(Paths.get(f))) continue;
                for (String line : Files.readAllLines(Paths.get(f))) {
                    String[] cols = line.trim().split("\\s+");
                    if (cols.length > 2 && (cols[1] + " ").endsWith(hex)) return true;
                }
            }
            return false;
        } catch (IOException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ state for tests

    /** Commands as the app sent them (whole datagrams). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public synchronized List<Integer> zones() {
        return slotIds(ZONE_SLOT);
    }

    public synchronized List<Integer> loadZones() {
        return slotIds(LOAD_SLOT);
    }

    public synchronized int register(int n) {
        return reg[n];
    }

    public synchronized String pin() {
        return pin;
    }

    public synchronized int syncId() {
        return sync;
    }

    public synchronized int idA() {
        return idA;
    }

    public synchronized int idB() {
        return idB;
    }

    public synchronized int idU() {
        return idU;
    }

    /** Module count of a zone for type 199, 201, 202 or 200 (load zone); -1 for no such zone. */
    public synchronized int moduleCount(int zone, int type) {
        int r = countRegister(zone, type);
        return r < 0 ? -1 : reg[r];
    }

    /** Sensor state of a zone (0 none, 1 inactive, 2 active); -1 for no such zone. */
    public synchronized int sensorState(int zone, int type) {
        int r = sensorRegister(zone, type);
        return r < 0 ? -1 : reg[r];
    }

    /** Level of a module group: percent (201/202), 1/0 (200), set point (199). */
    public synchronized int level(int zone, int type) {
        return level.getOrDefault(zone * 1000 + type, 0);
    }

    public synchronized void setRoomTemperature(int zone, int value) {
        roomTemp.put(zone, value);
    }

    /** General scene ids activated with OPE, in order. */
    public synchronized List<Integer> sceneActivations() {
        return new ArrayList<>(sceneActivations);
    }

    /** The time last set with OPH (controller's clock at that moment), or null. */
    public synchronized LocalDateTime timeSet() {
        return timeSet;
    }

    /** The controller's clock now. */
    public synchronized LocalDateTime now() {
        return LocalDateTime.now().plusSeconds(timeOffset);
    }

    /** Puts the controller's clock this many seconds off this machine's clock. */
    public synchronized void setTimeOffset(long seconds) {
        timeOffset = seconds;
    }

    /** Zone of an installed camera (last octet), 0 = not installed, -1 = unknown camera. */
    public synchronized int cameraZone(int octet) {
        int[] c = camera(octet);
        return c == null ? -1 : c[2];
    }

    /** Program active flag of a zone/type (1 active). */
    public synchronized int programActive(int zone, int type) {
        return program(zone, type)[7][0];
    }

    /** From now on the module group of zone/type answers ER (its module 1 fails). */
    public synchronized void failModule(int zone, int type) {
        failing.add(zone * 1000 + type);
    }

    // ------------------------------------------------------------------ data file

    private void load() throws IOException {
        Map<Integer, Integer> zoneSlot = new HashMap<>();
        int zones = 0, loads = 0;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                String key = line.substring(0, eq).trim();
                String val = line.substring(eq + 1).trim();
                String[] f = val.split(",");
                switch (key) {
                    case "idA": idA = Integer.parseInt(val); break;
                    case "idB": idB = Integer.parseInt(val); break;
                    case "idU": idU = Integer.parseInt(val); break;
                    case "sync": sync = Integer.parseInt(val); break;
                    case "progSync":
                        for (int i = 0; i < 4; i++) progSync[i] = Integer.parseInt(f[i]);
                        break;
                    case "firmware": firmware = val; break;
                    case "pin": pin = val; break;
                    case "timeOffset": timeOffset = Long.parseLong(val); break;
                    case "heatingUnits": heatingUnits = Integer.parseInt(val); break;
                    case "gateway": putIp(NET_BASE + 4, val); break;
                    case "mask": putIp(NET_BASE + 8, val); break;
                    case "alarmServer": putIp(ALARM_IP, val); break;
                    case "pp":
                        reg[PP_FLAG] = Integer.parseInt(f[0]);
                        putIp(PP_FLAG + 1, f[1]);
                        reg[PP_FLAG + 5] = Integer.parseInt(f[2]);
                        reg[PP_FLAG + 6] = Integer.parseInt(f[3]);
                        putIp(PP_FLAG + 7, f[4]);
                        reg[PP_FLAG + 11] = Integer.parseInt(f[5]);
                        reg[PP_FLAG + 12] = Integer.parseInt(f[6]);
                        break;
                    case "ftpPort":
                        reg[FTP_PORT] = Integer.parseInt(val.substring(0, val.length() / 2));
                        reg[FTP_PORT + 1] = Integer.parseInt(val.substring(val.length() / 2));
                        break;
                    case "power":
                        powerOn = Integer.parseInt(f[0]);
                        power = Integer.parseInt(f[1]);
                        break;
                    case "vane":
                        vaneInstalled = Integer.parseInt(f[0]);
                        vaneId = f[1];
                        wind = Integer.parseInt(f[2]);
                        sun = Integer.parseInt(f[3]);
                        windLevel = Integer.parseInt(f[4]);
                        sunLevel = Integer.parseInt(f[5]);
                        break;
                    case "assocAlerts": assocAlerts = Integer.parseInt(val); break;
                    case "zone": {
                        int s = ZONE_SLOT + (++zones);
                        int id = Integer.parseInt(f[0]);
                        reg[s] = id;
                        reg[s + 120] = Integer.parseInt(f[1]);
                        reg[s + 240] = Integer.parseInt(f[2]);
                        reg[s + 360] = Integer.parseInt(f[3]);
                        psType.put(id, Integer.parseInt(f[4]));
                        roomTemp.put(id, Integer.parseInt(f[5]));
                        zoneSlot.put(id, s);
                        break;
                    }
                    case "load": {
                        int s = LOAD_SLOT + (++loads);
                        reg[s] = Integer.parseInt(f[0]);
                        reg[s + 120] = Integer.parseInt(f[1]);
                        break;
                    }
                    case "level":
                        level.put(Integer.parseInt(f[0]) * 1000 + Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                        break;
                    case "sensor": {
                        int r = sensorRegister(Integer.parseInt(f[1]), Integer.parseInt(f[0]));
                        if (r < 0) throw new IOException("sensor of an unknown zone: " + line);
                        reg[r] = Integer.parseInt(f[2]);
                        break;
                    }
                    case "scene": {
                        int base = sceneBase(Integer.parseInt(f[0]));
                        if (base < 0) throw new IOException("unknown scene: " + line);
                        int[] used = new int[4];
                        for (int i = 1; i < f.length; i++) {
                            String[] it = f[i].split(":");
                            int g = group(Integer.parseInt(it[0]));
                            int r = base + 24 * g + 3 * used[g]++;
                            reg[r] = Integer.parseInt(it[1]);
                            reg[r + 1] = Integer.parseInt(it[2]);
                            reg[r + 2] = Integer.parseInt(it[3]);
                        }
                        break;
                    }
                    case "program": {
                        int[][] p = program(Integer.parseInt(f[1]), Integer.parseInt(f[0]));
                        p[7][0] = Integer.parseInt(f[2]);
                        setProgramDays(p, Integer.parseInt(f[3]), f, 4);
                        break;
                    }
                    case "global": {
                        int slot = Integer.parseInt(f[0]);
                        for (int k = 0; k < 3; k++) globalProgs[3 * slot + k] = Integer.parseInt(f[1 + k]);
                        break;
                    }
                    case "eos":
                        eos.put(Integer.parseInt(f[0]), new int[] {Integer.parseInt(f[1]),
                                Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])});
                        break;
                    case "reg": reg[Integer.parseInt(f[0])] = Integer.parseInt(f[1]); break;
                    case "camera":
                        cameras.add(new int[] {Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2])});
                        break;
                    default:
                        throw new IOException("unknown key in " + dataFile + ": " + line);
                }
            }
        }
        putIp(NET_BASE, InetAddress.getByName(host).getHostAddress());
    }

    private void putIp(int r, String ip) {
        String[] o = ip.split("\\.");
        for (int i = 0; i < 4; i++) reg[r + i] = Integer.parseInt(o[i]);
    }

    // ------------------------------------------------------------------ helpers

    private List<Integer> slotIds(int first) {
        List<Integer> ids = new ArrayList<>();
        for (int s = first + 1; s <= first + SLOTS && reg[s] != 0; s++) ids.add(reg[s]);
        return ids;
    }

    private int slotOf(int first, int id) {
        for (int s = first + 1; s <= first + SLOTS && reg[s] != 0; s++)
            if (reg[s] == id) return s;
        return -1;
    }

    private int countRegister(int zone, int type) {
        if (type == 200) {
            int s = slotOf(LOAD_SLOT, zone);
            return s < 0 ? -1 : s + 120;
        }
        int g = type == 199 ? 1 : type == 201 ? 2 : type == 202 ? 3 : -1;
        int s = slotOf(ZONE_SLOT, zone);
        return g < 0 || s < 0 ? -1 : s + 120 * g;
    }

    private int sensorRegister(int zone, int type) {
        int s = slotOf(ZONE_SLOT, zone);
        for (int j = 0; j < SENSOR_TYPES.length; j++)
            if (SENSOR_TYPES[j] == type) return s < 0 ? -1 : s + 600 + 120 * (j + 1);
        return -1;
    }

    /** First register of scene id: 1..10 general, 211-214/225-230 sensor scenes. */
    private static int sceneBase(int id) {
        if (id >= 1 && id <= 10) return SCENE_BASE + 96 * (10 + id - 1);
        for (int j = 0; j < SENSOR_TYPES.length; j++)
            if (SENSOR_TYPES[j] == id) return SCENE_BASE + 96 * j;
        return -1;
    }

    private static int group(int type) {
        for (int g = 0; g < 4; g++) if (SCENE_GROUPS[g] == type) return g;
        throw new IllegalArgumentException("scene item type " + type);
    }

    private int[][] program(int zone, int type) {
        int[][] p = programs.get(zone * 1000 + type);
        if (p == null) {
            p = new int[8][30];
            for (int d = 0; d < 7; d++)
                for (int b = 0; b < 6; b++)
                    System.arraycopy(new int[] {type == 199 ? 5 : 253, 24, 60, 24, 60}, 0, p[d], 5 * b, 5);
            programs.put(zone * 1000 + type, p);
        }
        return p;
    }

    /** Stores blocks f[from..] (groups of five, up to 6) on every day of the mask. */
    private static void setProgramDays(int[][] p, int days, String[] f, int from) {
        for (int d = 0; d < 7; d++) {
            if ((days & (1 << d)) == 0) continue;
            for (int k = 0; k < 30 && from + k < f.length; k++) p[d][k] = Integer.parseInt(f[from + k]);
        }
    }

    private void bumpProg(int type) {
        int i = type == 199 ? 0 : type == 201 ? 1 : type == 202 ? 2 : 3;
        progSync[i] = progSync[i] % 255 + 1;
    }

    private int[] camera(int octet) {
        for (int[] c : cameras) if (c[0] == octet) return c;
        return null;
    }

    /** Whether a register write moves the configuration sync id (as the app counts it). */
    private static boolean counted(int r) {
        return (r > ZONE_SLOT && r <= LOAD_SLOT + 240) || (r >= SCENE_BASE && r < NET_BASE)
                || (r >= 4385 && r <= 4387) || (r >= PP_FLAG && r <= PP_END);
    }

    private static int codeToPercent(int code) {
        if (code == 1 || code == 15) return 100;
        if (code == 2 || code == 5) return 0;
        if (code >= 6 && code <= 14) return (code - 5) * 10;
        return -1;
    }

    private static int[] ints(String s) {
        if (s.isEmpty()) return new int[0];
        String[] f = s.split(",");
        int[] v = new int[f.length];
        for (int i = 0; i < f.length; i++) v[i] = Integer.parseInt(f[i].trim());
        return v;
    }

    private static String join(String head, List<Integer> values) {
        StringBuilder b = new StringBuilder(head);
        for (int v : values) b.append(',').append(v);
        return b.toString();
    }

    private String regs(String head, int from, int to) {
        StringBuilder b = new StringBuilder(head);
        for (int r = from; r <= to; r++) b.append(',').append(reg[r]);
        return b.toString();
    }

    // ------------------------------------------------------------------ commands

    /** Reply text (without the terminator) to one command from address peer. */
    synchronized String handle(String datagram, String peer) {
        String c = datagram.endsWith("/") ? datagram.substring(0, datagram.length() - 1) : datagram;
        try {
            if (c.startsWith("D#") || c.startsWith("R#")) return module(c);
            if (c.startsWith("OPS") && c.length() > 3 && Character.isDigit(c.charAt(3)))
                return ops(Integer.parseInt(c.substring(3)));
            if (c.startsWith("OPH")) return time(c.substring(3));
            if (c.equals("OPF")) return "OPOK," + firmware + "," + idA + "/" + idB + "," + idU;
            if (c.equals("OPIP")) return InetAddress.getByName(host).getHostAddress();
            if (c.equals("OPNZ") || c.equals("OPNE")) return "OPOK";
            if (c.startsWith("OPMR")) {
                int r = Integer.parseInt(c.substring(4));
                return "OPOK," + reg[r];
            }
            if (c.startsWith("OPMW")) {
                int[] v = ints(c.substring(4));
                if (v.length != 2) return "OPER";
                reg[v[0]] = v[1];
                if (counted(v[0])) sync++;
                return "OPOK";
            }
            if (c.startsWith("OPW")) {
                int[] v = ints(c.substring(3));
                if (v.length < 2 || v[1] <= v[0] || v[1] > REGISTERS) return "OPER";
                for (int r = v[0]; r < v[1]; r++) reg[r] = 2 + r - v[0] < v.length ? v[2 + r - v[0]] : 0;
                if (counted(v[0])) sync++;
                return "OPOK";
            }
            if (c.startsWith("OPZI")) return install(ints(c.substring(4)));
            if (c.startsWith("OPZD")) {
                int[] v = ints(c.substring(4));
                int[] cam = v[0] == 232 ? camera(v[2]) : null;
                if (cam == null || cam[2] != v[1]) return "OPER";
                cam[2] = 0;
                sync++;
                return "OPOK";
            }
            if (c.startsWith("OPZA")) return associate(c.substring(4));
            if (c.startsWith("OPE")) return scene(Integer.parseInt(c.substring(3)));
            if (c.startsWith("OPKT")) return c.substring(4).replace(",", "").equals(pin) ? "OPOK" : "OPER";
            if (c.startsWith("OPKW")) {
                String d = c.substring(4).replace(",", "");
                if (d.length() != 8 || !d.substring(0, 4).equals(pin)) return "OPER";
                pin = d.substring(4);
                sync++;
                return "OPOK";
            }
            if (c.equals("OPJ")) {
                StringBuilder b = new StringBuilder("OPOK");
                for (int[] cam : cameras) b.append(',').append(cam[0]).append(',').append(cam[1]);
                return b.toString();
            }
            if (c.equals("OPBS") || c.equals("OPBR")) return rendezvous(c.equals("OPBS") ? "S" : "R", peer);
            if (c.equals("OPBI")) {
                if (peer.equals(waitingIp)) waitingRole = waitingIp = null;
                return "OPOK";
            }
            if (c.startsWith("OPGS")) {
                int[] v = ints(c.substring(4));
                if (v.length != 4 || v[0] < 0 || v[0] >= 32) return "OPER";
                System.arraycopy(v, 1, globalProgs, 3 * v[0], 3);
                bumpProg(202);
                return "OPOK";
            }
            if (c.startsWith("OPGM")) {
                int[] v = ints(c.substring(4));
                if (v.length != 5 || slotOf(ZONE_SLOT, v[0]) < 0) return "OPER";
                eos.put(v[0], new int[] {v[1], v[2], v[3], v[4]});
                bumpProg(202);
                return "OPOK";
            }
            if (c.startsWith("OPGO")) {
                int zone = Integer.parseInt(c.substring(4));
                if (slotOf(ZONE_SLOT, zone) < 0) return "OPER";
                int[] e = eos.getOrDefault(zone, new int[4]);
                return "OPOK," + zone + "," + e[0] + "," + e[1] + "," + e[2] + "," + e[3];
            }
            if (c.equals("OPMPR")) return "OPOK," + powerOn + ",0," + power + ",0";
            if (c.startsWith("OPMPW")) {
                int p = Integer.parseInt(c.substring(5));
                powerOn = p == 0 ? 0 : 1;
                if (p != 0) power = p;
                sync++;
                return "OPOK";
            }
            if (c.equals("OPVG"))
                return "OPOK," + (vaneInstalled == 1 ? vaneId : "0-0-0") + "," + wind + "," + sun;
            if (c.equals("OPVD")) {
                vaneInstalled = 0;
                sync++;
                return "OPOK";
            }
            if (c.equals("OPRR")) return lastRf != null ? lastRf : "OPER";
            if (c.equals("OPRS")) return "OPOK";
        } catch (RuntimeException e) {
            return "OPER";
        } catch (IOException e) {
            return "OPER";
        }
        return "OPER";
    }

    private String ops(int n) {
        List<Integer> zones = zones();
        String head = "OPOK,OPS" + n;
        if (n == 1)
            return head + "," + sync + "," + progSync[0] + "," + progSync[1] + "," + progSync[2] + "," + progSync[3]
                    + "," + idA + "," + idB + "," + (idU & 0xFF) + "," + ((idU >> 8) & 0xFF) + "," + ((idU >> 16) & 0xFF);
        if (n == 2) return join(head, zones);
        if (n >= 3 && n <= 5 || n >= 8 && n <= 17) {
            int off = n <= 5 ? 120 * (n - 2) : 600 + 120 * (n - 7);
            List<Integer> v = new ArrayList<>();
            for (int i = 1; i <= zones.size(); i++) v.add(reg[ZONE_SLOT + i + off]);
            return join(head, v);
        }
        if (n == 6) return join(head, loadZones());
        if (n == 7) {
            List<Integer> v = new ArrayList<>();
            for (int i = 1; i <= loadZones().size(); i++) v.add(reg[LOAD_SLOT + i + 120]);
            return join(head, v);
        }
        if (n >= 18 && n <= 37) {
            int base = SCENE_BASE + 96 * (n - 18);
            return regs(head, base, base + 95);
        }
        if (n == 38) return regs(head, NET_BASE, NET_END);
        if (n == 39 || n == 41) {
            List<Integer> v = new ArrayList<>();
            for (int[] cam : cameras) if (cam[2] != 0) v.add(n == 39 ? cam[0] : cam[2]);
            return join(head, v);
        }
        if (n == 40 || n == 42) return head;
        if (n == 43) return regs(head, PP_BASE, PP_END);
        if (n == 44) {
            List<Integer> v = new ArrayList<>();
            for (int z : zones) v.add(psType.getOrDefault(z, 0));
            return join(head, v);
        }
        if (n == 45) {
            StringBuilder b = new StringBuilder(head);
            for (int v : globalProgs) b.append(',').append(v);
            return b.toString();
        }
        return "OPER";
    }

    /** OPH (read) or OPH<hhmmssw>/<dd,mm,yy> (set). */
    private String time(String arg) {
        if (arg.isEmpty()) {
            LocalDateTime t = now();
            return String.format("OPOK,%02d,%02d,%02d,%d,%02d,%02d,%02d", t.getHour(), t.getMinute(),
                    t.getSecond(), t.getDayOfWeek().getValue() - 1, t.getDayOfMonth(), t.getMonthValue(),
                    t.getYear() % 100);
        }
        String[] parts = arg.split("/");
        int[] d = ints(parts[1]);
        String h = parts[0];
        LocalDateTime t = LocalDateTime.of(2000 + d[2], d[1], d[0], Integer.parseInt(h.substring(0, 2)),
                Integer.parseInt(h.substring(2, 4)), Integer.parseInt(h.substring(4, 6)));
        timeOffset = Duration.between(LocalDateTime.now(), t).getSeconds();
        timeSet = t;
        return "OPOK";
    }

    /** OPZI<type>,<zone>,<n or octet>: adds modules, a sensor, the wind vane or a camera. */
    private String install(int[] v) {
        int type = v[0], zone = v[1];
        if (type == 232) {
            int[] cam = camera(v[2]);
            if (cam == null || slotOf(ZONE_SLOT, zone) < 0) return "OPER";
            cam[2] = zone;
            if (cam[1] != 88) cam[1] = 5000 + cam[0]; // HD cameras keep port 88
            sync++;
            return "OPOK";
        }
        if (type == 218) {
            vaneInstalled = 1;
            sync++;
            return "OPOK";
        }
        int r = countRegister(zone, type);
        if (r >= 0) {
            reg[r] = v[2];
        } else {
            r = sensorRegister(zone, type);
            if (r < 0) return "OPER";
            reg[r] = 1;
        }
        sync++;
        return "OPOK";
    }

    /** OPZA<type>,<zone>,<n>,1 starts an association; ...,2,<id>,<letter>,<alerts>,pairs ends it. */
    private String associate(String arg) {
        String[] f = arg.split(",");
        int type = Integer.parseInt(f[0]), zone = Integer.parseInt(f[1]), n = Integer.parseInt(f[2]);
        if (f[3].equals("1")) {
            if (type != 203 && countRegister(zone, type) < 0) return "OPER";
            int id = assoc.size() + 1;
            assoc.put(id, new int[] {type, zone, n, assocAlerts});
            return "OPOK," + id + "," + type + "," + zone + "," + n + "," + letter(type) + "," + assocAlerts;
        }
        int id = Integer.parseInt(f[4]);
        int[] a = assoc.get(id);
        if (a == null || a[0] != type || !f[5].equals(letter(type)) || f.length != 7 + 2 * Integer.parseInt(f[6]))
            return "OPER";
        assocAlertsSet.put(id, arg);
        return "OPOK";
    }

    /** The frame letter of a module type (T, Q, L, M as in the orders; K for scenes). */
    private static String letter(int type) {
        switch (type) {
            case 199: return "T";
            case 200: return "Q";
            case 201: return "L";
            case 202: return "M";
            default: return "K";
        }
    }

    /** OPE<n>: runs general scene n on the module groups it names. */
    private String scene(int id) {
        int base = id >= 1 && id <= 10 ? sceneBase(id) : -1;
        if (base < 0) return "OPER";
        boolean any = false;
        for (int g = 0; g < 4; g++) {
            for (int k = 0; k < 8; k++) {
                int r = base + 24 * g + 3 * k;
                if (reg[r] == 0) continue;
                any = true;
                int type = SCENE_GROUPS[g], cmd = reg[r + 2];
                int value = type == 199 ? cmd : type == 200 ? (cmd == 1 ? 1 : 0) : codeToPercent(cmd);
                if (value >= 0 && !failing.contains(reg[r] * 1000 + type)) level.put(reg[r] * 1000 + type, value);
            }
        }
        if (!any) return "OPER";
        sceneActivations.add(id);
        return "OPOK";
    }

    private String rendezvous(String role, String peer) {
        if (waitingRole != null && !waitingRole.equals(role)) {
            String other = waitingIp;
            waitingRole = waitingIp = null;
            return "OPOK," + other;
        }
        waitingRole = role;
        waitingIp = peer;
        return "OPOK";
    }

    /** D#/R# module frames: [type#]zone#n#x#y*action. */
    private String module(String c) {
        int star = c.indexOf('*');
        if (star < 0) return "OPER";
        String[] h = c.substring(2, star).split("#");
        String act = c.substring(star + 1);
        int type, zone, n;
        if (h.length == 4) {
            type = 199;
            zone = Integer.parseInt(h[0]);
            n = Integer.parseInt(h[1]);
        } else if (h.length == 5) {
            type = Integer.parseInt(h[0]);
            zone = Integer.parseInt(h[1]);
            n = Integer.parseInt(h[2]);
        } else {
            return "OPER";
        }
        String reply = c.startsWith("R#") && type == 218 ? vane(act) : moduleAction(c.charAt(0), type, zone, n, act);
        lastRf = reply;
        return reply;
    }

    private String moduleAction(char kind, int type, int zone, int n, String act) {
        int r = countRegister(zone, type);
        if (r < 0 || reg[r] == 0) return "OPER";
        int key = zone * 1000 + type;
        if (failing.contains(key)) return "ER,1";
        int lv = level.getOrDefault(key, 0);
        if (act.equals("?N")) {
            if (kind == 'R') return "OK," + lv + "," + psType.getOrDefault(zone, 0) + "," + n + "," + sunMode.getOrDefault(zone, 0);
            return type == 199 ? "OPER" : "OK," + lv;
        }
        if (act.equals("?T")) return type == 199 ? "OK," + roomTemp.getOrDefault(zone, 0) + "," + lv : "OPER";
        if (act.equals("?E#1#224")) return type == 199 ? "OK," + heatingUnits : "OPER";
        if (act.startsWith("V#7#") && type == 202) {
            int mode = Integer.parseInt(act.substring(4));
            sunMode.put(zone, mode);
            return "OK,135," + zone + "," + mode + "," + psType.getOrDefault(zone, 0) + "," + n;
        }
        if (act.startsWith("T") && type == 199) {
            level.put(key, Integer.parseInt(act.substring(1)));
            return "OK";
        }
        if (act.startsWith("Q#") && type == 200) {
            int q = Integer.parseInt(act.substring(2));
            if (q != 1 && q != 2) return "OPER";
            level.put(key, q == 1 ? 1 : 0);
            return "OK";
        }
        if ((act.startsWith("L#") && type == 201) || (act.startsWith("M#") && type == 202)) {
            if (act.equals("M#2")) return "OK"; // stop: the blinds stay where they are
            int p = codeToPercent(Integer.parseInt(act.substring(2)));
            if (p < 0) return "OPER";
            level.put(key, p);
            return "OK";
        }
        if (act.startsWith("P#")) {
            String[] f = act.substring(2).split("#");
            if (f.length != 31) return "OPER";
            int[][] p = program(zone, type);
            setProgramDays(p, Integer.parseInt(f[0]), f, 1);
            boolean defined = false;
            for (int d = 0; d < 7; d++) defined |= p[d][0] != (type == 199 ? 5 : 253);
            p[7][0] = defined ? 1 : 0;
            bumpProg(type);
            return "OK";
        }
        if (act.equals("ON") || act.equals("OFF")) {
            program(zone, type)[7][0] = act.equals("ON") ? 1 : 0;
            bumpProg(type);
            return "OK";
        }
        if (act.startsWith("OD")) {
            int day = Integer.parseInt(act.substring(2));
            if (day < 0 || day > 6) return "OPER";
            int[][] p = program(zone, type);
            StringBuilder b = new StringBuilder("OK");
            for (int v : p[day]) b.append(',').append(v);
            b.append(',').append(day).append(',').append(zone).append(',').append(n);
            return b.append(',').append(p[7][0]).toString();
        }
        return "OPER";
    }

    /** R#218 wind vane frames: V#65 levels, V#51/V#52 set the wind/sun level. */
    private String vane(String act) {
        if (vaneInstalled == 0) return "ER,1";
        String[] f = act.split("#");
        if (f.length < 3 || !f[0].equals("V")) return "OPER";
        int cmd = Integer.parseInt(f[1]);
        int v = Integer.parseInt(f[2]);
        switch (cmd) {
            case 65: return "OK," + (128 + cmd) + "," + windLevel + "," + sunLevel;
            case 51: windLevel = v; return "OK," + (128 + cmd) + "," + v;
            case 52: sunLevel = v; return "OK," + (128 + cmd) + "," + v;
            default: return "OPER";
        }
    }

}
