package com.mellazo.ahmeddeedat;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a live stream's server and reads it into a TrackInfo. The page is
 * "/7.html" on the stream's host and port, a Shoutcast v1 style line in an HTML body:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * where the song title is the rest of the line and may hold commas.
 */
class MetadataTask extends AsyncTask<String, Void, TrackInfo> implements MetadataTaskHolder {
    // Failure codes for TrackInfoDownloader.DownloadListener.onFailed; both mark the stream as bad.
    static final int FETCH_FAILED = -1;
    static final int NOT_A_STATUS_PAGE = -3;
    // A status page is one short line; a server that sends more is not answering with one.
    private static final int MAX_PAGE_BYTES = 16384;

    private final TrackInfoDownloader.DownloadListener listener;
    private String url;
    private int failure;

    /** The listener gets the TrackInfo, or null when the fetch failed. */
    MetadataTask(final TrackInfoListener listener) {
        // This adapter ignores failures; after one, onDownloaded still runs with null.
        this(new TrackInfoDownloader.DownloadListener() {
            @Override
            public void onDownloaded(TrackInfo info) {
                listener.onTrackInfo(info);
            }

            @Override
            public void onFailed(String url, int code) {
            }
        });
    }

    MetadataTask(TrackInfoDownloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Kept for onFailed, which runs on the main thread.
        url = urls[0];
        String page;
        try {
            page = download(url);
        } catch (IOException e) {
            failure = FETCH_FAILED;
            return null;
        }
        TrackInfo info = parse(page);
        if (info == null) {
            failure = NOT_A_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // failure stays 0 on success; on failure onFailed comes first, then onDownloaded with
        // null.
        if (failure != 0) {
            listener.onFailed(url, failure);
        }
        listener.onDownloaded(info);
    }

    private static String download(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A Shoutcast v1 server sends the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 ends up as FETCH_FAILED.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + statusPage);
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The cap is checked before each read, so the page may run up to one buffer (4096
            // bytes) past it; the rest is never read.
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            in.close();
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The page's values, or null when the page is not a status page. */
    @SuppressWarnings("deprecation")
    private static TrackInfo parse(String page) {
        // Tags are stripped first; the limit of 7 keeps commas in the title, so
        // "5,1,9,100,7,128,Artist, Song" gives "Artist, Song".
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than seven fields means it is not a status page.
        if (values.length < 7) {
            return null;
        }
        try {
            TrackInfo info = new TrackInfo(values[6].trim());
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
