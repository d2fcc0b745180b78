/*
 * Drives AudioService in Robolectric with a shadow media player whose data sources are registered
 * up front: the two assets of Audio38728 and three local URLs, each 10000 ms long. Tests send
 * start intents through the controller and then advance the main looper's clock, so playback time
 * passes only when run is called. Results are read back through the service's getters and the
 * local broadcasts it sends. Two tests start from a download's PLAY intent with no bound screen
 * and run the playlist manager service it starts, once with a saved playlist file and once
 * without.
 */
package com.mellazo.ahmeddeedat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import contentserver.ContentServer;

/** AudioService driven by its intents as the screens drive it, read through its broadcasts and getters. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.mellazo.ahmeddeedat.";
    /**
     * The port 8765 matches the ContentServer the expand test starts.
     */
    static final String REMOTE = "http://127.0.0.1:8765/files/sample.ogg";
    static final String STREAM = "http://127.0.0.1:8765/stream";
    static final String OTHER = "http://127.0.0.1:8765/files/other.ogg";
    /**
     * Duration in milliseconds of every registered source.
     */
    static final int LENGTH = 10000;

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private int startId;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(recorder, filter);
        // What the data sources hold: the screen's two assets, its remote file and stream, and one more file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[] {"Audio38728/track1.ogg", "Audio38728/track2.wav"}) {
            AssetFileDescriptor afd = ctx.getAssets().openFd(asset);
            // Assets are registered with no preparation delay; the URLs below take 100 ms to
            // prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new MediaInfo(LENGTH, 0));
            afd.close();
        }
        for (String url : new String[] {REMOTE, STREAM, OTHER}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(LENGTH, 100));
        }
        // Created once per test; intents reach it through withIntent and startCommand.
        controller = Robolectric.buildService(AudioService.class).create();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(recorder);
        controller.destroy();
        // Resets the shadow data sources and the manager's current playlist so the next test
        // starts from nothing.
        DataSource.reset();
        Audio38670_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Binds as a screen does (START with PLAYER_TYPE 0) and takes the service from the binder. */
    private AudioService bind() {
        // Every STATE_CHANGED broadcast in these tests is expected to carry this PLAYER_TYPE of 0.
        Intent intent = new Intent(P + "audio.action.START", null, ctx, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        return (AudioService) ((ServiceBinder<?>) controller.get().onBind(intent)).serviceRef.get();
    }

    /** Audio38728's list as the screen builds it from its arrays: asset, asset, remote file, stream, feed. */
    static Playlist screenList(Context ctx) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ctx);
        // Path and owner tie the list to the Audio38728 screen; the track data comes from its four
        // resource arrays.
        builder.path = "Audio38728/playlist_2";
        builder.ownerClassName = P + "Audio38728";
        return builder.withResources(ctx, R.array.Audio38728_track_files, R.array.Audio38728_track_titles,
                R.array.Audio38728_track_descriptions, R.array.Audio38728_track_types).build();
    }

    private void send(String action, Integer index) {
        Intent intent = new Intent(action, null, ctx, AudioService.class);
        if (index != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", index.intValue());
        }
        // Each send uses a fresh start id, then runs the main looper's due tasks without moving
        // the clock.
        controller.withIntent(intent).startCommand(0, ++startId);
        run(0);
    }

    private static void run(long millis) {
        // Moving the looper's clock is what lets the shadow player advance its position and fire
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : received) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                // A null extra name stores an empty string per matching broadcast, which is used
                // only for counting.
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    private String lastError() {
        List<String> errors = extras("ERROR", "ERROR_MESSAGE");
        // Returns the most recent ERROR message, or null when none was sent.
        return errors.isEmpty() ? null : errors.get(errors.size() - 1);
    }

    @Test
    public void playPauseResumeStop() {
        AudioService service = bind();
        Playlist list = screenList(ctx);
        service.setPlaylist(list);

        // PLAY with index 0 starts the first asset, whose title becomes the now-playing text.
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Harbour Silence", service.getNowPlayingText());
        assertEquals(list.getItem(0), service.getCurrentItem());
        assertFalse(service.isStreaming());
        assertEquals(LENGTH, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);

        // After 2000 ms of playing the track is paused; the 3000 ms spent paused must not move the
        // position.
        run(2000);
        send(service.getPauseAction(), null);
        run(3000);
        assertTrue(service.isPaused());
        assertEquals(2000, service.getCurrentPosition());

        // After 1000 more ms of play, the position goes from 2000 to 3000.
        send(service.getPlayAction(), -1); // a second PLAY resumes where the track was paused
        run(1000);
        assertTrue(service.isPlaying());
        assertEquals(3000, service.getCurrentPosition());

        // Once stopped, position and duration both read -1.
        send(service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        // Preparing comes first even for an asset that prepares at once.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), extras("STATE_CHANGED", "STATE"));
        assertEquals(List.of("0", "0", "0", "0", "0"), extras("STATE_CHANGED", "PLAYER_TYPE"));
        // The text is broadcast only once, since pause and resume keep the same track.
        assertEquals(List.of("Harbour Silence"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void nextPreviousAndSeek() {
        AudioService service = bind();
        Playlist list = screenList(ctx);
        service.setPlaylist(list);
        // Starts track 1, the second asset; NEXT then moves to index 2, the remote file, which
        // counts as streaming and plays after its 100 ms preparation.
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), null);
        run(100);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertTrue(service.isPlaying());
        assertEquals(2, list.getCurrentIndex());

        send(service.getPreviousAction(), null);
        assertEquals(list.getItem(1), service.getCurrentItem());
        // Three track changes are expected: one each for play, next and previous.
        assertEquals(3, extras("TRACK_CHANGED", null).size());

        // seekTo is called directly, and its POSITION_CHANGED broadcast carries 4000 as
        // SEEK_POSITION.
        service.seekTo(4000);
        run(0);
        assertEquals(4000, service.getCurrentPosition());
        assertEquals(List.of("4000"), extras("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void lastTrackEndingFollowsRepeatMode() {
        AudioService service = bind();
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            // Two remote files, so every start waits for a 100 ms preparation.
            Playlist list = new Playlist.PlaylistBuilder(mode.name(), "two files").addTracks(new String[] {REMOTE, OTHER},
                    new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
            list.repeatMode = mode;
            service.setPlaylist(list);
            send(service.getPlayAction(), 1);
            // Starts the last track and lets it run past its 10000 ms end.
            run(LENGTH + 500);
            // OFF leaves no current track (-1) and stops, ONE_TRACK replays index 1, and any other
            // mode wraps to index 0.
            int index = mode == Playlist.RepeatMode.OFF ? -1 : mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 0;
            assertEquals(mode.name(), index, list.getCurrentIndex());
            assertEquals(mode.name(), mode != Playlist.RepeatMode.OFF, service.isPlaying());
            // Under OFF the text stays at the ended track's title, Two.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF ? "Two" : list.getItem(index).title,
                    service.getNowPlayingText());
        }
    }

    @Test
    public void playWhilePausedOnAnotherListStartsThatList() {
        AudioService service = bind();
        Playlist first = screenList(ctx);
        // A second copy of the same list, told apart only by its id.
        Playlist second = screenList(ctx);
        second.id = "another list";
        service.setPlaylist(first);
        send(service.getPlayAction(), 0);
        run(2000);
        send(service.getPauseAction(), null);

        service.setPlaylist(second);
        send(service.getPlayAction(), 0); // the same track, but on another list: it starts again
        assertTrue(service.isPlaying());
        // The track starts over at 0, and the first list is marked Stopped while the second plays.
        assertEquals(0, service.getCurrentPosition());
        assertEquals(second.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Stopped, first.playbackState);
        assertEquals(AudioService.PlaybackState.Playing, second.playbackState);
    }

    @Test
    public void badIndexAndPlayerErrorReportAnError() {
        AudioService service = bind();
        service.setPlaylist(screenList(ctx));
        // Index 9 is past the end of the list; the service reports it by number and stays stopped.
        send(service.getPlayAction(), 9);
        assertEquals("No track 9 in the playlist", lastError());
        assertTrue(service.isStopped());

        MediaInfo failing = new MediaInfo(LENGTH, 0);
        // Replaces REMOTE's media info with one that raises a player error 500 ms in, so after
        // 1000 ms the service has stopped and reported the track by title.
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), failing);
        send(service.getPlayAction(), 2);
        run(1000);
        assertTrue(service.isStopped());
        assertEquals("Cannot play Remote Sample", lastError());
        assertEquals(-1, service.getCurrentPosition());
    }

    /** The PLAY a download hands to the cache, as Audio38670 builds it (context item 11). */
    private Intent downloadPlayIntent(Playlist list, int index) {
        // The manager's LOAD intent for the saved file, wrapped in a PendingIntent the service can
        // start when it has no list of its own.
        Intent load = Audio38670_PlaylistManager.createLoadIntent(ctx, "Audio38670_playlist.json");
        // Carries the playlist id, manager prefix and title so the service can load, match and
        // name the track without a screen.
        return new Intent(P + "audio.action.PLAY", null, ctx, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", list.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio38670_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", list.getItem(index).title)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 1, load, 0));
    }

    /** Runs the intent the service started (the manager's LOAD or EXPAND) as the manager's worker does. */
    private void runManager(Intent intent) {
        // Builds the manager with the intent and calls onHandleIntent on the test thread, then
        // runs 200 ms of the looper for what it posts back.
        Audio38670_PlaylistManager manager = Robolectric.buildService(Audio38670_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        run(200);
    }

    @Test
    public void playAfterDownloadWithNoScreen() throws Exception {
        Playlist saved = screenList(ctx);
        // Saved under the file name the LOAD intent names, so the manager can find it.
        new Playlist.PlaylistFile(saved).save(ctx, "Audio38670_playlist.json");
        // There is no bind here, so the service runs with no screen attached.
        AudioService service = controller.get();

        controller.withIntent(downloadPlayIntent(saved, 2)).startCommand(0, 1);
        // The PLAY makes the service start the manager's LOAD; running it hands back a loaded copy
        // that has the same id but is a different object.
        runManager(shadowOf(ctx).getNextStartedService());
        assertEquals(saved.id, service.getPlaylist().id);
        assertNotSame(saved, service.getPlaylist());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // Expanded again by its manager: the service takes the new copy at once and goes on with the same track.
        ContentServer server = ContentServer.start(8765);
        try {
            // The manager must know the list it expands, which here is the service's own copy.
            Audio38670_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
            runManager(new Intent(P + "Audio38670.PlaylistManager.action.EXPAND")
                    .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio38728_track_files)
                    .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38728_track_titles)
                    .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38728_track_descriptions)
                    .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38728_track_types)
                    .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio38670_playlist.json"));
        } finally {
            server.stop();
        }
        // The expanded list is larger, and its current item is still the remote file.
        assertTrue(service.getPlaylist().size() > saved.size());
        assertEquals(REMOTE, service.getPlaylist().getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playAfterDownloadWithoutSavedListReportsAnError() {
        AudioService service = controller.get();
        // Nothing was saved under the file name, so loading fails and the error names the track
        // from the TITLE extra.
        controller.withIntent(downloadPlayIntent(screenList(ctx), 2)).startCommand(0, 1);
        runManager(shadowOf(ctx).getNextStartedService());
        assertEquals("Cannot load the playlist of Remote Sample", lastError());
        assertTrue(service.isStopped());
    }
}
