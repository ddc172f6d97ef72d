// Part of the stand-ins for the relay gateway and the notification server: the UDP server they
// share. One socket on a loopback address and a daemon thread that answers each datagram to its
// sender. Loopback only.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

abstract class UdpServerStandIn {
    /** How long stop() waits for a datagram that is being answered. */
    private final int stopWait;
    private DatagramSocket socket;
    private Thread thread;

    UdpServerStandIn(int stopWait) {
        this.stopWait = stopWait;
    }

    /** The reply text to one datagram's text, or null to send no reply. */
    abstract String answer(String text);

    public synchronized void start(String host, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(loopback(host), port));
        final DatagramSocket sock = socket;
        thread = new Thread(() -> serve(sock), getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
        if (thread != null) {
            try {
                thread.join(stopWait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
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
            String reply = answer(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
            if (reply == null) continue;
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            try {
                sock.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (sock.isClosed()) return;
            }
        }
    }

    static InetAddress loopback(String host) throws IOException {
        InetAddress a = InetAddress.getByName(host);
        if (!a.isLoopbackAddress()) throw new IOException("stand-in is loopback only: " + host);
        return a;
    }
}
