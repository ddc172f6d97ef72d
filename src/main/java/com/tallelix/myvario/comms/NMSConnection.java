package com.tallelix.myvario.comms;

import android.util.Log;

import com.tallelix.myvario.utils.Constants;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Client of the notification server (NMS), which keeps the push tokens and the raised alerts of an
 * installation and knows the controller's public address.
 * <p>
 * Wire format (UDP, UTF-8 text, one datagram each way): request {@code <idU>\n<token>\n<msg>}
 * (token may be empty), reply = the reply text. {@code OPIP/} gives the controller's IP,
 * {@code AAT,...} / {@code DAT,...} store / drop the token ({@code AAT_OK} / {@code DAT_OK}),
 * {@code GSA/} gives the raised alerts ({@code S<type>,<zone>,...}) or {@code OPOK}.
 * Each request waits 3 s for the reply and is sent at most twice; no reply gives null.
 * The host is the system property {@code myvario.server.host}, by default
 * {@link Constants#HOST_NAME}.
 */
public class NMSConnection {
    private static final String LOG_TAG = "NMSConnection";
    public static final int NMS_PORT = 4002;
    private static final int TIMEOUT = 3000;
    private static final int TRIES = 2;
    private static final int RESP_MAX_SIZE = 4096;

    private final String idU;

    public NMSConnection(String idU) {
        this.idU = idU == null ? "" : idU;
    }

    /** Sends msg with the token to the NMS; returns its reply, or null when none arrives. */
    public String sendtoNMSandRcvResp(String msg, String token) {
        byte[] message = (idU + "\n" + (token == null ? "" : token) + "\n" + msg).getBytes(StandardCharsets.UTF_8);
        DatagramSocket sock = null;

        try {
            InetAddress address = InetAddress.getByName(System.getProperty("myvario.server.host", Constants.HOST_NAME));
            sock = new DatagramSocket();
            sock.setSoTimeout(TIMEOUT);
            byte[] respMsg = new byte[RESP_MAX_SIZE];
            DatagramPacket respPacket = new DatagramPacket(respMsg, respMsg.length);

            for (int i = 1; i <= TRIES; i++) {
                sock.send(new DatagramPacket(message, message.length, address, NMS_PORT));
                Log.i(LOG_TAG, "Comando enviado: " + msg);
                try {
                    sock.receive(respPacket);
                    String resp = new String(respPacket.getData(), 0, respPacket.getLength(), StandardCharsets.UTF_8);
                    Log.i(LOG_TAG, "Respuesta recibida: " + resp);
                    return resp;
                } catch (SocketTimeoutException e) {
                    Log.i(LOG_TAG, "Fin intento " + i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sock != null) sock.close();
        }

        return null;
    }
}
