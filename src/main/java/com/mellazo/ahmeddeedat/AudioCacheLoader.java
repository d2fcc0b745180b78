package com.mellazo.ahmeddeedat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files folder (format: {@link AudioCacheMap}) and
 * registers the map with {@link AudioCacheService#putCache} before it broadcasts LOADED;
 * FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read. Every result carries
 * the request's extras (FILENAME, MERGE_AND_DELETE). Requests are handled one after another.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        // A missing file is FILE_NOT_FOUND, not ERROR. No map is registered in that case.
        if (getFileStreamPath(filename).exists()) {
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mellazo.ahmeddeedat.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can tell which file it was and whether
        // MERGE_AND_DELETE was asked.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
