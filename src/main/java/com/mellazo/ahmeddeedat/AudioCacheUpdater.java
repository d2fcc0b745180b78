package com.mellazo.ahmeddeedat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one: in the map registered under that name, else in the file itself, and
 * saves the file. Broadcasts SAVED (or ERROR) with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued. Id 3 differs from the saver's 2.
        startForeground(3, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // The registered map comes first, so its changes in memory are kept. Otherwise the
            // file is read, or an empty map is used so that a first download still creates the
            // file.
            if (map == null) map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename)
                    : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // Only the file's name is stored; lookups prefix the cache folder. So a PATH outside
            // that folder is not found again.
            map.setFileName(key, new File(intent.getStringExtra("com.mellazo.ahmeddeedat.extra.PATH")).getName());
            map.setHasFile(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            // reported as ERROR
        }
        Intent broadcast = new Intent("com.mellazo.ahmeddeedat.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, including AUTOPLAY and AUTOPLAY_INTENT, for whoever acts on
        // the download.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
