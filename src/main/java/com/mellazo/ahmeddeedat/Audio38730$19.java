package com.mellazo.ahmeddeedat;

import android.widget.Toast;

final class Audio38730$19 implements Runnable {
    final Audio38730 outer;

    Audio38730$19(Audio38730 audio_38730) {
        this.outer = audio_38730;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
