/*
 * Turns device action codes and parameter values into display text, and offers static helpers for
 * Wi-Fi state, screen size, pixel conversion, hiding the soft keyboard and double-tap guarding.
 * getActionAsString takes the value text from getTextualInstructionWithUnits and wraps it in a
 * localized format string chosen by action code. Only that method needs the Context held by an
 * instance; every static helper takes its own Context or View.
 */
package com.tallelix.myvario.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tallelix.myvario.R;

import java.lang.reflect.Field;

public class Utils {

    private Context context;

    public Utils(Context context){
        this.context = context;
    }

    /**
     * For actions 199, 201 and 202 the value text is inserted into a format string; for 201 it
     * comes from the default percentage table, since the other method has no case for 201. Any
     * other action discards that text and picks by value alone, e.g. value 2 gives the off string
     * and every other value the on string.
     */
    public String getActionAsString(int action, int value, int st){

        String actAsString = getTextualInstructionWithUnits(action,value, st);

        switch (action) {

            case 199: // si es temperatura

                actAsString = String.format(context.getString(R.string.temp_to_string_value_no_c), actAsString);

                break;

            case 201://si es sensor luz

                actAsString = String.format(context.getString(R.string.ligths_to_string_value), actAsString);

                break;

            case 202://si es persiana

                actAsString = String.format(context.getString(R.string.blinds_to_string_value), actAsString);

                break;

            default: // si es un interruptor

                if (value == 2) { // si es apagado
                    actAsString = context.getString(R.string.fav_load_off);//"Apagado";
                }else{ // si es encendido
                    actAsString = context.getString(R.string.fav_load_on);//"Encendido";
                }


                break;
        }

        return actAsString;

    }

    /**
     * Returns the empty string when no inner case matches the parameter, e.g. function 202 with
     * parameter 3.
     */
    public static String getTextualInstructionWithUnits(int Function, int Parameter, int TerminalType){

        String response="";

        switch (Function){
            // Code 232 falls through to share the on/off mapping of 200: parameter 1 is ON and any
            // other value is OFF.
            case 232://SubIn9Sw2AcciónEspecial
            case 200://LUZ

                switch (Parameter){
                    case 1: response = "ON"; break;
                    default: response = "OFF"; break;
                }

                break;
            // Sitting before cases 199 and 202 does not stop them matching, since a switch jumps
            // by value. Parameters 1 and 15 both give "100 %", 2 gives OFF, and 5 to 14 step by 10
            // % from "0 %" to "90 %".
            default:

                switch (Parameter){
                    case 1: response = "100 %";break;
                    case 2: response = "OFF";break;
                    case 5: response = "0 %";break;
                    case 6: response =  "10 %";break;
                    case 7: response =  "20 %";break;
                    case 8: response =  "30 %";break;
                    case 9: response =  "40 %";break;
                    case 10: response =  "50 %";break;
                    case 11: response =  "60 %";break;
                    case 12: response =  "70 %";break;
                    case 13: response =  "80 %";break;
                    case 14: response =  "90 %";break;
                    case 15: response =  "100 %";break;
                }

                break;

            case 199://TEMPERATURA
                // Terminal types 0x24 and 0x88 show Fahrenheit with 0x20 as the off value; all
                // others show Celsius with 0 as off, e.g. parameter 21 gives "21 ºC".
                if (TerminalType==0x24 || TerminalType==0x88){

                    if (Parameter==0x20){
                        response = "OFF";
                    }else{
                        response = String.valueOf(Parameter) + " ºF";
                    }

                }else{
                    if (Parameter==0){
                        response = "OFF";
                    }else{
                        response = String.valueOf(Parameter) + " ºC";
                    }

                }

                break;

            // Uses the same table as the default branch.
            case 202://PERSIANAS

                switch (Parameter){
                    case 1: response = "100 %";break;
                    case 2: response = "OFF";break;
                    case 5: response = "0 %";break;
                    case 6: response =  "10 %";break;
                    case 7: response =  "20 %";break;
                    case 8: response =  "30 %";break;
                    case 9: response =  "40 %";break;
                    case 10: response =  "50 %";break;
                    case 11: response =  "60 %";break;
                    case 12: response =  "70 %";break;
                    case 13: response =  "80 %";break;
                    case 14: response =  "90 %";break;
                    case 15: response =  "100 %";break;
                }

                break;
        }

        return response;

    }

    public static boolean isWifiConnected(Context context) {
        boolean WIFI = false;
        ConnectivityManager CM = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = CM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo(TYPE_WIFI) can return null on devices without Wi-Fi, which counts as
        // not connected.
        if (networkInfo != null && networkInfo.isConnected()) {
            WIFI = true;
        }
        return WIFI;
    }

	/**
	 * Reads Configuration.screenLayout by reflection and keeps its low four bits, the screen-size
	 * part; only the xlarge size value 4 returns true, and any reflection failure returns false.
	 */
	public static boolean isXlargeScreen(Context context){
        int SCREENLAYOUT_SIZE_XLARGE = 4;
        try {
            Configuration config = context.getResources().getConfiguration();
            Field f = config.getClass().getDeclaredField("screenLayout");
            int SCREENLAYOUT_SIZE_MASK = 0xf;

            int screenSize = (f.getInt(config) & SCREENLAYOUT_SIZE_MASK);
            if (screenSize == SCREENLAYOUT_SIZE_XLARGE) {
                return true;
            }
        } catch (Exception ignored) {

        }

        return false;

	}

    /**
     * Returns the raw four-bit size value from the same reflective read, or 1 when the read fails.
     */
    public static int screenType(Context context){

        int result = 1;//valor por defecto
        try {
            Configuration config = context.getResources().getConfiguration();
            Field f = config.getClass().getDeclaredField("screenLayout");
            int SCREENLAYOUT_SIZE_MASK = 0xf;

            result = (f.getInt(config) & SCREENLAYOUT_SIZE_MASK);
        } catch (Exception ignored) {

        }

        return result;

    }

    /**
     * Divides by display density, e.g. 300 px at density 2.0 gives 150.0.
     */
    public static float pixelsToDip(int pixels, Context context) {

        float scale = context.getResources().getDisplayMetrics().density;
        return (pixels / scale);
    }

    /**
     * Does nothing when no view has focus, because the window token is taken from the focused
     * view.
     */
    public static void hideKeyboard(@NonNull Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void noDoubleClick(View view){
        Utils.noDoubleClick(view, 1000L);
    }

    /**
     * The Handler is tied to the calling thread's Looper, so call this from a thread that has one,
     * such as the main thread. The view stays unclickable for delayMs; the one-argument overload
     * uses 1000 ms.
     */
    public static void noDoubleClick(final View v, long delayMs) {
        v.setClickable(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
            }
        }, delayMs);
    }

}
