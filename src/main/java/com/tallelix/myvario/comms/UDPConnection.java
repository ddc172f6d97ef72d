/*
 * Sends text commands to one UDP host and port and reads the replies, or passes them to one of two
 * NodeJsGwHandler instances when the connection type is GATEWAY_NODE_JS. The second constructor,
 * setServerURL and setServerUrlGw set the address, port and type that every send method reads, so
 * one of them must run before sending; the first constructor sets no address. Each send method
 * opens its own DatagramSocket, runs its own retry or recovery loop on it, and closes it before
 * returning. nodeServerUsed picks the gateway handler. The static remotePublicAddress caches the
 * first resolved "OPIP/" reply for all instances.
 */
package com.tallelix.myvario.comms;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

public class UDPConnection {
    private static final String LOG_TAG = "UDPConnection";
    /**
     * Size of each receive buffer; DatagramSocket.receive discards whatever part of a longer
     * datagram does not fit.
     */
    protected static final int RESP_MAX_SIZE = 1024;

    /**
     * Static, so it is shared by every instance; it stays null until getRemotePublicAddress
     * resolves a reply, and no shown code resets it.
     */
    private static String remotePublicAddress;

    private InetAddress mAddress;
    private int mPort;
    /**
     * Only GATEWAY_NODE_JS changes how the send methods behave; LAN and REMOTE both take the plain
     * UDP path.
     */
    private ConnType connectionType = ConnType.LAN;

    /**
     * Each handler stays null if its constructor throws UnknownHostException, because that
     * exception is only printed.
     */
    private NodeJsGwHandler server2Handler = null;
    private NodeJsGwHandler serverAlternateHandler = null;
    /**
     * The value 1 selects serverAlternateHandler and the alternate host; any other value selects
     * server2Handler.
     */
    private int nodeServerUsed = 0;

    public enum ConnType {LAN, REMOTE, GATEWAY_NODE_JS}

