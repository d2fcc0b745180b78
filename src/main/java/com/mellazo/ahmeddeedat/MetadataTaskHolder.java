package com.mellazo.ahmeddeedat;

/**
 * The running track info task, whichever kind it is; AsyncTask's own cancel implements it.
 */
interface MetadataTaskHolder {
    /**
     * Matches AsyncTask.cancel, so both task classes need no code for it.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
