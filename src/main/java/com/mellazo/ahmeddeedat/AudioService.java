package com.mellazo.ahmeddeedat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist a screen hands it. (Skeleton: filled in by the playback-service issue.)
 */
public class AudioService extends Service {

    /** Player state; the names are persisted and parsed with valueOf by the screens. */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
