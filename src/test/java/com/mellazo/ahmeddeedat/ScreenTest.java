/*
 * Runs every test once per screen name from screens(), each against a freshly launched screen, the
 * content server on its default port, and Robolectric's media player and metadata shadows. open
 * clears the static playlists and cache index that Robolectric carries between tests, starts the
 * server, builds a Device, takes the AudioService from it and launches the screen. Only then does
 * it register tags, since item(i) reads the launched screen's list. Tests drive the screen as a
 * user does through click, menu and rowMenu, each followed by device.settle(), and read results
 * back from the views, the service, the cache service, toasts, dialogs and started intents. close
 * stops the server and resets the data-source shadow.
 */
package com.mellazo.ahmeddeedat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each job of a screen, through the screen as the launcher opens it, with the content server of the sample catalogue
 * on its port. A screen joins with its name in {@link #screens()}.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Package prefix for owner classes, the managers' preference names and their intent actions,
     * e.g. P + "Audio38670" + ".PlaylistManager.action.LOAD".
     */
    static final String P = "com.mellazo.ahmeddeedat.";

    /**
     * Each run is named after its screen.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio38670"}, {"Audio38728"}, {"Audio38729"}, {"Audio38730"}});
    }

    private ContentServer server;
    private final String screen;
    /**
     * Device, activity and player are replaced in open before each test; activity is reassigned
     * whenever a test closes, relaunches or turns the screen, so every helper reads the current
     * one.
     */
    private Device device;
    private Activity activity;
    private AudioService player;
    /**
     * Set only by soundsCanBeSet, so defaultSound needs that call first.
     */
    private SetRingtoneServiceTest.MediaStoreStandIn mediaStore;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        // Robolectric keeps static fields from test to test: the shared cache index and the managers' lists go.
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio38670_PlaylistManager.setCurrentPlaylist(null);
        Audio38728_PlaylistManager.setLoadedPlaylist(null);
        Audio38729_PlaylistManager.setCurrentPlaylist(null);
        Audio38730_PlaylistManager.setCurrentPlaylist(null);
        // A fixed port rather than 0, since the screens' remote tracks name the server's address
        // in their arrays.
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
        device = new Device();
        // Taken before the launch; all playback assertions read this service object.
        player = device.service(AudioService.class);
        activity = device.launch(screen);
        // The device's media: every source plays for a minute; each track has its artist, album and year tags and,
        // but for the first, a title tag (assets by their offset).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        // Asset sources are opened by file descriptor; naming them asset@offset tells each asset
        // apart by its start offset, which the loop below registers under the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The loop ends at the first position where item returns null, past the list's last row.
        for (int i = 0; item(i) != null; i++) {
            DataSource source = DataSource.toDataSource(item(i).isAsset()
                    ? "asset@" + activity.getAssets().openFd(screen + "/" + item(i).uri).getStartOffset() : item(i).uri);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + i);
            // Item 1 thus gets artist Artist 1, album Album 1 and year 2001, as the track-info
            // test expects.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "200" + i);
            if (i > 0) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag " + i);
            }
        }
    }

    @After
    public void close() {
        server.stop();
        // Drops the asset@ naming so it does not reach the next test.
        DataSource.reset();
    }

    @Test
    public void opensWithTheTracksOfItsArraysAndTheFeedsEpisodes() {
        // Expected: the array titles in order without the feed-typed entries (matched without
        // case), then the feed's two episode titles.
        List<String> titles = new ArrayList<>();
        String[] types = activity.getResources().getStringArray(array("types"));
        String[] arrayTitles = activity.getResources().getStringArray(array("titles"));
        for (int i = 0; i < types.length; i++) {
            if (!types[i].equalsIgnoreCase("feed")) {
                titles.add(arrayTitles[i]);
            }
        }
        titles.addAll(Arrays.asList("Episode One", "Episode Two"));
        List<String> rows = new ArrayList<>();
        // Reads row titles until row returns null.
        for (int i = 0; row(i) != null; i++) {
            rows.add(text(row(i), R.id.row_title));
        }
        assertEquals(titles, rows);
        assertEquals("No track playing", text(activity, R.id.track_title));
    }

    @Test
    public void tapOnARowPlaysItsTrack() {
        // Tapping a row must play it, name it in the title label, mark its row Playing and show
        // the pause button.
        row(1).performClick();
        device.settle();
        assertTrue(player.isPlaying());
        assertEquals(item(1).uri, player.getCurrentItem().uri);
        assertEquals(item(1).title, text(activity, R.id.track_title));
        assertEquals("Playing", text(row(1), R.id.row_state));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseNextPreviousAndSeekWhilePlaying() {
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals("Paused", text(row(0), R.id.row_state));
        click(R.id.next);
        assertEquals(item(1).uri, player.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(item(0).uri, player.getCurrentItem().uri);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Drives the listener as a user drag (fromUser true) to 30000 ms, half the sixty-second
        // track; the label shows it as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.settle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(activity, R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWhileTheServiceHasAnotherList() {
        // The service gets an unrelated one-track list, so next and previous must move only the
        // screen's selection, without playing, until play starts the selected track.
        player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] {"a.ogg"},
                new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
        click(R.id.next);
        // The first selection is read back rather than assumed; the checks are relative to it.
        int first = selectedRow();
        click(R.id.next);
        assertEquals(first + 1, selectedRow());
        click(R.id.prev);
        assertEquals(first, selectedRow());
        assertFalse(player.isPlaying());
        click(R.id.play);
        assertEquals(item(first).uri, player.getCurrentItem().uri);
    }

    @Test
    public void theCurrentTimeBlinksWhilePausedAndShowsSteadilyOtherwise() {
        click(R.id.play);
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), currentTimeShown());
        click(R.id.pause);
        // Two differing samples while paused: the label toggled between them.
        assertEquals(2, new java.util.HashSet<>(currentTimeShown()).size());
        click(R.id.play);
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), currentTimeShown());
    }

    @Test
    public void shuffleAndRepeatFromTheBarAndTheMenuAreKeptAcrossRestarts() {
        click(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        // From its starting value the repeat indicator steps to ONE_TRACK; after the menu sets
        // ALL_TRACKS, it steps to OFF.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        // Close and relaunch: the chosen modes must survive on the service's playlist.
        device.close();
        activity = device.launch(screen);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() {
        click(R.id.play);
        menu(R.id.share);
        // Sharing from the options menu names the playing track; sharing a remote file from its
        // row (group 4) adds a space and its URI.
        assertEquals("Listening to " + item(0).title, shared());
        int remote = indexOf(AudioItem.Type.FILE);
        rowMenu(remote, 4);
        assertTrue(shared(), shared().startsWith("Listening to " + item(remote).title) && shared().endsWith(" " + item(remote).uri));
    }

    @Test
    public void refreshExpandsAgainWithASpinnerAndTheNextStartLoadsTheSavedList() {
        device.started();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view is the spinner: set once refresh is chosen and gone again
        // after the EXPAND start is seen.
        assertNotNull(refresh.getActionView());
        assertTrue(device.started().contains(P + screen + ".PlaylistManager.action.EXPAND"));
        assertNull(refresh.getActionView());
        // The last title is noted so that after relaunch, which must load the saved list rather
        // than expand again, the list ends with the same track.
        String last = item(size() - 1).title;
        device.close();
        activity = device.launch(screen);
        List<String> started = device.started();
        assertTrue(started.contains(P + screen + ".PlaylistManager.action.LOAD"));
        assertFalse(started.contains(P + screen + ".PlaylistManager.action.EXPAND"));
        assertEquals(last, item(size() - 1).title);
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheMenu() {
        click(R.id.play);
        menu(R.id.stop);
        assertTrue(player.isStopped());
        menu(R.id.goto_current_track);
        // After stop there is no current track, so going to it only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() {
        AlertDialog info = trackInfo(1);
        // A progress dialog is shown first while the info is fetched.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // Audio38729 and Audio38730 show the title tag, the other two the track's own title.
        boolean titleTag = screen.equals("Audio38729") || screen.equals("Audio38730");
        assertEquals(titleTag ? "Tag 1" : item(1).title, shown(info, R.id.title_text));
        assertEquals(Arrays.asList("Artist 1", "Album 1", "2001"),
                Arrays.asList(shown(info, R.id.artist_text), shown(info, R.id.album_text), shown(info, R.id.year_text)));
        if (screen.equals("Audio38729")) {
            // An asset with no title tag: the track's own title.
            assertEquals(item(0).title, shown(trackInfo(0), R.id.title_text));
        }
        // A remote file shows its artist tag and no stream status; a live stream shows a status
        // text starting with Online and no artist.
        int remote = indexOf(AudioItem.Type.FILE);
        info = trackInfo(remote);
        assertEquals("Artist " + remote, shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.shoutcast_text));
        info = trackInfo(indexOf(AudioItem.Type.STREAM));
        assertTrue(shown(info, R.id.shoutcast_text).startsWith("Online"));
        assertNull(shown(info, R.id.artist_text));
    }

    @Test
    public void aTrackBecomesRingtoneNotificationSoundAndAlarmAfterThePermissionSteps() {
        soundsCanBeSet();
        // Writing settings is refused at first, so group 1 (ringtone) asks for confirmation and
        // then opens the settings screen for a result.
        canWrite(false);
        rowMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Writing is now allowed and the settings result comes back; storage permission is then
        // granted through the result for request code 1, with 0 as granted.
        canWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        device.settle();
        assertTrue(defaultSound(RingtoneManager.TYPE_RINGTONE).endsWith(item(0).uri));
        // Groups 2 and 3 set the notification sound and the alarm, the latter from a remote file
        // whose stored path ends in sample.ogg.
        rowMenu(1, 2);
        rowMenu(indexOf(AudioItem.Type.FILE), 3);
        assertTrue(defaultSound(RingtoneManager.TYPE_NOTIFICATION).endsWith(item(1).uri));
        assertTrue(defaultSound(RingtoneManager.TYPE_ALARM).endsWith("sample.ogg"));
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() {
        soundsCanBeSet();
        canWrite(true);
        shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 asks for storage with request code 3; the result -1 refuses it, so no alarm
        // sound is set.
        rowMenu(0, 3);
        activity.onRequestPermissionsResult(3, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        device.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void pinOrCancelDownloadAndDeleteACachedFileFromTheRowMenu() {
        AudioCacheService cache = device.service(AudioCacheService.class);
        int remote = indexOf(AudioItem.Type.FILE);
        String uri = item(remote).uri;
        // A remote file offers groups 11 to 13, 15, 18 and 19 on top of groups 1 to 4 and 6, which
        // both rows offer; an asset adds only play (14).
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 11, 12, 13, 15, 18, 19), offered(remote));
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 14), offered(0));
        // Audio38670 pins the file with group 13 directly.
        if (screen.equals("Audio38670")) {
            rowMenu(remote, 13);
            assertTrue(cache.getCacheItem(uri).pinned);
        } else {
            // Group 13 cancels the download asked for just before.
            rowMenu(remote, 12, 13);
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        }
        // Group 12 downloads the file into the cache, and group 19 deletes the cached file from
        // disk.
        rowMenu(remote, 12);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        File file = new File(cache.getCachedFilePath(uri));
        assertTrue(file.exists());
        rowMenu(remote, 19);
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsKept() {
        int remote = indexOf(AudioItem.Type.FILE);
        // Group 11 downloads and then plays, so playback must come from the kept file, not from a
        // stream.
        rowMenu(remote, 11);
        assertTrue(player.isPlaying());
        assertEquals(item(remote).uri, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void playPauseResetProgressAndStopFromTheRowMenu() {
        rowMenu(0, 14);
        assertTrue(player.isPlaying());
        // Once the asset plays, pause (16), stop (17) and reset progress (18) join its menu.
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 14, 16, 17, 18), offered(0));
        rowMenu(0, 16);
        assertTrue(player.isPaused());
        player.seekTo(30000);
        // Reset progress returns a paused track at 30000 ms to 0.
        rowMenu(0, 18);
        assertEquals(0, player.getCurrentPosition());
        rowMenu(0, 17);
        assertTrue(player.isStopped());
        // Group 15 streams the live stream.
        rowMenu(indexOf(AudioItem.Type.STREAM), 15);
        assertTrue(player.isStreaming());
    }

    @Test
    public void theCacheSyncKeepsADownloadedFileAndMarksThePlayingRow() {
        AudioCacheService cache = device.service(AudioCacheService.class);
        // On Wi-Fi (Audio38728 checks kept files only then).
        shadowOf((ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        int remote = indexOf(AudioItem.Type.FILE);
        int stream = indexOf(AudioItem.Type.STREAM);
        // Download, pin and stream before the restart; the pin and the STREAMING state must
        // survive it.
        rowMenu(remote, 12);
        rowMenu(remote, 13);
        rowMenu(stream, 15);
        device.restart();
        assertTrue(cache.getCacheItem(item(remote).uri).pinned);
        assertEquals(CacheItem.CacheState.STREAMING, cache.getCacheItem(item(stream).uri).state);
    }

    @Test
    public void withNoPlaylistYetTheControlsSaySo() {
        device.close();
        // Reopened through device.open instead of launch; with no playlist yet, next only shows a
        // toast.
        activity = device.open(screen).get();
        click(R.id.next);
        assertEquals("There is no playlist yet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTracksOwnInfo() {
        // Pointing the asset at a file that is not packaged makes opening it fail.
        item(0).uri = "missing.ogg";
        if (screen.equals("Audio38730")) {
            // This screen says so in a toast instead.
            rowMenu(0, 6);
            assertEquals("Could not get the track info of " + item(0).title, ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        } else {
            AlertDialog info = trackInfo(0);
            assertEquals(item(0).title, shown(info, R.id.title_text));
            assertEquals(item(0).description, shown(info, R.id.description_text));
            assertNull(shown(info, R.id.artist_text));
        }
    }

    @Test
    public void aTurnWhileAnAssetsInfoIsFetchedShowsItsOwnInfo() {
        String title = item(0).title;
        // pick without a settle leaves the info fetch pending across the turn; the title is read
        // first, since item then reads the new activity's list.
        pick(0, 6);
        activity = device.turn();
        activity.showDialog(3); // as the restore of its dialogs does, before its list is back
        device.settle();
        if (screen.equals("Audio38730")) {
            assertEquals("Could not get the track info of " + title, ShadowToast.getTextOfLatestToast());
        } else {
            // On the other screens the info dialog shows the track's own title.
            assertEquals(title, shown(ShadowAlertDialog.getLatestAlertDialog(), R.id.title_text));
        }
    }

    @Test
    public void trackInfoWithNoTrackClosesItsProgressDialog() {
        activity.showDialog(3); // as a restore with no track to fetch for does
        device.settle();
        // The progress dialog, id 3, is no longer held by the activity.
        assertNull(shadowOf(activity).getDialogById(3));
        // Audio38728 says so as well.
        assertEquals(screen.equals("Audio38728") ? "Unable to get the track info." : null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamWhoseStatusFetchFailedIsNotFetchedAgain() throws Exception {
        // A local server answers the stream's status page with a page that is not a status page,
        // and counts the requests.
        AtomicInteger fetches = new AtomicInteger();
        HttpServer status = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        status.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] page = "<html><body>not a status page</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        status.start();
        try {
            int stream = indexOf(AudioItem.Type.STREAM);
            item(stream).uri = "http://127.0.0.1:" + status.getAddress().getPort() + "/stream";
            // Two info requests: the failed status fetch shows no status and the track's own
            // title, and it is made only once.
            assertNull(shown(trackInfo(stream), R.id.shoutcast_text));
            assertEquals(item(stream).title, shown(trackInfo(stream), R.id.title_text));
            assertEquals(1, fetches.get());
        } finally {
            status.stop(0);
        }
    }

    @Test
    public void aRestartWhileTheListIsExpandingAsksForNoSecondListAndShowsTheOneHeld() {
        int rows = size();
        // Marks the manager as expanding, so neither the restart nor the relaunch may start a LOAD
        // or EXPAND, while the spinner shows and the held rows stay.
        activity.getSharedPreferences(P + screen + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        device.started();
        device.restart();
        assertEquals(Arrays.asList(), managerActions());
        device.close();
        activity = device.launch(screen);
        assertEquals(Arrays.asList(), managerActions());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(rows, size());
    }

    private List<String> managerActions() {
        List<String> actions = device.started();
        // Keeps the started actions whose name after "action." begins with L or E, such as LOAD
        // and EXPAND.
        actions.removeIf(action -> !action.startsWith(P + screen + ".PlaylistManager.action.L")
                && !action.startsWith(P + screen + ".PlaylistManager.action.E"));
        return actions;
    }

    /** The groups (actions) of the row's context menu. */
    private List<Integer> offered(int position) {
        // Builds the context menu as a long press would; the groups are sorted so the comparison
        // ignores menu order.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        Collections.sort(groups);
        return groups;
    }

    /** The device has its storage and MediaStore, so that a sound can be set. */
    private void soundsCanBeSet() {
        // The content provider for the media authority is kept in mediaStore for defaultSound.
        mediaStore = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Whether the user has let the app change system settings. */
    private void canWrite(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package: allowed, or refused with
        // MODE_ERRORED.
        shadowOf((android.app.AppOpsManager) activity.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    private int array(String name) {
        return activity.getResources().getIdentifier(screen + "_track_" + name, "array", activity.getPackageName());
    }

    /** The file the system's default sound of the type is. */
    private String defaultSound(int type) {
        android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        // The default sound's URI ends in a row id counted from 1, so id 1 reads rows.get(0);
        // _data holds the file path.
        return mediaStore.rows.get((int) android.content.ContentUris.parseId(uri) - 1).getAsString("_data");
    }

    private AudioItem item(int position) {
        // Reads the current activity's adapter; tests set uri on the returned item to change what
        // the screen then opens, and past the end it gives null.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private int size() {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private int indexOf(AudioItem.Type type) {
        int i = 0;
        // Assumes the screen lists an item of the type; past the end item returns null and reading
        // its type throws.
        while (item(i).type != type) {
            i++;
        }
        return i;
    }

    private View row(int position) {
        // Rows are the children of the recycler's first child; getChildAt gives null past the last
        // one.
        ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        return rows.getChildAt(position);
    }

    private static String text(Object view, int id) {
        // Accepts an Activity or a View as the place to search.
        View found = view instanceof Activity ? ((Activity) view).findViewById(id) : ((View) view).findViewById(id);
        return ((TextView) found).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Settles after the click, as the other action helpers do, before the caller asserts.
        device.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        device.settle();
    }

    /** Opens the row's context menu as a long press does and picks the items of the groups (the actions) in turn. */
    private void rowMenu(int position, int... groups) {
        for (int group : groups) {
            // All picks run before the single settle, so rowMenu(remote, 12, 13) picks cancel
            // before the download has settled.
            pick(position, group);
        }
        device.settle();
    }

    private void pick(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Every item of the group is selected, not only the first.
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** The current-time label's visibility now and half a second later. */
    private List<Integer> currentTimeShown() {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            shown.add(activity.findViewById(R.id.time_current).getVisibility());
            // Advances the main looper 500 ms after each sample, so the samples lie half a second
            // apart.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        return shown;
    }

    private String shared() {
        // Peeks without removing, so one assertion can call shared several times.
        Intent send = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int selectedRow() {
        int i = 0;
        // The selected row is the first whose state text is not empty.
        while (text(row(i), R.id.row_state).isEmpty()) {
            i++;
        }
        return i;
    }

    /** Asks for the row's track info as its menu does, and closes the info dialog again once it shows. */
    private AlertDialog trackInfo(int position) {
        rowMenu(position, 6);
        // After rowMenu settles, the latest alert dialog is the info dialog, not the progress
        // dialog.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        // Robolectric prepares a kept dialog only when it makes it (a device does on every show): it is made anew.
        activity.removeDialog(2);
        return info;
    }

    /** The text the dialog shows in the view, or null when the view is hidden. */
    private static String shown(AlertDialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
