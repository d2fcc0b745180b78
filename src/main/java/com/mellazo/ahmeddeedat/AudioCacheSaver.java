package com.mellazo.ahmeddeedat;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCache}) to that cache
 * file of the app's files folder and broadcasts SAVED, or ERROR when there is no such map or the
 * file cannot be written. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification the saver and the updater show while they run. */
    static Notification notification(Context context) {
        // Posted to the channel "audio_cache", which this builder does not create.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued. Id 2 differs from the updater's 3,
        // so each has its own notification.
        startForeground(2, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FILENAME");
        // The saver never reads the file; the map must already be registered under this name.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // reported as ERROR
        }
        Intent broadcast = new Intent("com.mellazo.ahmeddeedat.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, not the request's other extras.
        broadcast.putExtra("com.mellazo.ahmeddeedat.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
