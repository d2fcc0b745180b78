package com.mellazo.ahmeddeedat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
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
    static final String P = "com.mellazo.ahmeddeedat.";
    static final String E = P + "PlaylistManager.extra.";
    static final long DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                manager("Audio38670", 1, Audio38670_PlaylistManager.class,
                        (s, i) -> ((Audio38670_PlaylistManager) s).onHandleIntent(i),
                        Audio38670_PlaylistManager::getCurrentPlaylist, Audio38670_PlaylistManager::setCurrentPlaylist,
                        Audio38670_PlaylistManager::readStatus),
                manager("Audio38728", 2, Audio38728_PlaylistManager.class,
                        (s, i) -> ((Audio38728_PlaylistManager) s).onHandleIntent(i),
                        Audio38728_PlaylistManager::getLoadedPlaylist, Audio38728_PlaylistManager::setLoadedPlaylist,
                        Audio38728_PlaylistManager::readStatus),
                manager("Audio38729", 3, Audio38729_PlaylistManager.class,
                        (s, i) -> ((Audio38729_PlaylistManager) s).onHandleIntent(i),
                        Audio38729_PlaylistManager::getCurrentPlaylist, Audio38729_PlaylistManager::setCurrentPlaylist,
                        Audio38729_PlaylistManager::readStatus),
                manager("Audio38730", 4, Audio38730_PlaylistManager.class,
                        (s, i) -> ((Audio38730_PlaylistManager) s).onHandleIntent(i),
                        Audio38730_PlaylistManager::getCurrentPlaylist, Audio38730_PlaylistManager::setCurrentPlaylist,
                        Audio38730_PlaylistManager::readStatus));
    }

    private static Object[] manager(String screen, int k, Class<? extends IntentService> type,
                                    BiConsumer<IntentService, Intent> handle, Supplier<Playlist> slot,
                                    Consumer<Playlist> fillSlot, Function<ContextWrapper, PlaylistStatus> status) {
        return new Object[] {screen, k, type, handle, slot, fillSlot, status};
    }

    private final String screen;
    private final int listNumber;
    private final Class<? extends IntentService> type;
    private final BiConsumer<IntentService, Intent> handle;
    private final Supplier<Playlist> slot;
    private final Consumer<Playlist> fillSlot;
    private final Function<ContextWrapper, PlaylistStatus> status;

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<? extends IntentService> controller;
    private String file;

    public PlaylistManagerTest(String screen, int listNumber, Class<? extends IntentService> type,
                               BiConsumer<IntentService, Intent> handle, Supplier<Playlist> slot,
                               Consumer<Playlist> fillSlot, Function<ContextWrapper, PlaylistStatus> status) {
        this.screen = screen;
        this.listNumber = listNumber;
        this.type = type;
        this.handle = handle;
        this.slot = slot;
        this.fillSlot = fillSlot;
        this.status = status;
    }

    @Before
    public void setUp() {
        file = screen + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(type).create();
        fillSlot.accept(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(recorder);
        controller.destroy();
    }

    private String prefix() {
        return P + screen + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        return new Intent(prefix() + "action." + action, null, ctx, type).putExtra(E + "FILENAME", file);
    }

    /** Handles the intent as the worker thread does, and returns the broadcast it sent. */
    private Intent run(Intent intent) {
        received.clear();
        handle.accept(controller.get(), intent);
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        return received.get(0);
    }

    private void assertBroadcast(String action, PlaylistStatus expected, Intent broadcast) {
        assertEquals(prefix() + "broadcast." + action, broadcast.getAction());
        assertEquals(expected, status.apply(ctx));
    }

    /** The screen's list as it builds it: the bare template of an EXPAND, or straight from its arrays. */
    private Playlist screenList(boolean tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ctx);
        builder.path = screen + "/playlist_" + listNumber;
        builder.ownerClassName = P + screen;
        if (tracks) {
            builder.withResources(ctx, array("files"), array("titles"), array("descriptions"), array("types"));
        }
        return builder.build();
    }

    private int array(String name) {
        return ctx.getResources().getIdentifier(screen + "_track_" + name, "array", ctx.getPackageName());
    }

    @Test
    public void saveThenLoadFresh() {
        Playlist list = screenList(true);
        fillSlot.accept(list);
        Intent saved = run(intent("SAVE"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, saved);
        assertEquals(file, saved.getStringExtra(E + "FILENAME"));

        fillSlot.accept(null);
        Intent loaded = run(intent("LOAD").putExtra(E + "MAX_AGE_MILLISECS", DAY));
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, loaded);
        assertEquals(list.id, loaded.getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(list.id, slot.get().id);
        assertEquals(list.size(), slot.get().size());
    }

    @Test
    public void loadTooOldOrMissingIsNotLoaded() throws Exception {
        Intent missing = run(intent("LOAD"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, missing);
        assertEquals("NOT_FOUND", missing.getStringExtra(E + "STATUS"));

        fillSlot.accept(screenList(true));
        run(intent("SAVE"));
        fillSlot.accept(null);
        Thread.sleep(20);
        Intent stale = run(intent("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 10L));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, stale);
        assertNull(slot.get());
        // createLoadIntent asks for no age check: the same file loads
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, run(intent("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 0L)));
    }

    @Test
    public void expandFromArraysWithFeedThenSave() throws Exception {
        Playlist template = screenList(false);
        fillSlot.accept(template);
        Intent expand = intent("EXPAND").putExtra(E + "FILES_RES_ID", array("files"))
                .putExtra(E + "TITLES_RES_ID", array("titles")).putExtra(E + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(E + "TRACK_TYPES_RES_ID", array("types")).putExtra(E + "SAVE_AFTER_EXPANDING", true);
        ContentServer server = ContentServer.start(8765);
        try {
            received.clear();
            handle.accept(controller.get(), expand);
            ShadowLooper.idleMainLooper();
        } finally {
            server.stop();
        }
        assertEquals(2, received.size());
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, received.get(1));
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(template.id, received.get(0).getStringExtra(E + "PLAYLIST_ID"));
        Playlist expanded = slot.get();
        int entries = ctx.getResources().getStringArray(array("files")).length;
        assertTrue(expanded.size() > entries); // the feed entry became its episodes
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(expanded.getItem(i).type != AudioItem.Type.FEED);
        }
        assertEquals(expanded.size(), loadedBack().size());
    }

    private Playlist loadedBack() {
        run(intent("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 0L));
        return slot.get();
    }

    @Test
    public void expandWithEmptySlotAndCancelledLoadReportErrors() {
        Intent nothing = run(intent("EXPAND"));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, nothing);
        assertEquals("ERROR_EXPANDING", nothing.getStringExtra(E + "STATUS"));

        fillSlot.accept(screenList(true));
        run(intent("SAVE"));
        Playlist kept = slot.get();
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        Intent cancelled = run(intent("LOAD"));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, cancelled);
        assertSame(kept, slot.get());
    }
}
