package com.mellazo.ahmeddeedat;

/**
 * One entry of an audio cache index: what is known about one track URI.
 */
public class CacheItem {
    /** Download and player states of a track; the name travels in STATUS_CHANGE broadcasts. */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** True while the track's file is kept in the cache. */
    public boolean pinned;
    /** Name of the cached file inside the cache directory, "" when none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Saved size or playback progress of the track; 0 resets it. */
    public int size;

    /** A blank entry for a URI the index does not hold. */
    public static CacheItem empty() {
        // A new object on each call, so a caller may change it without touching any other blank
        // entry.
        return new CacheItem();
    }

    /**
     * Every field is a primitive, a String or an enum, so the copy shares nothing that can change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.fileName = fileName;
        item.state = state;
        item.size = size;
        return item;
    }
}
