/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from the intent. setSound picks the public folder for the type, and
 * copy writes the track there, either from the app's assets or over HTTP. setSound then replaces
 * any MediaStore row for that path and makes the new row the system default for the type. A false
 * result or a caught IOException or SecurityException ends in the ERROR broadcast; only a full run
 * sends RINGTONE_SET, and no state is kept between intents.
 */
package com.mellazo.ahmeddeedat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4, as in
 * RingtoneManager). The track, an asset in the playlist's AUDIO_FOLDER or a remote file, is copied
 * into the public folder for that sound type, registered with MediaStore and made the default.
 * The result is a local broadcast: RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra and broadcast action this service reads or sends, so senders and
     * listeners must build the same full strings.
     */
    private static final String PREFIX = "com.mellazo.ahmeddeedat.SetRingtoneService.";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        // The name passed to IntentService names its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM gives null, and the null check below then sends ERROR without
        // touching storage.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing RINGTONE_TYPE reads as 0, which matches none of the three types, so setSound
        // returns false.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        boolean set = false;
        try {
            // The && short-circuits, so setSound is only called with a non-null item.
            set = item != null && setSound(item, folder, type);
        } catch (IOException | SecurityException e) {
            // The failure is only logged; the broadcast below still goes out, with ERROR because
            // set stayed false.
            Log.w(TAG, "Could not set " + (item != null ? item.uri : null) + " as sound type " + type, e);
        }
        // Sent after a success and after each caught failure alike, so the caller gets one answer
        // per handled intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
    }

    /**
     * getExternalStoragePublicDirectory and the DATA column are deprecated APIs, hence the
     * suppression. The method returns false without writing for an unknown type or a live stream,
     * and lets copy failures propagate as IOException.
     */
    @SuppressWarnings("deprecation")
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Maps the type to its public folder: 1 gives Ringtones, 2 Notifications, 4 Alarms. Any
        // other value, such as TYPE_ALL (7), gives null.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        // A live stream has no file to copy, so it is refused in the same way as an unknown type.
        if (directory == null || item.type.isLiveStream()) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored because the folder may already exist; if it could not be made, the
        // FileOutputStream in copy throws instead.
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        copy(item, folder, file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension is the text after the last dot, lower-cased, so Track.MP3 gives mp3. A
        // name with no dot yields the whole name, since lastIndexOf returns -1 and substring then
        // starts at 0.
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        // getMimeTypeFromExtension returns null for an unknown extension, and the column is then
        // stored as null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Exactly one of the three flags ends up true, because the type passed the folder check
        // above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A copy set before is registered again, so its old row goes first.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // insert can return null; that is reported as failure rather than setting a default.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        // The new row's content URI becomes the default for this type. Without permission to write
        // system settings this throws SecurityException, which onHandleIntent catches.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** Copies the asset (relative to the folder, when there is one) or the remote file into the file. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        // Stays null for an asset, so the finally block disconnects only for a remote file.
        HttpURLConnection connection = null;
        InputStream in;
        // An asset path is prefixed with the folder when the folder is non-empty: folder Audio1
        // and uri a.mp3 open Audio1/a.mp3, while a null or empty folder opens a.mp3 as is.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // getResponseCode sends the request. Any status but 200 is thrown as an IOException
            // after disconnecting, before the output file is created, so no partial file is left.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        // out is set to null after a clean close so the finally block does not close it a second
        // time.
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Closing inside the try means a failure while flushing on close is also caught, and
            // the partial file is deleted.
            out.close();
            out = null;
        } catch (IOException e) {
            // A failed read or write deletes the partial file before rethrowing, so setSound stops
            // before registering a truncated copy.
            file.delete();
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
            // The input and any connection are released whether or not the copy worked.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
