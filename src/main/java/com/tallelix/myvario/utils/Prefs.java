/*
 * Reads the app's private preferences file; getIdu returns the value stored under the idU key, or
 * null when none is stored.
 */
package com.tallelix.myvario.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    public static SharedPreferences get(Context context){
        return context.getSharedPreferences("ShPrefIDs",Context.MODE_PRIVATE);
    }

    public static String getIdu(Context context){
        return context.getSharedPreferences("ShPrefIDs",Context.MODE_PRIVATE).getString("idU",null);
    }
}
