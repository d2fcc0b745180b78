/*
 * Stand-in for the support library's ActivityCompat (the support library is not served here):
 * the runtime-permission calls the screens make, handed on to the platform Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Needs API 23. ActivityCompat returns false on older versions.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** The answer arrives in the activity's onRequestPermissionsResult with the same request code. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
