// Stand-in for the relay gateway (the "P&P" server, UDP port 4001) that the app reaches through
// comms.NodeJsGwHandler: it relays a command for one installation id to that installation's
// controller (the controller stand-in) and hands back its reply. Loopback only.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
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
public class GatewayStandIn {
    public static final String DEFAULT_HOST = "127.0.0.1";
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
    private DatagramSocket socket;
    private Thread thread;

    /** A gateway that knows one installation: idU, whose controller listens on host:port. */
    public GatewayStandIn(String idU, String controllerHost, int controllerPort) throws IOException {
        this.idU = idU;
        this.controller = new InetSocketAddress(loopback(controllerHost), controllerPort);
    }

    /** Creates and starts a gateway on 127.0.0.1:4001. */
    public static GatewayStandIn start(String idU, String controllerHost, int controllerPort) throws IOException {
        GatewayStandIn gw = new GatewayStandIn(idU, controllerHost, controllerPort);
        gw.start(DEFAULT_HOST, DEFAULT_PORT);
        return gw;
    }

    public synchronized void start(String host, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(loopback(host), port));
        final DatagramSocket sock = socket;
        thread = new Thread(() -> serve(sock), "GatewayStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
        if (thread != null) {
            try {
                thread.join(CONTROLLER_TIMEOUT + 500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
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
            String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
            int nl = text.indexOf('\n');
            Request req = nl < 0 ? new Request("", text) : new Request(text.substring(0, nl), text.substring(nl + 1));
            requests.add(req);

            String reply = idU != null && idU.equals(req.idU) ? askController(req.command) : NODATA;
            if (reply == null) continue; // controller silent: the app times out as with a real gateway
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            try {
                sock.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (sock.isClosed()) return;
            }
        }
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

    private static InetAddress loopback(String host) throws IOException {
        InetAddress a = InetAddress.getByName(host);
        if (!a.isLoopbackAddress()) throw new IOException("stand-in is loopback only: " + host);
        return a;
    }
}
