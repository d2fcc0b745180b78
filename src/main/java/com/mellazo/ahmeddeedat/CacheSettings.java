package com.mellazo.ahmeddeedat;

/**
 * When the cache may keep files and restart queued downloads, as the system allows it now.
 */
final class CacheSettings {
    /** Cached files can be kept: the cache storage is usable. */
    static boolean isEnabled() {
        // Checked afresh on each call; this may create the cache directory.
        return NetworkState.isStorageReady();
    }

    /** Queued downloads may be started again: a network is connected. */
    static boolean isQueueEnabled() {
        return NetworkState.isConnected();
    }
}
