package com.mellazo.ahmeddeedat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's theme and name as the screens show them.
 */
class ThemeHelper {

    /** The theme of the activity (its own, else the app's); the app's theme for any other context. */
    static int getThemeId(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // getThemeResource gives the activity's own theme, or the app's when the activity
                // sets none.
                return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: falls back to the app's theme
            }
        }
        // This is 0 when the app declares no theme.
        return context.getApplicationInfo().theme;
    }

    /** The app's name as the launcher shows it; the theme does not change it here. */
    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
