// Stand-in for the notification server (NMS, UDP port 4002) that the app reaches through
// comms.NMSConnection: it keeps the push tokens of each installation, knows the controller's
// address and hands out the alerts raised on it. Loopback only.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wire (see comms.NMSConnection): request datagram {@code <idU>\n<token>\n<msg>}, reply datagram =
 * reply text. {@code OPIP/} gives the controller IP given at start; {@code AAT,...} stores the
 * token for the idU ({@code AAT_OK}); {@code DAT,...} drops it ({@code DAT_OK}); {@code GSA/}
 * hands out the alerts raised with {@link #raiseAlert} since the last GSA
 * ({@code S<type>,<zone>,...}), or {@code OPOK} when there are none; anything else gives
 * {@code OPER}.
 */
public class NmsStandIn {
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 4002;

    /** One datagram the server received. */
    public static final class Request {
        public final String idU;
        public final String token;
        public final String msg;

        Request(String idU, String token, String msg) {
            this.idU = idU;
            this.token = token;
            this.msg = msg;
        }

        @Override
        public String toString() {
            return idU + "\n" + token + "\n" + msg;
        }
    }

    private final String controllerIp;
    private final Map<String, Set<String>> tokens = new HashMap<>();
    private final List<int[]> alerts = new ArrayList<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private DatagramSocket socket;
    private Thread thread;

    /** An NMS that gives controllerIp (e.g. "127.0.0.246") as the controller's address. */
    public NmsStandIn(String controllerIp) {
        this.controllerIp = controllerIp;
    }

    /** Creates and starts an NMS on 127.0.0.1:4002. */
    public static NmsStandIn start(String controllerIp) throws IOException {
        NmsStandIn nms = new NmsStandIn(controllerIp);
        nms.start(DEFAULT_HOST, DEFAULT_PORT);
        return nms;
    }

    public synchronized void start(String host, int port) throws IOException {
        InetAddress a = InetAddress.getByName(host);
        if (!a.isLoopbackAddress()) throw new IOException("stand-in is loopback only: " + host);
        socket = new DatagramSocket(new InetSocketAddress(a, port));
        final DatagramSocket sock = socket;
        thread = new Thread(() -> serve(sock), "NmsStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }

    /** Raises an alert of this sensor type in this zone; the next GSA/ hands it out. */
    public synchronized void raiseAlert(int type, int zone) {
        alerts.add(new int[]{type, zone});
    }

    /** The tokens stored for idU. */
    public synchronized Set<String> getTokens(String idU) {
        Set<String> t = tokens.get(idU);
        return t == null ? Collections.<String>emptySet() : new LinkedHashSet<>(t);
    }

    /** The alerts raised and not yet handed out, as {type, zone} pairs. */
    public synchronized List<int[]> getPendingAlerts() {
        return new ArrayList<>(alerts);
    }

    /** The requests received so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void serve(DatagramSocket sock) {
        byte[] buf = new byte[4096];
        while (!sock.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(in);
            } catch (IOException e) {
                return; // closed by stop()
            }
            String[] parts = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).split("\n", 3);
            Request req = parts.length == 3 ? new Request(parts[0], parts[1], parts[2])
                    : new Request("", "", parts[parts.length - 1]);
            requests.add(req);
            byte[] out = answer(req).getBytes(StandardCharsets.UTF_8);
            try {
                sock.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (sock.isClosed()) return;
            }
        }
    }

    private synchronized String answer(Request req) {
        String msg = req.msg;
        if (msg.startsWith("OPIP/")) {
            return controllerIp;
        } else if (msg.startsWith("AAT,")) {
            Set<String> t = tokens.get(req.idU);
            if (t == null) tokens.put(req.idU, t = new LinkedHashSet<>());
            t.add(req.token);
            return "AAT_OK";
        } else if (msg.startsWith("DAT,")) {
            Set<String> t = tokens.get(req.idU);
            if (t != null) t.remove(req.token);
            return "DAT_OK";
        } else if (msg.startsWith("GSA/")) {
            if (alerts.isEmpty()) return "OPOK";
            StringBuilder sb = new StringBuilder();
            for (int[] a : alerts) {
                if (sb.length() > 0) sb.append(',');
                sb.append('S').append(a[0]).append(',').append(a[1]);
            }
            alerts.clear();
            return sb.toString();
        }
        return "OPER";
    }
}
