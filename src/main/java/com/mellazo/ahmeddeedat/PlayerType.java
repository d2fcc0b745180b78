package com.mellazo.ahmeddeedat;

/**
 * How the audio screens play their tracks; sent to the playback service as its ordinal.
 */
enum PlayerType {
    /**
     * Sent as its ordinal, so reordering constants or inserting one before STREAM changes what the
     * service receives.
     */
    STREAM
}
