package com.tallelix.myvario.comms;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Client of the relay gateway, which passes a command to the controller of one installation and
 * brings back its reply.
 * <p>
 * Wire format (UDP, UTF-8 text, one datagram each way):
 * <ul>
 * <li>request: {@code <idU>\n<command>}, e.g. {@code "1234\nOPS1/"} (an unknown idU is sent
 * empty);</li>
 * <li>reply: the controller's reply text as the controller sent it, less its one trailing
 * terminator byte, or {@code NODATA} when the gateway knows no controller for that idU.</li>
 * </ul>
 * Each request waits 3 s for the reply and is sent at most twice; no reply gives null.
 */
public class NodeJsGwHandler {
    private static final String LOG_TAG = "NodeJsGwHandler";
    private static final int TIMEOUT = 3000;
    private static final int TRIES = 2;
    /**
     * A reply longer than 4096 bytes is cut to the buffer size by DatagramSocket.receive.
     */
    private static final int RESP_MAX_SIZE = 4096;

    private final String idU;
    private final InetAddress address;
    private final int port;

    public NodeJsGwHandler(String idU, String host, int port) throws UnknownHostException {
        this.idU = idU == null ? "" : idU;
        // Resolved once here; UnknownHostException goes to the caller.
        this.address = InetAddress.getByName(host);
        this.port = port;
    }

    /** Sends the command through the gateway; null when no reply arrives. */
    public NodeJsGwResponse request(String request) {
        String resp = sendAndReceive(address, port, (idU + "\n" + request).getBytes(StandardCharsets.UTF_8),
                LOG_TAG, request);
        return resp == null ? null : new NodeJsGwResponse(resp);
    }

    /**
     * Sends one datagram and waits 3 s for the reply, at most twice; the reply text, or null when
     * none arrives. Shown in the log as {@code what}.
     */
    static String sendAndReceive(InetAddress address, int port, byte[] message, String logTag, String what) {
        DatagramSocket sock = null;

        try {
            sock = new DatagramSocket();
            sock.setSoTimeout(TIMEOUT);
            byte[] respMsg = new byte[RESP_MAX_SIZE];
            DatagramPacket respPacket = new DatagramPacket(respMsg, respMsg.length);

            // The same datagram is sent again after each timeout, so waiting tops out at about 6
            // s.
            for (int i = 1; i <= TRIES; i++) {
                sock.send(new DatagramPacket(message, message.length, address, port));
                Log.i(logTag, "Comando enviado: " + what);
                try {
                    sock.receive(respPacket);
                    // Only the bytes received are decoded, not the whole buffer.
                    String resp = new String(respPacket.getData(), 0, respPacket.getLength(), StandardCharsets.UTF_8);
                    Log.i(logTag, "Respuesta recibida: " + resp);
                    return resp;
                } catch (SocketTimeoutException e) {
                    Log.i(logTag, "Fin intento " + i);
                }
            }
        } catch (IOException e) {
            // Any other I/O error ends the tries at once, and the result is null.
            e.printStackTrace();
        } finally {
            // The socket is closed on every path, replies and errors included.
            if (sock != null) sock.close();
        }

        return null;
    }
}
