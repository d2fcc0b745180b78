/*
 * Drives AudioCacheService in Robolectric against a local HTTP server that serves a WAV file, a
 * slowly sent OGG file and an HTML page. It records every local broadcast of the cache, its
 * downloader and its saver, and await plays the system's part by starting each service the cache
 * asks for. The tests cover download states and progress, error pages, autoplay, cancel, delete,
 * saving and reloading the shared index, merging an old screen index, no network and unknown keys.
 * Start intents aimed at AudioService are only collected, never run.
 */
package com.mellazo.ahmeddeedat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mellazo.ahmeddeedat.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The jobs of the audio cache, each through AudioCacheService as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes actions and X prefixes extras; both must match the strings the service uses.
     */
    private static final String P = "com.mellazo.ahmeddeedat.", X = P + "extra.";
    /**
     * The 40000 bytes are sent in 1000-byte slices, so the slow route takes about 40 × 50 ms = 2
     * s, long enough to act on a download mid-way.
     */
    private static final byte[] AUDIO = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * broadcasts holds the recorded local broadcasts; others holds start intents meant for
     * AudioService, which are kept for inspection instead of being started.
     */
    private final List<Intent> broadcasts = new ArrayList<>(), others = new ArrayList<>();
    /**
     * One controller per service class started through await, keyed by class name and destroyed in
     * tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Shared by every service await starts, so each start command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Non-zero content lets the byte comparison tell a real copy from an empty or zeroed file.
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets the slow reply run while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.wav", ex -> reply(ex, "audio/x-wav", AUDIO, false));
        server.createContext("/slow.ogg", ex -> reply(ex, "audio/ogg", AUDIO, true));
        // A 200 reply that is not audio, used for the error path.
        server.createContext("/page.html", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes(), false));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.PROGRESS", "AudioCacheSaver.broadcast.SAVED"}) filter.addAction(P + a);
        // The added category does not exclude broadcasts that carry no category, because a filter
        // must hold every category of an intent, not the reverse.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The service is created once per test and called directly through its binder rather than
        // through startService.
        cache = bind(controller = Robolectric.buildService(AudioCacheService.class).create());
    }

    @After
    public void tearDown() {
        controller.destroy();
        for (ServiceController<? extends Service> c : running.values()) c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Puts null under the shared index name in the service's static store, the same step the
        // reload test takes before recreating the service, so later tests do not start from this
        // one's entries.
        AudioCacheService.putCache("audio_cache.dat", null);
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadIntentFetchesIntoTheCacheWithStatesAndProgress() throws Exception {
        String uri = url("/a.wav");
        // Calls onStartCommand directly with start id 1, as the system would for a DOWNLOAD intent
        // with autoplay off.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", false), 0, 1);
        await(() -> sent("AudioCache.broadcast.DOWNLOADED", uri) != null);
        // states() drops repeated statuses, so several DOWNLOADING updates count once.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        // A finished download is expected to be pinned.
        assertTrue(cache.getCacheItem(uri).pinned);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachedFilePath(uri)).toPath()));
        // The last PROGRESS broadcast must report all 40000 bytes.
        assertEquals(AUDIO.length, sent("FileDownloader.broadcast.PROGRESS", uri).getLongExtra(X + "PROGRESS_BYTES", 0));
    }

    @Test
    public void htmlPageAndMissingFileEndInErrorWithTheirMessage() throws Exception {
        // One URL gets a 200 HTML page and the other a 404, since no context matches it; both must
        // end in ERROR.
        for (String uri : new String[] {url("/page.html"), url("/none.mp3")}) {
            // Cleared for each URL so sent() finds this URL's ERROR and not the previous one's.
            broadcasts.clear();
            cache.startDownload(uri);
            await(() -> cache.getCacheItem(uri).state == CacheState.ERROR);
            // The state change and the ERROR broadcast can land at different moments, so each is
            // awaited on its own.
            await(() -> sent("AudioCache.broadcast.ERROR", null) != null);
            assertTrue(sent("AudioCache.broadcast.ERROR", null).getStringExtra(X + "ERROR_MESSAGE").length() > 0);
            // A failed item must be left unpinned and with no file on disk.
            assertFalse(cache.getCacheItem(uri).pinned);
            assertFalse(new File(cache.getCachedFilePath(uri)).exists());
        }
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentAlsoWhenAlreadyCached() throws Exception {
        String uri = url("/a.wav");
        // The PLAY intent the cache should start when the file is ready; await collects it into
        // others instead of running it.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(app, AudioService.class).setAction(P + "audio.action.PLAY"), 0);
        cache.download(uri, false, true, play);
        await(() -> !others.isEmpty());
        assertEquals(P + "audio.action.PLAY", others.remove(0).getAction());
        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        // Called again once the file is cached, download returns true and still sends PLAY, and
        // the item then reads READY.
        assertTrue(cache.download(uri, false, true, play));
        await(() -> !others.isEmpty());
        assertEquals(CacheState.READY, cache.getCacheItem(uri).state);
        // By the end the cache must have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndASecondRequestIsNotStarted() throws Exception {
        // The slow route keeps the download running for about 2 s, long enough to cancel it
        // mid-way.
        String uri = url("/slow.ogg");
        cache.startDownload(uri);
        await(() -> cache.getCacheItem(uri).state == CacheState.DOWNLOADING);
        // A second request for a URL already downloading returns true but starts no service.
        assertTrue(cache.startDownload(uri));
        assertNull(shadowOf(app).peekNextStartedService());
        cache.cancelDownload(uri);
        // Cancelling ends in CANCELLED and removes the partial file.
        await(() -> cache.getCacheItem(uri).state == CacheState.CANCELLED);
        assertFalse(new File(cache.getCachedFilePath(uri)).exists());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String uri = url("/a.wav");
        cache.startDownload(uri);
        await(() -> cache.hasCachedFile(uri));
        File file = new File(cache.getCachedFilePath(uri));
        // Start id 2, following the one used by the download.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
        await(() -> sent("AudioCache.broadcast.DELETED", uri) != null);
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(uri).pinned);
    }

    @Test
    public void pinAndResetProgressAreSavedInTheSharedIndexAndLoadedBack() throws Exception {
        // Selecting the shared index name makes the changes below go into that index.
        cache.selectFile("audio_cache.dat");
        // Size and status are set together, then the size is reset to 0 and the pin is set; the
        // reload must show all three.
        cache.setItemSizeAndStatus("http://h/1.mp3", 5000, CacheState.PAUSED);
        cache.setItemSize("http://h/1.mp3", 0);
        cache.setItemFlag("http://h/1.mp3", true);
        // Destroying the service starts the save, and await runs the saver until its SAVED
        // broadcast arrives.
        controller.destroy();
        await(() -> sent("AudioCacheSaver.broadcast.SAVED", null) != null);
        // Drops the in-memory index so the new service has to read it from the file.
        AudioCacheService.putCache("audio_cache.dat", null);
        cache = bind(controller = Robolectric.buildService(AudioCacheService.class).create());
        cache.selectFile("audio_cache.dat");
        // Loading runs asynchronously, so the test waits until the entry appears.
        await(() -> cache.isItemPresent("http://h/1.mp3"));
        CacheItem item = cache.getCacheItem("http://h/1.mp3");
        assertTrue(item.pinned);
        assertEquals(0, item.size);
        assertEquals(CacheState.PAUSED, item.state);
    }

    @Test
    public void sharedIndexTakesInAnOldScreenFileAndDeletesIt() throws Exception {
        // An index in the old per-screen form, with one entry marked as having a file, saved under
        // the old screen's file name.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setHasFile("http://h/old.mp3", true);
        old.save(app, "Audio38670_cache.dat");
        // An entry made before the shared index is first selected is kept.
        cache.setItemFlag("http://h/early.mp3", true);
        cache.selectFile("audio_cache.dat");
        cache.setItemStatus("http://h/new.mp3", CacheState.QUEUED);
        // The merge must keep entries made both before and after the shared index was selected,
        // add the old file's entry, and then delete the old file.
        cache.mergeAndDelete("Audio38670_cache.dat");
        await(() -> sent("AudioCache.broadcast.LOADED", null) != null && !app.getFileStreamPath("Audio38670_cache.dat").exists());
        assertTrue(cache.getCacheItem("http://h/old.mp3").pinned);
        assertEquals(CacheState.QUEUED, cache.getCacheItem("http://h/new.mp3").state);
        assertTrue(cache.getCacheItem("http://h/early.mp3").pinned);
        // A second merge of a file that is already merged and deleted must start no service.
        cache.mergeAndDelete("Audio38670_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void anAbsentOldFileIsMarkedAndNotTriedAgain() throws Exception {
        // A missing old file leaves a notfound_ flag in the service's preferences, so the next
        // call skips it and starts nothing.
        cache.mergeAndDelete("Audio38729_cache.dat");
        await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio38729_cache.dat", false));
        cache.mergeAndDelete("Audio38729_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void withoutNetworkNothingIsQueuedOrShown() {
        // With no active network, a download request is refused, nothing is queued and no
        // notification is shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.startDownload(url("/a.wav")));
        assertFalse(cache.isItemPresent(url("/a.wav")));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aMissingKeyReadsAsEmptyAndIsNeitherDeletedNorCancelled() {
        // An unknown key reads as an empty NONE item with an empty path; deleting it returns false
        // and cancelling it starts nothing.
        CacheItem item = cache.getCacheItem("http://h/none.mp3");
        assertEquals(CacheState.NONE, item.state);
        assertFalse(item.pinned);
        assertEquals("", cache.getCachedFilePath("http://h/none.mp3"));
        assertFalse(cache.deleteCachedFile("http://h/none.mp3"));
        cache.cancelDownload("http://h/none.mp3");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /**
     * Takes the service out of its ServiceBinder; the controller keeps the service itself
     * reachable, so the weak reference still resolves.
     */
    private static AudioCacheService bind(ServiceController<AudioCacheService> c) {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) c.get().onBind(new Intent());
        return binder.serviceRef.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends the declared length and then the body in 1000-byte pieces, sleeping 50 ms after each
     * when slowly is set. A client that disconnects ends the reply quietly.
     */
    private static void reply(HttpExchange ex, String type, byte[] body, boolean slowly) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < body.length; i += 1000) {
                out.write(body, i, Math.min(1000, body.length - i));
                if (slowly) Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /** Runs the services the cache starts, as the system would (one instance per class), until done. */
    @SuppressWarnings("unchecked")
    private void await(BooleanSupplier done) throws Exception {
        // Each wait is limited to ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass handles at most one started intent. With none, it idles the main looper
            // and sleeps 5 ms so download threads can progress. AudioService intents go to others;
            // any other service is created once per class and given the intent with a fresh start
            // id.
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            } else if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
                others.add(next);
            } else {
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                running.computeIfAbsent(c.getName(), k -> Robolectric.buildService(c).create())
                        .withIntent(next).startCommand(0, ++startId);
            }
        }
    }

    /** The last broadcast of that action for that URI (any when null). */
    private Intent sent(String action, String uri) {
        // A broadcast matches on its FROM_URI or FILE extra; later matches replace earlier ones,
        // so the last one wins.
        Intent last = null;
        for (Intent i : broadcasts)
            if (i.getAction().equals(P + action) && (uri == null || uri.equals(i.getStringExtra(X + "FROM_URI"))
                    || uri.equals(i.getStringExtra(X + "FILE")))) last = i;
        return last;
    }

    private List<String> states(String uri) {
        // Only STATUS_CHANGE broadcasts whose FILE is the URL are counted, and a status equal to
        // the previous one is skipped: QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED gives three
        // entries.
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts)
            if (i.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE") && uri.equals(i.getStringExtra(X + "FILE"))
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(i.getStringExtra(X + "STATUS"))))
                states.add(i.getStringExtra(X + "STATUS"));
        return states;
    }
}
