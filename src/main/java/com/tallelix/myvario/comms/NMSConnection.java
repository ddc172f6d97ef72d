package com.tallelix.myvario.comms;

import com.tallelix.myvario.utils.Constants;

import java.net.InetAddress;
import java.net.UnknownHostException;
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

    private final String idU;

    public NMSConnection(String idU) {
        // A null idU is sent as an empty first line.
        this.idU = idU == null ? "" : idU;
    }

    /** Sends msg with the token to the NMS; returns its reply, or null when none arrives. */
    public String sendtoNMSandRcvResp(String msg, String token) {
        // A null token is sent as an empty line, so the request always has three lines.
        byte[] message = (idU + "\n" + (token == null ? "" : token) + "\n" + msg).getBytes(StandardCharsets.UTF_8);
        try {
            // The host is looked up on each call, so a change to the property applies to the next
            // request.
            InetAddress address = InetAddress.getByName(System.getProperty("myvario.server.host", Constants.HOST_NAME));
            return NodeJsGwHandler.sendAndReceive(address, NMS_PORT, message, LOG_TAG, msg);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }
}
