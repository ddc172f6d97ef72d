/*
 * Deletes this device's stored push token from the NMS server on the IntentService worker thread.
 * onHandleIntent reads the last stored token from the default shared preferences and passes it to
 * deleteRegistrationFromServer. On success it clears the stored token fields and marks the token
 * as not sent. Whether deletion succeeds, fails or throws, it then broadcasts
 * REGISTRATION_COMPLETE locally so listeners can stop waiting.
 */
package com.tallelix.myvario;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tallelix.myvario.comms.NMSConnection;
import com.tallelix.myvario.utils.Prefs;

public class UnRegistrationIntentService extends IntentService {

    private static final String TAG = "FCM_UnRegIntentService";

    public UnRegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this);
        
        try {
            // Borramos el TOKEN almacenado
            if (deleteRegistrationFromServer(sharedPreferences.getString(nexhoGCMPreferences.LAST_STORED_TOKEN, ""))) {
                sharedPreferences.edit().putString(nexhoGCMPreferences.TOKEN_VALUE, "").apply();
                sharedPreferences.edit().putString(nexhoGCMPreferences.LAST_STORED_TOKEN, "").apply();
                //Quitamos la correspondencia token guardado = último token almacenado
                sharedPreferences.edit().putBoolean(nexhoGCMPreferences.SENT_TOKEN_TO_SERVER, false).apply();
                Log.i(TAG, "FCM: Borrando del servidor NMS");
            }

        } catch (Exception e) {
            Log.i(TAG, "Failed to complete delete token", e);
        }
        
      //Notificar a la UI que la operación de borrado ha terminado
        Intent registrationComplete = new Intent(nexhoGCMPreferences.REGISTRATION_COMPLETE);
        // This is sent on every path, so a listener hears about completion even when the server
        // call failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

        Log.i(TAG, "FCM Borrado");
        
    }


    /**
     * Returns true for any non-null reply, whatever its content; null means the server gave no
     * answer.
     */
    private boolean deleteRegistrationFromServer(String token) {
    	NMSConnection connection = new NMSConnection(Prefs.getIdu(this));
    	Log.i(TAG, "IDU:" + Prefs.getIdu(this));
    	Log.i(TAG, "Borrar Token");
    	Log.i(TAG, "Enviando petición: DAT");
    	// The token is sent as a separate argument alongside this DAT command.
    	String rawNMSMsg = "DAT,MYVARIO/"; 		
    	String response = connection.sendtoNMSandRcvResp(rawNMSMsg, token);
    	if (response != null){
    		Log.i(TAG, "Respuesta: " + response);
    		return true;
    	}
    	else {
    		Log.i(TAG, "--- SIN RESPUESTA ---");
    	}
    	return false;
    	 
    }
    
    
}
