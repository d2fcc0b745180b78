package com.mellazo.ahmeddeedat;

/**
 * Told of every change of an entry in an {@link AudioCacheMap}.
 */
public interface StatusListener {
    /**
     * key is the entry's map key; state is the state it changed to.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
