package com.mellazo.ahmeddeedat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and storage state, read from the system at each call. The audio cache service hands
 * it the application context once, in its onCreate, so callers pass none.
 */
final class NetworkState {
    /**
     * Null until init runs; until then every check returns false.
     */
    static Context context;

    static void init(Context c) {
        // The application context lives as long as the process, so holding it statically keeps no
        // service alive.
        context = c.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** A network is there, connected or about to connect. */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // Only Wi-Fi counts; any other connected network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The audio cache directory (in the app's files folder) exists or can be made. */
    static boolean isStorageReady() {
        File dir = AudioCacheMap.cacheDir();
        // Makes the directory when it is missing; false when there is no path or it cannot be
        // made.
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }
}
