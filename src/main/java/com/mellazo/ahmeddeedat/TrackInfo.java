package com.mellazo.ahmeddeedat;

/**
 * What the track info dialog shows besides the item's own fields: the status of a live stream's
 * server (Shoutcast/Icecast style), or the tags read from a file. Unknown strings are "".
 */
class TrackInfo {
    /**
     * Its fields are mutable and shared, so changing them changes every "no data" result.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    // Stream data; status != 0 means the stream is on air.
    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    // Tag data.
    String title = "", artist = "", album = "", year = "", description = "";

    private final String streamTitle;

    TrackInfo(String streamTitle) {
        // Null is stored as "" so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The shared "no data" instance; callers compare with it by identity. */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** The song now on air for a stream, or a one-line caption for a file's tags; never null. */
    String getStreamTitle() {
        return streamTitle;
    }
}
