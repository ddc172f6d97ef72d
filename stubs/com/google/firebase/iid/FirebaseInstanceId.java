/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (only the members the app
 * calls). There is no Firebase server here: the push token is made on the device (a random UUID
 * on first use) and kept in the app's SharedPreferences, so it stays the same across runs until
 * the app data is cleared.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId sInstance;

    private final Context mContext;

    private FirebaseInstanceId(Context context) {
        mContext = context;
    }

    /**
     * Like the real one, it needs no Context: it uses the running application.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        Context app = currentApplication();
        if (sInstance == null || sInstance.mContext != app) { // a new application (tests)
            sInstance = new FirebaseInstanceId(app);
        }
        return sInstance;
    }

    /**
     * @return this device's push token, made and stored on the first call.
     */
    public synchronized String getToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseInstanceId: no running application", e);
        }
        throw new IllegalStateException("FirebaseInstanceId: no running application");
    }
}
