package com.mellazo.ahmeddeedat;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{
    final Audio38729 audio;

    TrackInfoErrorTask(Audio38729 audio2) {
        audio = audio2;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio38729 audio38729infotaskerror = audio;
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio38729infotaskerror, R.string.unable_to_get_track_info, 1).show();
    }
}