    public UDPConnection(final String idU, int serverManceraGw) {
        // Values above 1 become 0, so 2 gives 0 and 1 stays 1; a negative value is kept and then
        // acts like 0, since later checks only test for 1.
        nodeServerUsed = serverManceraGw > 1 ? 0 : serverManceraGw;

        Log.i(LOG_TAG, String.format(Locale.ENGLISH, "new UDPConnection, idU: %s", idU));

        try {
            // The host comes from the system property, falling back to the given literal, and the
            // port is fixed at 4001.
            serverAlternateHandler = new NodeJsGwHandler(idU, System.getProperty("myvario.server.host", "203.0.113.10"), 4001);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        try {
            server2Handler = new NodeJsGwHandler(idU, System.getProperty("myvario.server.host", "203.0.113.20"), 4001);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        Log.i(LOG_TAG, "** SERVIDOR P&P - Creado Handler (0)");
    }
    /**
     * getByName can do a DNS lookup, and its UnknownHostException reaches the caller before port
     * and type are set, unlike handler failures, which are swallowed.
     */
    public UDPConnection(final String idU, int serverManceraGw, int port, String address, ConnType connectionType) throws java.net.UnknownHostException {
        nodeServerUsed = serverManceraGw > 1 ? 0 : serverManceraGw;

        Log.d(LOG_TAG, String.format(Locale.ENGLISH, "new UDPConnection, idU: %s, port: %d, address: %s, type: %s", idU, port, address, connectionType.name()));
        this.setAddress(InetAddress.getByName(address));
        this.setPort(port);
        this.setConnType(connectionType);

        try {
            serverAlternateHandler = new NodeJsGwHandler(idU, System.getProperty("myvario.server.host", "203.0.113.10"), 4001);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        try {
            server2Handler = new NodeJsGwHandler(idU, System.getProperty("myvario.server.host", "203.0.113.20"), 4001);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        Log.i(LOG_TAG, "** SERVIDOR P&P - Creado Handler (1)");
    }


    /**
     * Points the UDP target at one of the two gateway hosts on port 4001 and switches the type to
     * GATEWAY_NODE_JS. After that, sendDataAndRcvResp and sendRFAndWaitResp go through
     * gwNodeJsRequest, while sendDataAndWaitResp and sendDataAndWaitExpected return "OPER" without
     * sending. If the host fails to resolve, the previous address is kept but the port and type
     * still change.
     */
    public void setServerUrlGw(int serverVar) {
        if (serverVar > 1) serverVar = 0;

        nodeServerUsed = serverVar;

        Log.i(LOG_TAG, "setServerUrlGw =======> PROBAMOS SERVIDOR P&P");

        if (nodeServerUsed == 1) { // ---------------------------------- P&P SERVER ALTERNATE
            try {
                setAddress(InetAddress.getByName(System.getProperty("myvario.server.host", "203.0.113.10")));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            setPort(4001);
            Log.i(LOG_TAG, "** SERVIDOR P&P [1] ALTERNATE **");
        } else { // ---------------------------------- P&P SERVER 0
            try {
                setAddress(InetAddress.getByName(System.getProperty("myvario.server.host", "203.0.113.20")));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            setPort(4001);
            Log.i(LOG_TAG, "** SERVIDOR P&P [0] NORMAL **");
        }

        this.setConnType(ConnType.GATEWAY_NODE_JS);
    }

    public void setServerURL(String address, int port, ConnType connType) throws java.net.UnknownHostException {
        Log.i(LOG_TAG, String.format("setServerURL: %s:%d - %s", address, port, connType.name()));
        // Resolution runs first, so when it throws, the port and connection type keep their
        // previous values.
        this.setAddress(InetAddress.getByName(address));
        this.setPort(port);
        this.setConnType(connType);
    }

    private void setAddress(InetAddress address) {
        this.mAddress = address;
    }

    private void setPort(int port) {
        this.mPort = port;
    }

    private void setConnType(ConnType connectionType) {
        this.connectionType = connectionType;

    }

    public ConnType getConnectionType() {
        return this.connectionType;
    }

    public String getAddressAsString() {
        // Requires an address to have been set, because calling getHostAddress on a null mAddress
        // throws.
        return this.mAddress.getHostAddress();
    }

    public int getPort() {
        return this.mPort;
    }

    /**
     * Sends once and reads no reply, on a socket used only for this call. A SocketException is
     * printed and swallowed, any other IOException from send propagates after finally closes the
     * socket. getBytes uses the platform default charset.
     */
    public void sendDatagram(String msgToSend) throws IOException {
        DatagramSocket sock = null;

        try {
            sock = new DatagramSocket();

            byte[] message = msgToSend.getBytes();
            DatagramPacket outPacket = new DatagramPacket(message, message.length, this.mAddress, this.mPort);

            sock.send(outPacket);

            Log.i(LOG_TAG, "Comando enviado: " + msgToSend);
        } catch (SocketException e) {
            e.printStackTrace();
        } finally {
            if (sock != null) {
                try {
                    sock.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
    /**
     * Reuses the caller's socket, so any reply comes back to the local port that the retry loops
     * then read from.
     */
    private void sendDatagram(DatagramSocket sock, String msgToSend) throws IOException {
        byte[] message = msgToSend.getBytes();
        DatagramPacket outPacket = new DatagramPacket(message, message.length, this.mAddress, this.mPort);

        sock.send(outPacket);

        Log.i(LOG_TAG, "Comando enviado: " + msgToSend);
    }

    /**
     * Blocks for up to the socket's timeout, and a SocketTimeoutException goes up to the caller's
     * catch. The string leaves out the last byte of the datagram, so a 5-byte datagram gives its
     * first 4 bytes. A zero-length datagram makes the String constructor throw, and callers handle
     * that like any other failed try.
     */
    private static String receiveMsg(DatagramSocket sock) throws IOException {
        byte[] respMsg = new byte[RESP_MAX_SIZE];
        String resp;
        DatagramPacket respPacket = new DatagramPacket(respMsg, respMsg.length);

        sock.receive(respPacket);

        resp = new String(respPacket.getData(), 0, respPacket.getLength() - 1);

        Log.i(LOG_TAG, "Respuesta recibida: " + resp);

        return resp;
    }

    /**
     * Sets the timeout to `to`, then receives tim times in a row. A successful receive does not
     * end the loop, so the result is the last datagram read. A timeout on the first pass raises
     * the timeout to 5000 ms, and a timeout on pass tim returns null. With tim of 0 or less, it
     * returns the empty string without reading.
     */
    private static String receiveMsgAsString(DatagramSocket sock, int tim, int to) throws IOException {
        try {
            sock.setSoTimeout(to);
        } catch (SocketException e) {
            e.printStackTrace();

            return null;
        }

        byte[] respMsg = new byte[RESP_MAX_SIZE];
        String resp = "";
        DatagramPacket respPacket =  new DatagramPacket(respMsg,respMsg.length);

        for (int i = 1; i <= tim; i ++) {
            try {
                sock.receive(respPacket);

                resp = new String(respPacket.getData(), 0, respPacket.getLength() - 1);

                Log.i(LOG_TAG, "Respuesta recibida: " + resp);
            } catch (SocketTimeoutException e) {
                Log.i(LOG_TAG, "Fin intento " + i);

                // Tras el primer intento aumentamos el timeout del socket a 5 segundos para dar un último tiempo a la respuesta
                if(i == 1) try {
                    sock.setSoTimeout(5000);
                } catch (SocketException e1) {
                    e1.printStackTrace();

                    return null;
                }

                // En el último intento retornamos null concluyendo que no hubo respuesta
                if (i == tim) {
                    return null;
                }
            }
        }

        return resp;
    }

    /**
     * Defaults to 5 tries with a 5000 ms first timeout.
     */
    public String sendDataAndRcvResp(String msgToSend) {
        return this.sendDataAndRcvResp(msgToSend, 5, 5000);
    }
    /**
     * Unless the type is gateway, it first drains stale datagrams, then sends and reads up to tim
     * times. A reply starting with "OPER" or "ER" causes a resend until the last try, where it is
     * returned as it is. Any other reply ends the loop at once. With tim=5 and to=5000, a timeout
     * on tries 1 to 4 leads to a resend, and a timeout on try 5 returns null.
     */
    public String sendDataAndRcvResp(String msgToSend, int tim, int to) {
        DatagramSocket sockUdp;

        try {
            sockUdp = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }

        boolean keepLooping = true;
        int intento = 0;
        String resp = "";

        // The socket is already open when the type is checked, so it is closed here without being
        // used.
        if (this.connectionType == ConnType.GATEWAY_NODE_JS) {
            try {
                sockUdp.close();
            } catch (Exception ignored) {
            }

            return this.gwNodeJsRequest(msgToSend);
        }

        // Bucle para captar resultados pendientes en el socket antes de enviar, para que no se
        // confundan con la respuesta que esperamos en el bucle de intentos de abajo
        try {
            // A 1 ms timeout makes the drain loop end almost as soon as no datagram is waiting.
            sockUdp.setSoTimeout(1);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // Preparamos un datagrama de respuesta UDP
        byte[] respMsg = new byte[RESP_MAX_SIZE];
        DatagramPacket packR = new DatagramPacket(respMsg,respMsg.length);

        // Bucle de captación
        while (true) {
            try {
                sockUdp.receive(packR);
                resp = new String(packR.getData(), 0, packR.getLength() - 1);

                try {
                    Log.i(LOG_TAG, "Efectivamente hab\u00eda algo esperando en el socket: " + resp);
                } catch (Exception ignored) {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }

        try {
            // Restores the caller's timeout for the first try after draining.
            sockUdp.setSoTimeout(to);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        while (intento <= tim && keepLooping) {
            intento++;
            Log.i(LOG_TAG, "[UDP] Send:" + msgToSend + "   To:" + this.mAddress + "\n" +
                    "      Try " + intento + " Of " + tim + "\n" +
                    "      TimeOut=" + to);

            try {
                this.sendDatagram(sockUdp, msgToSend);
                resp = receiveMsg(sockUdp);

                // Both prefixes are tested because a reply starting with "OPER" does not start
                // with "ER". The intento < tim check lets the last error reply be returned rather
                // than resent.
                if ((resp.startsWith("OPER") || resp.startsWith("ER")) && intento < tim) {
                    Log.i(LOG_TAG, "[UDP] Respuesta: ER  ---> re-intentamos");
                } else {
                    keepLooping = false;
                }
            } catch (Exception e) {
                if (e instanceof SocketTimeoutException) {
                    Log.i(LOG_TAG, "sendDataAndRcvResp - Fin intento " + intento + ". SocketTimeoutException");
                } else {
                    Log.i(LOG_TAG, "sendDataAndRcvResp - Fin intento " + intento + ". Excepci\u00f3n: " + e.getMessage());
                }
                // Tras el primer intento aumentamos el timeout del socket a 5 segundos para dar un último tiempo a la respuesta
                if (intento == 1) try {
                    // From the second try on, every wait is 5000 ms whatever `to` was.
                    sockUdp.setSoTimeout(5000);
                } catch (SocketException e1) {
                    e1.printStackTrace();
                    Log.i(LOG_TAG, "(!!!) [UDP] Excepcion 1 ===========");
                    // The loop goes on, so a later successful reply can still replace this null.
                    resp = null;
                }

                if (intento == tim) {
                    Log.i(LOG_TAG, "(!!!) [UDP] MAX. RETRIES ===========");
                    resp = null;
                    keepLooping = false;
                }
            }
        }

        try {
            sockUdp.close();
        } catch (Exception ignored) {
        }

        return resp;
    }

    /**
     * Runs a three-state loop. In state 0, the command is sent, and a reply starting with "OPOK"
     * is returned; any other reply becomes "OPER". After a failed first try, state 1 sends
     * "OPRR/": a reply containing the original command leads to "OPRS/" in state 2, and a reply
     * containing OPOK or OPER is reduced to that word. Any other reply resends the command in
     * state 0. The gateway type returns "OPER" without sending anything.
     */
    public String sendDataAndWaitResp(String msgToSend, int tim, int to) {
        DatagramSocket sockUdp;

        try {
            sockUdp = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }

        if (this.connectionType == ConnType.GATEWAY_NODE_JS) {
            try {
                sockUdp.close();
            } catch (Exception ignored) {
            }

            return "OPER";
        }

        try {
            sockUdp.setSoTimeout(to);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        String resp = "";
        String comando = msgToSend;
        int estado = 0;

        for (int intento = 1; intento <= tim; intento ++) {
            // (!)(!)(!) Ojo que en esta función hay ENVÍOS+RECEPCIONES anidados
            try {
                // comando changes between the original command, "OPRR/" and "OPRS/", so the same
                // line sends whichever request the current state needs.
                sendDatagram(sockUdp, comando); // El comando inicial
                resp = receiveMsg(sockUdp); // La respuesta al comando o al que hubiera en RF

                if (estado == 0) { // Estado inicial
                    if (resp.startsWith("OPOK")) { // ¿La última respuesta es OPOK?
                        break;
                    }
                    resp = "OPER";
                    break;
                } else if (estado == 1) { // Recuperando la respuesta tras un fallo
                    // An "OPRR/" reply that echoes the pending command is taken to mean the
                    // command is known, so its result is requested with "OPRS/".
                    if (resp.contains(msgToSend)) { // El comando original está en RF: pedimos su resultado
                        comando = "OPRS/";
                        // The loop's ++ turns this 0 into 1, so the "OPRS/" exchange gets a full
                        // tim tries of its own. For example, with tim=3, a timeout on try 1 and an
                        // echo on try 2 allow three more "OPRS/" tries.
                        intento = 0;
                        estado = 2;
                    } else {
                        if (resp.contains("OPOK") || resp.contains("OPER")) {
                            if(resp.contains("OPOK")) resp = "OPOK";
                            else if(resp.contains("OPER")) resp = "OPER";
                            break;
                        } else {
                            comando = msgToSend;
                            estado = 0; // Volvemos a estado inicial y re-enviamos
                        }
                    }
                } else if (estado == 2) { // Procesando el resultado pedido con OPRS/
                    // Only the combined "OPRSOPOK" text counts as success here; any other reply in
                    // this state becomes "OPER".
                    if (resp.contains("OPRSOPOK")) {
                        resp = "OPOK";
                        break;
                    }
                    else {
                        resp = "OPER";
                        break;
                    }
                } else {
                    resp = "OPER";
                    break;
                }
            } catch (Exception e) {
                if (e instanceof SocketTimeoutException) Log.i(LOG_TAG, "Fin intento " + intento + " ESPERANDO RESPUESTA ------");
                else Log.i(LOG_TAG, "Fin intento " + intento + ". (!)(!)(!) OJO - Excepci\u00f3n: " + e.getMessage());
                // Tras el primer fallo pasamos a recuperar la respuesta pendiente con OPRR/
                if(intento == 1 && estado != 2) estado = 1;

                try {
                    // After any failure, later waits drop to 500 ms.
                    sockUdp.setSoTimeout(500);
                    if(intento == tim) { // Último intento sin respuesta
                        resp = null;
                        break;
                    }

                    comando = "OPRR/";
                } catch (SocketException e1) {
                    e1.printStackTrace();
                    resp = null;
                    break;
                }
            }
        }

        try {
            sockUdp.close();
        } catch (Exception ignored) {
        }

        return resp;
    }

    /**
     * Follows the same states as sendDataAndWaitResp, but success means a reply holding the
     * caller's expected text. In state 0, a reply that does not start with it is not final, and
     * the same command is sent again. In states 1 and 2, the reply is cut to begin at expected:
     * "xxOPOK12" with expected "OPOK" gives "OPOK12". The gateway type returns "OPER" without
     * sending.
     */
    public String sendDataAndWaitExpected(String msgToSend, int tim, int to, String expected) {
        DatagramSocket sockUdp;

        try {
            sockUdp = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }

        if (this.connectionType == ConnType.GATEWAY_NODE_JS) {
            try {
                sockUdp.close();
            } catch (Exception ignored) {
            }

            return "OPER";
        }

        try {
            sockUdp.setSoTimeout(to);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        String resp = "";
        String comando = msgToSend;
        int estado = 0;

        for (int intento = 1; intento <= tim; intento ++) {
            // (!)(!)(!) Ojo que en esta función hay ENVÍOS+RECEPCIONES anidados
            try {
                sendDatagram(sockUdp, comando); // El comando inicial
                resp = receiveMsg(sockUdp); // La respuesta al comando o al que hubiera en RF

                if (estado == 0) { // Estado inicial
                    if (resp.startsWith(expected)) { // ¿La última respuesta es la esperada?
                        break;
                    }
                } else if (estado == 1) { // Recuperando la respuesta tras un fallo
                    if (resp.contains(msgToSend)) { // El comando original está en RF: pedimos su resultado
                        comando = "OPRS/";
                        intento = 0;
                        estado = 2;
                    } else {
                        if (resp.contains(expected)) {
                            resp = resp.substring(resp.indexOf(expected));
                            break;
                        } else {
                            comando = msgToSend;
                            estado = 0; // Volvemos a estado inicial y re-enviamos
                        }
                    }
                } else if (estado == 2) { // Procesando el resultado pedido con OPRS/
                    // A state-2 reply without the expected text does not end the loop; "OPRS/" is
                    // sent again on the next try.
                    if (resp.contains(expected)) {
                        resp = resp.substring(resp.indexOf(expected));
                        break;
                    }
                } else {
                    resp = "OPER";
                    break;
                }
                // Reached only when no break happened, so a reply that is still unmatched on the
                // last try gives null.
                if (intento == tim) resp = null; // Ninguna respuesta esperada en todos los intentos
            } catch (Exception e) {
                if (e instanceof SocketTimeoutException) Log.i(LOG_TAG, "Fin intento " + intento + " ESPERANDO RESPUESTA ------");
                else Log.i(LOG_TAG, "Fin intento " + intento + ". (!)(!)(!) OJO - Excepci\u00f3n: " + e.getMessage());
                // Tras el primer fallo pasamos a recuperar la respuesta pendiente con OPRR/
                if(intento == 1 && estado != 2) estado = 1;

                // The command is set before the timeout change, so the next try asks for the
                // pending reply even if state stays 0.
                comando = "OPRR/";

                try {
                    sockUdp.setSoTimeout(500);
                    if(intento == tim) { // Y si en esta vuelta vamos a salir del bucle es porque ha habido timeout y no habrá respuesta
                        resp = null;
                        break;
                    }
                } catch (SocketException e1) {
                    e1.printStackTrace();
                    resp = null;
                    break;
                }
            }
        }

        try {
            sockUdp.close();
        } catch (Exception ignored) {
        }

        return resp;
    }

    /**
     * Same state machine as sendDataAndWaitResp, with the words "OK" and "ER" and a 200 ms wait
     * after failures; the gateway type goes to gwNodeJsRequest instead. In state 0, the test is
     * startsWith, but states 1 and 2 use contains, so a reply such as "OPOK" maps to "OK" there
     * and "OPER" maps to "ER".
     */
    public String sendRFAndWaitResp(String msgToSend, int tim, int to) {
        DatagramSocket sockUdp;

        try {
            sockUdp = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }

        if (this.connectionType == ConnType.GATEWAY_NODE_JS) {
            try {
                sockUdp.close();
            } catch (Exception ignored) {
            }

            return this.gwNodeJsRequest(msgToSend);
        }

        try {
            sockUdp.setSoTimeout(to);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        String resp = "";
        String comando = msgToSend;
        int estado = 0;

        for (int intento = 1; intento <= tim; intento ++) {
            // (!)(!)(!) Ojo que en esta función hay ENVÍOS+RECEPCIONES anidados
            try {
                sendDatagram(sockUdp, comando); // El comando inicial
                resp = receiveMsg(sockUdp); // La respuesta al comando o al que hubiera en RF

                if (estado == 0) { // Estado inicial
                    // Any reply that does not start with "OK" ends the call with "ER"; there is no
                    // resend from this state.
                    if (resp.startsWith("OK")) { // ¿La última respuesta es OK?
                        break;
                    }
                    resp = "ER"; // Si no es OK la última respuesta, retornamos ER
                    break;
                } else if (estado == 1) { // Recuperando la respuesta tras un fallo
                    if (resp.contains(msgToSend)) { // El comando original está en RF: pedimos su resultado
                        comando = "OPRS/";
                        intento = 0;
                        estado = 2;
                    } else {
                        if (resp.contains("OK") || resp.contains("ER")) {
                            if(resp.contains("OK")) resp = "OK";
                            else if(resp.contains("ER")) resp = "ER";
                            break;
                        } else {
                            comando = msgToSend;
                            estado = 0; // Volvemos a estado inicial y re-enviamos
                        }
                    }
                } else if (estado == 2) { // Procesando el resultado pedido con OPRS/
                    if (resp.contains("OK")) {
                        resp = "OK";
                        break;
                    }
                    else {
                        resp = "ER";
                        break;
                    }
                } else {
                    resp = "ER";
                    break;
                }
            } catch (Exception e) {
                if (e instanceof SocketTimeoutException) Log.i(LOG_TAG, "Fin intento " + intento + " ESPERANDO RESPUESTA ------");
                else Log.i(LOG_TAG, "Fin intento " + intento + ". (!)(!)(!) OJO - Excepci\u00f3n: " + e.getMessage());
                // Tras el primer fallo pasamos a recuperar la respuesta pendiente con OPRR/
                if(intento == 1 && estado != 2) estado = 1;

                try {
                    // The shortest wait of the send methods; it applies to every try after the
                    // first failure.
                    sockUdp.setSoTimeout(200);
                    if(intento == tim) { // Último intento sin respuesta
                        resp = null;
                        break;
                    }

                    comando = "OPRR/";
                } catch (SocketException e1) {
                    e1.printStackTrace();
                    resp = null;
                    break;
                }
            }
        }

        try {
            sockUdp.close();
        } catch (Exception ignored) {
        }

        return resp;
    }


    // ------------------------------------------------------------------------------ NODEJS GW

    private String gwNodeJsRequest(String request) {
        // nodeServerUsed 1 uses serverAlternateHandler, any other value uses server2Handler. The
        // result is the handler response's getRc() value, or null when the handler returns null.
        // The chosen handler field must be non-null, and it is null only if its host failed to
        // resolve in the constructor.
        String response = null;

        if (nodeServerUsed == 1) {
            NodeJsGwResponse gwResponse = serverAlternateHandler.request(request);
            if (gwResponse != null) response = gwResponse.getRc();
        } else {
            NodeJsGwResponse gwResponse = server2Handler.request(request);
            if (gwResponse != null) response = gwResponse.getRc();
        }

        return response;
    }


    /**
     * Asks with "OPIP/" through sendDataAndRcvResp's defaults, or through the gateway when that
     * type is set. A resolved reply is cached in the static field, so later calls on any instance
     * return it without sending. A null or empty reply, or a failed resolve, leaves the cache
     * null, so the next call asks again.
     */
    public String getRemotePublicAddress() {
        if (remotePublicAddress == null) {
            String resp = sendDataAndRcvResp("OPIP/");

            // Sin respuesta no se resuelve nada (getByName daría la dirección local)
            if (resp != null && !resp.isEmpty()) {
                try {
                    // A reply that is a literal IP address is parsed without a lookup; a hostname
                    // reply is resolved through DNS.
                    InetAddress remoteAddress = InetAddress.getByName(resp);
                    remotePublicAddress = remoteAddress.getHostAddress();
                } catch (Exception ignored) {
                }
            }
        }

        return remotePublicAddress;
    }
}
