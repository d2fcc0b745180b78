package com.mellazo.ahmeddeedat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset file from its descriptor, which it closes; the listener gets null
 * when they cannot be read.
 */
class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements MetadataTaskHolder {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // The task reads one file, the first descriptor.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return InfoFetchTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Both are let go on every path; the descriptor is closed here, not by the caller.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
            try {
                file.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
