/*
 * Stand-in for the Android Support Library class android.support.v4.app.ActivityCompat
 * (only the members the app calls): hands on to the framework's runtime-permission calls on
 * Activity.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * The result arrives in the activity's onRequestPermissionsResult(requestCode, ...).
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the library, which also handles API levels below 23, this calls the API 23
        // framework method directly.
        activity.requestPermissions(permissions, requestCode);
    }
}
