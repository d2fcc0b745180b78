/*
 * An IntentService whose onStartCommand runs on the main thread before each intent is queued, then
 * onHandleIntent takes the intents one at a time on the worker thread. The two static sets carry
 * state between those threads: onStartCommand records each download's URI in queued and marks a
 * cancelled one in cancelled, and download reads cancelled before starting, after each buffer and
 * after the copy. Every outcome goes out through send, which copies the request's extras onto the
 * broadcast.
 */
package com.mellazo.ahmeddeedat;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URI at a time (HTTP GET) into the file TO_PATH, refusing the content types in
 * UNACCEPTABLE_MIME_TYPES. Each step is a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) carrying the request's extras. A CANCEL intent stops the download of its
 * FROM_URI, or is answered with CANCELLED at once when none is queued.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.mellazo.ahmeddeedat.extra.";
    private static final String CANCEL = "com.mellazo.ahmeddeedat.FileDownloader.action.CANCEL";
    /**
     * URIs whose download has been accepted but not yet finished; the synchronized wrapper is
     * needed because the main thread adds and the worker removes.
     */
    private static final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    /**
     * URIs a cancel arrived for while their download was queued or running.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Registering here, before the worker sees the intent, lets a cancel that arrives at any
        // later point find the URI.
        if (!CANCEL.equals(intent.getAction())) queued.add(uri);
        else if (queued.contains(uri)) cancelled.add(uri);
        else send("CANCELLED", intent, null);
        // A cancel is queued too (and skipped there), so the service stops only after it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has already had its whole effect in onStartCommand.
        if (CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        try {
            download(uri, intent);
        } finally {
            // Clearing both sets whatever the outcome lets a later request for the same URI start
            // fresh.
            queued.remove(uri);
            cancelled.remove(uri);
        }
    }

    private void download(String uri, Intent request) {
        if (cancelled.contains(uri)) {
            send("CANCELLED", request, null);
            return;
        }
        send("DOWNLOADING", request, null);
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Parameters are dropped and case folded, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg" before it is looked up in the refused list.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200–299 fails, e.g. a 404 reports "HTTP 404 Not Found".
            if (code / 100 != 2) {
                send("ERROR", request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            if (refused != null && refused.contains(type)) {
                send("ERROR", request, "Refused content type " + type);
                return;
            }
            // An unknown length (-1) becomes 0, so a TOTAL_BYTES of 0 means unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0, shown = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // A cancel is checked before each write, so at most one more buffer is read after
                // it.
                for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(uri); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Limits PROGRESS broadcasts to one per 500 ms of uptime.
                    if (SystemClock.uptimeMillis() - shown >= 500) {
                        progress(request, done, total);
                        shown = SystemClock.uptimeMillis();
                    }
                }
            }
            // A cancelled download leaves no partial file behind.
            if (cancelled.contains(uri)) {
                file.delete();
                send("CANCELLED", request, null);
                return;
            }
            // The final report gives the full byte count even when the last loop report was
            // skipped by the 500 ms limit.
            progress(request, done, total);
            send("DOWNLOADED", request, null);
        } catch (IOException e) {
            file.delete();
            send("ERROR", request, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void progress(Intent request, long done, long total) {
        // The counts go on a copy, so the request intent itself stays unchanged.
        Intent intent = new Intent(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        send("PROGRESS", intent, null);
    }

    private void send(String what, Intent request, String errorMessage) {
        Intent intent = new Intent("com.mellazo.ahmeddeedat.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null) intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
