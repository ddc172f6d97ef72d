/*
 * A background service that fetches the Firebase instance-ID token, sends it to the NMS server,
 * and records the outcome in the default shared preferences under "sentTokenToServer".
 * onHandleIntent runs on the IntentService worker thread, clears the flag, gets the token and
 * calls sendRegistrationToServer, which sets the flag true only for a reply containing "AAT_OK".
 * Whether it succeeds or fails, it ends by broadcasting "registrationComplete" locally.
 */
package com.tallelix.myvario;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tallelix.myvario.comms.NMSConnection;
import com.tallelix.myvario.utils.Prefs;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "FCM_RegIntentService";

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try{
            // Cleared first so that any failure further on leaves the flag false.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();

            String token = FirebaseInstanceId.getInstance().getToken();
            sharedPreferences.edit().putString("", token).apply();
            sharedPreferences.edit().putString("", "").apply();

            Log.i(TAG, "Enable PUSH -> TOKEN received");

            sendRegistrationToServer(token);

        } catch (Exception e) {
            Log.i(TAG, "Enable PUSH -> Failed to complete token registration", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent on the success and failure paths alike, so listeners learn only that the attempt
        // ended and must read the flag to see how.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Sends the registration token to the NMS server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Do network operation
        NMSConnection connectionNMS = new NMSConnection(Prefs.getIdu(this));
        String response = "";
        String msg = "";

        // Resources.getSystem() gives the device's system locale, not the application's.
        Locale currentLanguage = Resources.getSystem().getConfiguration().locale;
        Log.i(TAG, "Enable PUSH -> Locale:" + currentLanguage);
        // For example, locale es_ES and token T produce "AAT,MYVARIO,es_ES,T/".
        msg = "AAT,MYVARIO," + currentLanguage + "," + token + "/";

        response = connectionNMS.sendtoNMSandRcvResp(msg, token);

        if (response == null) {
            Log.i(TAG, "(!)(!) ERROR Enable PUSH -> SIN RESPUESTA");
            sp.edit().putBoolean("sentTokenToServer", false).apply();
        }else if (response.indexOf("AAT_OK") > -1) {
            Log.i(TAG, "\nEnable PUSH -> OK");

            sp.edit().putString("", token).apply();
            sp.edit().putBoolean("sentTokenToServer", true).apply();
        }else {
            Log.i(TAG, "\n\n(!)(!) ERROR RESPUESTA Enable PUSH ->  " + response + "\n\n");
            sp.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }
}
