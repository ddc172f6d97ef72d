// Stand-in for the notification server (NMS, UDP port 4002) that the app reaches through
// comms.NMSConnection: it keeps the push tokens of each installation, knows the controller's
// address and hands out the alerts raised on it. Loopback only.
package standin;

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
public class NmsStandIn extends UdpServerStandIn {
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

    /** An NMS that gives controllerIp (e.g. "127.0.0.246") as the controller's address. */
    public NmsStandIn(String controllerIp) {
        super(1000);
        this.controllerIp = controllerIp;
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

    @Override
    String answer(String text) {
        String[] parts = text.split("\n", 3);
        Request req = parts.length == 3 ? new Request(parts[0], parts[1], parts[2])
                : new Request("", "", parts[parts.length - 1]);
        requests.add(req);
        return answer(req);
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
