/*
 * Tracks activity lifecycle callbacks for the whole application to tell when it has gone to the
 * background. init registers one shared instance, and onActivityStopped sets a static flag once
 * stops catch up with starts. Only setApplicationIsInForeground clears that flag, so the flag
 * stays false until init has been called.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    // I use four separate variables here. You can, of course, just use two and
    // increment/decrement them instead of using four and incrementing them all.
    private static final String LOG_TAG = "MyLifecycleHandler";
    private int resumed;
    private int paused;
    private int started;
    private int stopped;

    private static boolean appGoesToBackground = false;

    private static MyLifecycleHandler instance = null;

    /**
     * Repeated calls return the first instance and never register it twice; the app argument is
     * ignored after the first call.
     */
    public static MyLifecycleHandler init(Application app) {
        if (instance == null) {
            instance = new MyLifecycleHandler();
            app.registerActivityLifecycleCallbacks(instance);
        }

        return instance;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        Log.w("test", "application is in foreground: " + (resumed > paused));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        Log.w("test", "application is visible: " + (started > stopped));

        // Example: two activities started and two stopped gives 2 <= 2, so nothing is visible and
        // the flag is set; the counters only ever grow.
        if (started <= stopped) {
            appGoesToBackground = true;

            Log.i(LOG_TAG, "\n\n ####**---- BACKGROUND!!!! start[" + started + "]  stop[" + stopped + "]----**####\n\n ");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }


    /**
     * The flag stays true after an activity starts again, because no lifecycle callback resets it;
     * callers must call setApplicationIsInForeground.
     */
    public static boolean isApplicationInBackground() {
        return appGoesToBackground;
    }

    public static void setApplicationIsInForeground() {
        appGoesToBackground = false;
    }

}
