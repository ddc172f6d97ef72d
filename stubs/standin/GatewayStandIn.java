// Stand-in for the relay gateway (the "P&P" server, UDP port 4001) that the app reaches through
// comms.NodeJsGwHandler: it relays a command for one installation id to that installation's
// controller (the controller stand-in) and hands back its reply. Loopback only.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wire (see comms.NodeJsGwHandler): request datagram {@code <idU>\n<command>}; reply datagram =
 * the controller's reply less its one trailing terminator byte, or {@code NODATA} for an idU
 * other than the one given at start. No reply is sent when the controller does not answer.
 */
public class GatewayStandIn extends UdpServerStandIn {
    public static final int DEFAULT_PORT = 4001;
    public static final String NODATA = "NODATA";
    /** How long to wait for the controller; below the app's 3 s so a late reply is not mixed up. */
    private static final int CONTROLLER_TIMEOUT = 2500;

    /** One datagram the gateway received. */
    public static final class Request {
        public final String idU;
        public final String command;

        Request(String idU, String command) {
            this.idU = idU;
            this.command = command;
        }

        @Override
        public String toString() {
            return idU + "\n" + command;
        }
    }

    private final String idU;
    private final InetSocketAddress controller;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    /** A gateway that knows one installation: idU, whose controller listens on host:port. */
    public GatewayStandIn(String idU, String controllerHost, int controllerPort) throws IOException {
        super(CONTROLLER_TIMEOUT + 500);
        this.idU = idU;
        this.controller = new InetSocketAddress(loopback(controllerHost), controllerPort);
    }

    /** The requests received so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    String answer(String text) {
        int nl = text.indexOf('\n');
        Request req = nl < 0 ? new Request("", text) : new Request(text.substring(0, nl), text.substring(nl + 1));
        requests.add(req);
        // null when the controller is silent: the app times out as with a real gateway
        return idU != null && idU.equals(req.idU) ? askController(req.command) : NODATA;
    }

    /** Plain UDP request to the controller; its reply without the terminator byte, or null. */
    private String askController(String command) {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(CONTROLLER_TIMEOUT);
            byte[] out = command.getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(out, out.length, controller));
            byte[] buf = new byte[4096];
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            s.receive(in);
            return new String(in.getData(), 0, Math.max(0, in.getLength() - 1), StandardCharsets.UTF_8);
        } catch (IOException e) { // includes SocketTimeoutException: no reply
            return null;
        }
    }
}
