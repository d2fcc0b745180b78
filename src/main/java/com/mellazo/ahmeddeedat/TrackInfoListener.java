package com.mellazo.ahmeddeedat;

/**
 * Receives the result of a track info task on the main thread; null means the fetch failed.
 */
interface TrackInfoListener {
    /**
     * Implementations must handle null before reading any field.
     */
    void onTrackInfo(TrackInfo info);
}
