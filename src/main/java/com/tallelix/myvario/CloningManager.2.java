package com.tallelix.myvario;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.programs.Program;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.ParseXMLHandler;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.Scene;
import com.tallelix.myvario.utils.dbentities.Sensor;
import com.tallelix.myvario.utils.dbentities.Zone;
import java.io.StringReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CloningManager {

    private String LOG_TAG = "CloningManager";
    private NexhoApplication application;
    Context context;
    private Cursor mCursor;

    private String[] ipToArray(String ip) {
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        byte[] ipAddr = addr.getAddress();
        String[] ipAddrInt = {"", "", "", ""};
        ipAddrInt[0] = Integer.toString(ipAddr[0] & 0xFF);
        ipAddrInt[1] = Integer.toString(ipAddr[1] & 0xFF);
        ipAddrInt[2] = Integer.toString(ipAddr[2] & 0xFF);
        ipAddrInt[3] = Integer.toString(ipAddr[3] & 0xFF);
        return ipAddrInt;
    }

    /*-----------------------------------------------------------------------------
    *
    * Función: cloneInfoFromAnotherApp
    *
    * Descripción: Recibo por UDP (puerto 6654) la información enviada por otra app, en
    *               paquetes de un máximo de 1500 bytes. Cuando la recibo entera respondo
    *               con un ACK y grabo los nombres de zonas, cargas, escenas y sensores, y
    *               los programas de calefacción.
    *
    *  Cada mensaje tiene sus campos separados por comas:
    *
    *  Campos 0, 1 y 4: vacíos.
    *  Campo 2: número de paquete.
    *  Campo 3: número total de paquetes (se lee en el paquete 0).
    *  Campo 5: fragmento del XML.
    */

    public Constants.ServerRespCode cloneInfoFromAnotherApp() {
        try {
            DatagramPacket packetReceived;
            byte[] buffer = new byte [1500];
            packetReceived = new DatagramPacket(buffer, buffer.length);
            DatagramSocket mDatagramSocket = null;
            boolean operationFinished = false;
            boolean primerPaquete = true;
            String xmlMessage = "";
            int numPaquetes = -1;
            int numPaqueteRecibido = -1;

            try {
                mDatagramSocket = new DatagramSocket(6654);
                mDatagramSocket.setSoTimeout(45000);

                // Recibo los paquetes de forma correcta
                while (!operationFinished) {
                    // Tras el primer paquete solo espero 5 segundos por el siguiente
                    if (!primerPaquete) {
                        mDatagramSocket.setSoTimeout(5000);
                    }
                    mDatagramSocket.receive(packetReceived);
                    String message = new String(packetReceived.getData(), 0,
                            packetReceived.getLength(), "UTF-8");
                    Log.i(LOG_TAG, "Paquete recibido: " + message);

                    String [] arrayMessages = message.split(",");

                    if (arrayMessages.length > 5 && arrayMessages[0].equals("") && arrayMessages[1].equals("") && arrayMessages[4].equals("") ) {
                        int numPaqueteActual = Integer.parseInt(arrayMessages[2]);

                        if (numPaqueteActual == 0 && numPaquetes == -1) {
                            numPaquetes = Integer.parseInt(arrayMessages[3]);
                            xmlMessage = arrayMessages[5];
                            Log.i(LOG_TAG, "Numero total de paquetes a recibir: " +
                                          numPaquetes);
                            numPaqueteRecibido = numPaqueteActual;

                        } else if (numPaqueteActual <= numPaqueteRecibido) {
                            Log.i(LOG_TAG, "Recibido paquete duplicado");
                        } else if (numPaqueteActual == numPaqueteRecibido + 1){
                            Log.i(LOG_TAG, "Recibido paquete: " +
                                    numPaqueteActual);
                            xmlMessage = xmlMessage + arrayMessages[5];
                            numPaqueteRecibido = numPaqueteActual;
                        }

                        if (numPaquetes != -1) {
                            if (numPaquetes <= numPaqueteRecibido) {
                                operationFinished = true;
                                try {
                                    UDPConnection conWithServer = new UDPConnection(Prefs.getIdu(context),
                                        application.getNodeServerInUse(), 6654,
                                                                                    packetReceived.getAddress().
                                                                            getHostAddress(), UDPConnection.ConnType.LAN);

                                    conWithServer.sendDatagram("ACK");
                                } catch (Exception e) {
                                    Log.e(LOG_TAG,"WantToReceiveTask",e);
                                }

                                break;
                            }
                        }

                    } else {
                        return Constants.ServerRespCode.ER;
                    }
                    primerPaquete = false;
                }

                Log.i(LOG_TAG, "XML recibido: " + xmlMessage);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();

                XMLReader xr = sp.getXMLReader();
                // No se resuelven entidades externas del XML recibido
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    Log.w(LOG_TAG, "El parser no admite desactivar las entidades externas");
                }
                ParseXMLHandler handler = new ParseXMLHandler();
                xr.setContentHandler(handler);

                xr.parse(new InputSource(new StringReader(xmlMessage)));

                // Zonas, cargas, escenas, sensores y programas de calefacción recibidos
                LinkedList<Zone> zonesArray = handler.getZonesArray();
                LinkedList<Zone> zoneLoadsArray = handler.getZoneLoadsArray();
                LinkedList<Scene> generalScenesArray = handler.getGeneralScenesArray();
                LinkedList<Sensor> sensorsArray = handler.getSensorsArray();
                LinkedList<Program> heatingProgramsArray = handler.getHeatingProgramsArray();

                ContentValues recordValues = new ContentValues();

                for (Zone aZonesArray : zonesArray) {
                    recordValues.put("name", aZonesArray.getName());
                    application.getDb().update("Zone", recordValues, "identifier=?",
                                new String[]{String.valueOf(aZonesArray.getCode())});
                    recordValues.clear();
                }

                for (Zone aZoneLoadsArray : zoneLoadsArray) {
                    recordValues.put("name", aZoneLoadsArray.getName());
                    application.getDb().update("ZoneLoad", recordValues, "identifier=?",
                                new String[]{String.valueOf(aZoneLoadsArray.getCode())});
                    recordValues.clear();
                }

                for (Scene aGeneralScenesArray : generalScenesArray) {
                    recordValues.put("name", aGeneralScenesArray.getName());
                    application.getDb().update("Scene", recordValues, "identifierGeneralScene=?",
                            new String[]{String.valueOf(aGeneralScenesArray.getIdGeneralScene())});
                    recordValues.clear();
                }


                for (Sensor aSensorsArray : sensorsArray) {
                    recordValues.put("name", aSensorsArray.getName());
                    application.getDb().update("SecurityModule", recordValues, "moduleType=? AND associatedZone=?",
                            new String[]{String.valueOf(aSensorsArray.getType()), String.valueOf(aSensorsArray.getAssociatedZone().getCode())});
                    recordValues.clear();
                }
                // Borro todos los programas de calefacción existentes
                deleteHeatingPrograms();

                for (Program aHeatingProgramsArray : heatingProgramsArray) {
                    mCursor = application.getDb()
                            .query("Program", null, "programType=199 AND associatedZone=?",
                                    new String[]{String.valueOf(aHeatingProgramsArray.associatedZone)}, null, null, null);

                    if (!mCursor.moveToFirst()) {
                        recordValues.put("status", aHeatingProgramsArray.getStatus());
                        recordValues.put("programType", 199);
                        recordValues.put("associatedZone", aHeatingProgramsArray.getAssociatedZone());
                        aHeatingProgramsArray.id = (int) application.getDb().insertOrThrow("Program",
                                null, recordValues);
                    } else {
                        // Si el programa ya existe reutilizo su id
                        aHeatingProgramsArray.id = mCursor.getInt(0);
                    }
                    recordValues.clear();

                    recordValues.put("block1Command",
                            aHeatingProgramsArray.programDay.block1Command);
                    recordValues.put("block1Init",
                            aHeatingProgramsArray.programDay.block1Init);
                    recordValues.put("block1Finish",
                            aHeatingProgramsArray.programDay.block1Finish);
                    recordValues.put("block2Command",
                            aHeatingProgramsArray.programDay.block2Command);
                    recordValues.put("block2Init",
                            aHeatingProgramsArray.programDay.block2Init);
                    recordValues.put("block2Finish",
                            aHeatingProgramsArray.programDay.block2Finish);
                    recordValues.put("block3Command",
                            aHeatingProgramsArray.programDay.block3Command);
                    recordValues.put("block3Init",
                            aHeatingProgramsArray.programDay.block3Init);
                    recordValues.put("block3Finish",
                            aHeatingProgramsArray.programDay.block3Finish);
                    recordValues.put("block4Command",
                            aHeatingProgramsArray.programDay.block4Command);
                    recordValues.put("block4Init",
                            aHeatingProgramsArray.programDay.block4Init);
                    recordValues.put("block4Finish",
                            aHeatingProgramsArray.programDay.block4Finish);
                    recordValues.put("block5Command",
                            aHeatingProgramsArray.programDay.block5Command);
                    recordValues.put("block5Init",
                            aHeatingProgramsArray.programDay.block5Init);
                    recordValues.put("block5Finish",
                            aHeatingProgramsArray.programDay.block5Finish);
                    recordValues.put("block6Command",
                            aHeatingProgramsArray.programDay.block6Command);
                    recordValues.put("block6Init",
                            aHeatingProgramsArray.programDay.block6Init);
                    recordValues.put("block6Finish",
                            aHeatingProgramsArray.programDay.block6Finish);
                    recordValues.put("dayOfWeek",
                            aHeatingProgramsArray.programDay.day);
                    recordValues.put("associatedProgram",
                            aHeatingProgramsArray.id);
                    application.getDb().insertOrThrow("ProgramDayDB", null, recordValues);
                    recordValues.clear();
                }
            } catch (SocketTimeoutException ste) {
                Log.w(LOG_TAG, "SocketTimeoutException en cloneInfoFromAnotherApp()");
                return Constants.ServerRespCode.CONN_ERR;
            } catch (BindException e) {
                Log.e(LOG_TAG, "BindException en cloneInfoFromAnotherApp()");
                return Constants.ServerRespCode.ER;
            } catch (SAXException e) {
                Log.e(LOG_TAG, "Error al parsear la info recibida", e);
                return Constants.ServerRespCode.ER;
            } catch (Exception ex) {
                ex.printStackTrace();
                return Constants.ServerRespCode.ER;
            }  finally {
                if (mDatagramSocket != null) {
                    if (!mDatagramSocket.isClosed()) {
                        mDatagramSocket.close();
                    }
                    if (mDatagramSocket.isConnected()) {
                        mDatagramSocket.disconnect();
                    }
                }
            }

            return Constants.ServerRespCode.OK;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /*-------------------------------------------------------------------------
    Función: deleteHeatingPrograms
    Descripción: Antes de añadir los programas realizo un simulacro de
    transacción.Borro todos los programas de mi base de datos UNA VEZ
    que sé de cierto que he recibido TODOS los programas.
    */
    private boolean deleteHeatingPrograms () {
        try {
            mCursor = application.getDb().query("Program", new String[]{"id"},
                    "programType=199",
                    null, null, null, null);

            if (mCursor.moveToFirst()) {
                do {
                    application.getDb().delete("ProgramDayDB", "associatedProgram=" +
                                    mCursor.getInt(0), null);
                } while (mCursor.moveToNext());
            }

            application.getDb().delete("Program", "programType=199", null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (mCursor != null) {
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
            }
        }
        return true;
    }

    /*-------------------------------------------------------------------------
    Función generalSceneAlreadyExists: Es una escena general y está sincronizada.
      Compruebo si se encuentra en mi simulacro de transacción. Devuelve el id de
      éste simulacro de transacción.
    */
    private int generalSceneAlreadyExists(int identifierGeneralScene) {
        String selection  = "sceneType=" + 0 +
                " AND identifierGeneralScene=" +
                identifierGeneralScene;

        String [] columns = {"id"};

        mCursor = null;

        mCursor = application.getDb().query("Scene", columns, selection, null,
                null, null, null);

        if (mCursor != null && mCursor.moveToFirst()) {
            return mCursor.getInt(0);
        }

        return -1;

    }

    /*-------------------------------------------------------------------------
    Función getIntArray:
    A partir de un cursor devuelvo un array de enteros con los valores indicados
    dentro esta.
    */
    private int[] getIntArray(int size, int columnIndex) {
        int[] arrayInts = new int [size];

        if(mCursor.moveToFirst())
        {
            int i = 0;
            do
            {
                arrayInts[i++] = mCursor.getInt(columnIndex);
            } while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            if (!mCursor.isClosed()) {
                mCursor.close();
            }
        }
        return arrayInts;
    }

    public void finish() {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    @SuppressLint("DefaultLocale")
    private String getDefaultIP () {
        boolean isWifiNetworkActive = false;

        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Context ctx = application.getApplicationContext();

        if (activeNetInfo != null) {
            // connected to wifi
            if (activeNetInfo.isConnected()) {
                isWifiNetworkActive = true;
            }
        }

        if (isWifiNetworkActive) {
            WifiManager wifiManager =
                    (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();

            String nativeIP = String.format("%d.%d.%d.",
                    (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff));
            nativeIP = nativeIP + String.format("%d", 246);

            return nativeIP;
        } else {
            return null;
        }
    }
}
