/*
 * Stand-in for the Android Support Library class android.support.v4.content.ContextCompat
 * (only the member the app calls): hands on to the framework's Context.checkSelfPermission.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    protected ContextCompat() {
    }

    /**
     * @return PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        // Unlike the library, this needs API 23.
        return context.checkSelfPermission(permission);
    }
}
