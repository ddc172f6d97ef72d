/*
 * Handles a Firebase token refresh by fetching the new token and syncing it with the NMS server
 * through NMSConnection, using the default SharedPreferences as shared state. If a stored token
 * differs from the new one, the server is first asked to remove the old one, and a missing reply
 * aborts the whole refresh. The new token is then stored locally, but it is registered with the
 * server, tagged with the system locale, only when the "sentTokenToServer" preference is true.
 */
package com.tallelix.myvario;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tallelix.myvario.comms.NMSConnection;
import com.tallelix.myvario.utils.Prefs;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.Locale;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "FCM_MyInstanceIDLS";

    /**
     * Called when the InstanceID token is updated; the new token is sent to the server.
     */
    @Override
    public void onTokenRefresh() {
        Log.i(TAG, "\n\n===============================");
        Log.i(TAG, "==== FCM - REFRESCAR TOKEN ====");
        Log.i(TAG, "===============================\n\n");
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "REFRESHED TOKEN: " + refreshedToken);

        sendRefreshedTokenToServer(refreshedToken);
    }

    /**
     * Replaces the previous token on the NMS server with the new one.
     *
     * @param token The new token.
     */
    private void sendRefreshedTokenToServer(String token) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        NMSConnection nms = new NMSConnection(Prefs.getIdu(MyInstanceIDListenerService.this));

        // Enviar token a NMS
        Resources systemResources = Resources.getSystem();
        Configuration configuration = systemResources.getConfiguration();
        // This is the device-wide locale from Resources.getSystem(), not the app's own, and its
        // toString form (for example "es_ES") is what goes into the registration message.
        Locale l2 = configuration.locale;
        Log.i(TAG, "Locale:" + l2);

        String oldToken = prefs.getString("", "");
        boolean sentTokenToServer = prefs.getBoolean("sentTokenToServer", false);

        Log.i(TAG, "NotificacionesActivas:" + sentTokenToServer);
        Log.i(TAG, "Token en DB:" + oldToken);

        // Es un refresh de token??
        if (oldToken.length() > 10) {
            // Reached only when the stored value is longer than 10 characters, which is treated as
            // a real earlier token; an identical token skips removal.
            if (!token.equals(oldToken)) { // existe un nuevo token!

                // Eliminar TOKEN anterior
                Log.i(TAG, "(!) TOKEN REFRESH -> Eliminando TOKEN anterior");
                String eliminarTokenAntiguoResult = nms.sendtoNMSandRcvResp("DAT,MYVARIO/", oldToken);
                if (eliminarTokenAntiguoResult == null) {
                    Log.i(TAG, "ERROR eliminando TOKEN anterior -> SIN RESPUESTA");
                    return;
                } else {
                    Log.i(TAG, "Respuesta a eliminando TOKEN anterior: " + eliminarTokenAntiguoResult);
                }
            }
        }

        prefs.edit().putString("", token).apply();
        prefs.edit().putString("", "").apply();

        // The flag defaults to false, so until notifications are enabled the token is kept locally
        // but never registered.
        if (!sentTokenToServer) {
            return;
        }

        // The message has the form "AAT,MYVARIO,<locale>,<token>/", for example
        // "AAT,MYVARIO,es_ES,abc/"; any reply containing "AAT_OK" counts as success, and null
        // means no response.
        String resp = nms.sendtoNMSandRcvResp("AAT,MYVARIO," + l2 + "," + token + "/", token);
        if (resp != null && resp.indexOf("AAT_OK") > -1) {
            Log.i(TAG, "\nTOKEN REFRESH -> OK\ntoken:" + token);

            prefs.edit().putString("", token).apply();
        }
        else {
            if (resp == null) {
                Log.i(TAG, "(!)(!) ERROR TOKEN REFRESH -> SIN RESPUESTA");
            }
            else {
                Log.i(TAG, "\n\n(!)(!) ERROR RESPUESTA TOKEN REFRESH -> "+resp+"\n\n");
            }
        }
    }
}
