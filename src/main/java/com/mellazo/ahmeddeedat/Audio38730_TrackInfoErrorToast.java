/*
 * As a Runnable, removes dialog 3 from the Audio38730 screen, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mellazo.ahmeddeedat;

import android.widget.Toast;

final class Audio38730_TrackInfoErrorToast implements Runnable {
    final Audio38730 outer;

    Audio38730_TrackInfoErrorToast(Audio38730 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
