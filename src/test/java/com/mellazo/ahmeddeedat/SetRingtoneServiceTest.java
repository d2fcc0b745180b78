/*
 * Robolectric tests that start SetRingtoneService with an audio item and a RingtoneManager type,
 * then check the single local broadcast the service sends and, on success, the file the system
 * default now points at. The item is either an asset in the Audio38670 folder or a file served by
 * a local ContentServer. MediaStoreStandIn, registered under the "media" authority, keeps every
 * inserted row, so defaultFile can map a default's content URI back to the DATA path recorded for
 * it. setUp registers a receiver for the RINGTONE_SET and ERROR actions that appends each action
 * to broadcasts, and tearDown unregisters it and stops the server.
 */
package com.mellazo.ahmeddeedat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import contentserver.ContentServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the extra keys and the broadcast actions; setAs strips it, so
     * "<P>RINGTONE_SET" comes back as "RINGTONE_SET".
     */
    private static final String P = "com.mellazo.ahmeddeedat.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver; setAs clears it before each run so each call sees
     * only its own broadcast.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    private ContentServer server;
    private MediaStoreStandIn mediaStore;

    /** The device's MediaStore, as far as the service uses it: rows by id, their MIME type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Insertion order is the id: the first row gets id 1, so row n sits at index n - 1, which
         * getType and defaultFile rely on.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // For example, the second insert into a URI returns that URI with /2 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // An id with no row throws IndexOutOfBoundsException rather than returning null.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * Deletes and updates report 0 rows and query gives null, so nothing the service removes
         * or rewrites is reflected in rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // "media" is the MediaStore authority, so the service's inserts into MediaStore URIs land
        // in this provider's rows.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Port 0 picks a free port; FILE items build their URLs from getPort.
        server = ContentServer.start(0);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    private static AudioItem item(AudioItem.Type type, String uri) {
        AudioItem item = new AudioItem();
        item.type = type;
        item.uri = uri;
        item.title = "Track";
        return item;
    }

    /** Starts the service as the screens do and returns its broadcast. */
    private String setAs(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio38670");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Robolectric only records the started intent; the next line hands that same intent to a
        // service controller.
        app.startService(intent);
        // Cleared after startService but before the service runs, dropping whatever earlier calls
        // delivered.
        broadcasts.clear();
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls up to 1000 times at 10 ms, about 10 s, idling the main looper each time because
        // LocalBroadcastManager posts its deliveries there.
        for (int i = 0; i < 1000 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one broadcast: neither both actions nor a repeat.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0).substring(P.length());
    }

    /** The file the system default for the type points at, through its MediaStore row. */
    private File defaultFile(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        return new File(mediaStore.rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void tracksBecomeRingtoneNotificationSoundAndAlarm() throws Exception {
        // All three types are set first and checked afterwards, so a later call must not have
        // replaced an earlier type's default.
        assertEquals("RINGTONE_SET", setAs(item(AudioItem.Type.ASSET, "track1.ogg"), RingtoneManager.TYPE_RINGTONE));
        assertEquals("RINGTONE_SET", setAs(item(AudioItem.Type.FILE,
                "http://127.0.0.1:" + server.getPort() + "/files/sample.ogg"), RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("RINGTONE_SET", setAs(item(AudioItem.Type.ASSET, "track2.wav"), RingtoneManager.TYPE_ALARM));

        File ringtone = defaultFile(RingtoneManager.TYPE_RINGTONE);
        // The expected name is the asset's own name inside the public Ringtones directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.ogg"), ringtone);
        try (InputStream asset = app.getAssets().open("Audio38670/track1.ogg")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(ringtone.toPath()));
        }
        File notification = defaultFile(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "sample.ogg"), notification);
        // Read from the same directory ContentServer serves, relative to the working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/contentserver/files/sample.ogg").toPath()),
                Files.readAllBytes(notification.toPath()));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track2.wav"),
                defaultFile(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingAssetOrUnreachableFileIsAnErrorAndChangesNothing() throws Exception {
        assertEquals("ERROR", setAs(item(AudioItem.Type.ASSET, "missing.ogg"), RingtoneManager.TYPE_RINGTONE));
        assertEquals("ERROR", setAs(item(AudioItem.Type.FILE,
                "http://127.0.0.1:" + server.getPort() + "/files/missing.ogg"), RingtoneManager.TYPE_RINGTONE));
        // Null means no ringtone default was set in this test's fresh application by either failed
        // call.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
