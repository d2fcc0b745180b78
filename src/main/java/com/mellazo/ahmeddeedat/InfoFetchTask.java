package com.mellazo.ahmeddeedat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL; the listener gets null when they cannot be read.
 */
class InfoFetchTask extends AsyncTask<String, Void, TrackInfo> implements MetadataTaskHolder {
    private final TrackInfoListener listener;

    InfoFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with a header map is the one that reads from a network URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The tags are already read, so a failed release changes no result.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /** The tags of the retriever's source, with "artist – title" as the one-line caption. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Artist "A", title "B" gives "A – B"; with only one of them, that one alone; with
        // neither, "".
        TrackInfo info = new TrackInfo(artist.length() > 0 && title.length() > 0 ? artist + " – " + title : artist + title);
        info.title = title;
        info.artist = artist;
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so the length checks never see null.
        return value != null ? value.trim() : "";
    }
}
