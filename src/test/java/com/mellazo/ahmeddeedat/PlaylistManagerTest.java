/*
 * Drives each of the four screens' playlist managers through save, load, expand and cancel by
 * calling their onHandleIntent on the test thread. Each result is then read three ways: the
 * broadcast the manager sends through LocalBroadcastManager, the manager's static playlist slot
 * (reached by reflection), and the status readStatus reports. setUp registers a recorder for the
 * five broadcast actions under the screen's prefix, builds the service and empties the slot, so
 * every test starts with no playlist. tearDown unregisters the recorder and destroys the service.
 */
package com.mellazo.ahmeddeedat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import contentserver.ContentServer;

/**
 * Each screen's playlist manager, started with the intents its screen sends (handled as its worker thread does),
 * read through its broadcasts, its static slot and its stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys such as "com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME" carry no screen
     * name, unlike the action and broadcast names built by prefix().
     */
    static final String P = "com.mellazo.ahmeddeedat.";
    static final String E = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the maximum age: a file saved a moment ago counts as fresh,
     * and one rewritten with a timestamp of 1000 counts as stale.
     */
    static final long DAY = 86400000L;

    /**
     * The name "{0}" labels each run with its screen.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row fills the four @Parameter fields in order; for Audio38728 the slot helpers call
        // getLoadedPlaylist and setLoadedPlaylist.
        return Arrays.asList(new Object[][] {{"Audio38670", 1, Audio38670_PlaylistManager.class, "CurrentPlaylist"},
                {"Audio38728", 2, Audio38728_PlaylistManager.class, "LoadedPlaylist"},
                {"Audio38729", 3, Audio38729_PlaylistManager.class, "CurrentPlaylist"},
                {"Audio38730", 4, Audio38730_PlaylistManager.class, "CurrentPlaylist"}});
    }

    // The screen, the number of its list, its manager, and the name of the manager's static playlist slot.
    @Parameter(0) public String screen;
    @Parameter(1) public int listNumber;
    @Parameter(2) public Class<? extends IntentService> type;
    @Parameter(3) public String slotName;

    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are appended in the order they are delivered; run and the expand test clear the
     * list before handling an intent.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * The service is built anew in each setUp, but the slot is static and outlives it, which is
     * why setUp also empties the slot.
     */
    private ServiceController<? extends IntentService> controller;
    /**
     * For example "Audio38670_playlist.json"; it is sent as the FILENAME extra and read back from
     * getFilesDir.
     */
    private String file;

    @Before
    public void setUp() {
        file = screen + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        // An intent that carries categories matches only a filter that lists each of them, so
        // adding the default category lets broadcasts tagged with it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(recorder, filter);
        // create() runs onCreate only, so nothing is handled until a test calls onHandleIntent
        // itself.
        controller = Robolectric.buildService(type).create();
        fillSlot(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(recorder);
        controller.destroy();
    }

    /** Calls the manager's method (a static one on null) as its screen or its worker thread does. */
    private Object call(Object on, String name, Object... args) {
        try {
            // Only methods declared on the manager class itself are searched, and the first one
            // with a matching name and argument count is invoked.
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(on, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is a ReflectiveOperationException, so an exception thrown
            // inside the manager also surfaces here, wrapped.
            throw new AssertionError(e);
        }
        throw new AssertionError(type.getSimpleName() + " has no " + name);
    }

    private Playlist slot() {
        return (Playlist) call(null, "get" + slotName);
    }

    private void fillSlot(Playlist playlist) {
        // A single Playlist argument, even a null one, is wrapped into a one-element array, so the
        // one-argument setter is found.
        call(null, "set" + slotName, playlist);
    }

    private String prefix() {
        // For example "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.".
        return P + screen + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        // The explicit class targets the manager, and every intent carries this test's file name.
        return new Intent(prefix() + "action." + action, null, ctx, type).putExtra(E + "FILENAME", file);
    }

    /** Handles the intent as the worker thread does, and returns the broadcast it sent. */
    private Intent run(Intent intent) {
        received.clear();
        call(controller.get(), "onHandleIntent", intent);
        // LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so nothing
        // reaches the recorder until the main looper is idled.
        ShadowLooper.idleMainLooper();
        // One broadcast per intent is the rule here; the expand-and-save test bypasses run because
        // it expects two.
        assertEquals(1, received.size());
        return received.get(0);
    }

    private void assertBroadcast(String action, PlaylistStatus expected, Intent broadcast) {
        assertEquals(prefix() + "broadcast." + action, broadcast.getAction());
        // Checks that the status the manager stored agrees with the broadcast it sent.
        assertEquals(expected, call(null, "readStatus", ctx));
    }

    /** The screen's list as it builds it: the bare template of an EXPAND, or straight from its arrays. */
    private Playlist screenList(boolean tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ctx);
        // For example "Audio38670/playlist_1"; with no tracks added, this is the template an
        // EXPAND fills.
        builder.path = screen + "/playlist_" + listNumber;
        builder.ownerClassName = P + screen;
        if (tracks) {
            builder.withResources(ctx, array("files"), array("titles"), array("descriptions"), array("types"));
        }
        return builder.build();
    }

    private int array(String name) {
        // getIdentifier returns 0 when the screen has no array of that name.
        return ctx.getResources().getIdentifier(screen + "_track_" + name, "array", ctx.getPackageName());
    }

    @Test
    public void saveThenLoadFresh() {
        Playlist list = screenList(true);
        fillSlot(list);
        Intent saved = run(intent("SAVE"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, saved);
        // The saved broadcast echoes the file name it wrote.
        assertEquals(file, saved.getStringExtra(E + "FILENAME"));

        fillSlot(null);
        Intent loaded = run(intent("LOAD").putExtra(E + "MAX_AGE_MILLISECS", DAY));
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, loaded);
        // The loaded list is matched by id and size, both in the broadcast and in the slot.
        assertEquals(list.id, loaded.getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(list.id, slot().id);
        assertEquals(list.size(), slot().size());
    }

    @Test
    public void loadTooOldOrMissingIsNotLoaded() throws Exception {
        Intent missing = run(intent("LOAD"));
        // With no saved file, the load reports NOT_FOUND both in the broadcast's STATUS extra and
        // in the stored status.
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, missing);
        assertEquals("NOT_FOUND", missing.getStringExtra(E + "STATUS"));

        fillSlot(screenList(true));
        run(intent("SAVE"));
        fillSlot(null);
        File saved = new File(ctx.getFilesDir(), file);
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Rewrites only the first timestamp field, to 1000 ms after the epoch, which is far older
        // than DAY.
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes(StandardCharsets.UTF_8));
        Intent stale = run(intent("LOAD").putExtra(E + "MAX_AGE_MILLISECS", DAY));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, stale);
        // A stale file leaves the slot empty.
        assertNull(slot());
        // createLoadIntent asks for no age check: the same file loads
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, run(intent("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 0L)));

        // a file that is not a playlist ends the load, with its reason
        Files.write(saved.toPath(), "{\"items\":".getBytes(StandardCharsets.UTF_8));
        // This load has no age extra; the truncated JSON alone makes it fail.
        Intent unreadable = run(intent("LOAD"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, unreadable);
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(E + "STATUS"));
    }

    @Test
    public void expandFromArraysWithFeedThenSave() throws Exception {
        Playlist template = screenList(false);
        fillSlot(template);
        // The playback service plays the list that is being expanded.
        ServiceController<AudioService> playback = Robolectric.buildService(AudioService.class).create();
        // Gives the playback service the template so the later assertSame shows that the service
        // now holds the expanded instance.
        playback.get().setPlaylist(template);
        // The four array ids replace the tracks the template lacks; SAVE_AFTER_EXPANDING makes
        // this single call send two broadcasts.
        Intent expand = intent("EXPAND").putExtra(E + "FILES_RES_ID", array("files"))
                .putExtra(E + "TITLES_RES_ID", array("titles")).putExtra(E + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(E + "TRACK_TYPES_RES_ID", array("types")).putExtra(E + "SAVE_AFTER_EXPANDING", true);
        // The server runs only while the intent is handled, and the finally block stops it even if
        // the handling throws.
        ContentServer server = ContentServer.start(8765);
        try {
            received.clear();
            call(controller.get(), "onHandleIntent", expand);
            ShadowLooper.idleMainLooper();
        } finally {
            server.stop();
        }
        // EXPANDED comes first and SAVED second, so the stored status checked is the last one
        // written, SAVED.
        assertEquals(2, received.size());
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, received.get(1));
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        // The expanded list keeps the template's id.
        assertEquals(template.id, received.get(0).getStringExtra(E + "PLAYLIST_ID"));
        Playlist expanded = slot();
        int entries = ctx.getResources().getStringArray(array("files")).length;
        assertTrue(expanded.size() > entries); // the feed entry became its episodes
        for (int i = 0; i < expanded.size(); i++) {
            // No entry of type FEED remains after expansion.
            assertTrue(expanded.getItem(i).type != AudioItem.Type.FEED);
        }
        assertSame(expanded, playback.get().getPlaylist());
        // The playback service is destroyed before the file is loaded back, so the reload is
        // compared with the expanded list alone.
        playback.destroy();
        assertEquals(expanded.size(), loadedBack().size());
    }

    private Playlist loadedBack() {
        // An age of 0 skips the age check, so the file just saved always loads.
        run(intent("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 0L));
        return slot();
    }

    @Test
    public void expandWithEmptySlotAndCancelledLoadReportErrors() {
        // With the slot empty, EXPAND reports ERROR, with ERROR_EXPANDING in both the STATUS extra
        // and the stored status.
        Intent nothing = run(intent("EXPAND"));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, nothing);
        assertEquals("ERROR_EXPANDING", nothing.getStringExtra(E + "STATUS"));

        fillSlot(screenList(true));
        run(intent("SAVE"));
        Playlist kept = slot();
        // CANCEL goes through onStartCommand, the way startService would deliver it; the cancel
        // then holds for both the LOAD and the EXPAND that follow.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        Intent cancelled = run(intent("LOAD"));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, cancelled);
        // A cancelled load leaves the very same instance in the slot.
        assertSame(kept, slot());
        // an expansion asked for after the cancel ends with that one error
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, run(intent("EXPAND")));
        assertSame(kept, slot());
    }
}
