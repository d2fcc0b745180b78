/*
 * Runnable that closes dialog 3 on the owning Audio38728, then shows a long toast saying track
 * info could not be fetched.
 */
package com.mellazo.ahmeddeedat;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio38728 owner;

    TrackInfoErrorToast(Audio38728 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed before the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
