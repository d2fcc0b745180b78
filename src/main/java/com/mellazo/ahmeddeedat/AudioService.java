package com.mellazo.ahmeddeedat;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it ({@link #setPlaylist}) with a {@link MediaPlayer}: asset tracks from the
 * playlist's folder in the app's assets, remote files and live streams by URL. Screens bind to it and drive it with
 * started intents carrying the actions of the {@code get*Action()} getters; every change goes out as a local
 * broadcast. A PLAY intent may also come from a finished download with no screen open: it then carries the id of
 * the playlist and a pending intent that has the playlist's manager load it (see {@link #onPlaylistLoaded}).
 */
public class AudioService extends Service {

    /** Player state; the names are persisted and parsed with valueOf by the screens. */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PACKAGE_NAME = "com.mellazo.ahmeddeedat";

    private static final String ACTION_START = PACKAGE_NAME + ".audio.action.START";
    private static final String ACTION_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE_NAME + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE_NAME + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE_NAME + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE_NAME + ".audio.action.NEXT";

    /** int: index of the track to play, -1 for the playlist's current track. */
    private static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
    /** int: player type, sent back with every state change. */
    private static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
    /** String: id of the playlist a PLAY intent refers to when no screen has handed one over. */
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".extra.PLAYLIST_ID";
    /** String: action prefix of the manager that loads that playlist. */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE_NAME + ".extra.PLAYLIST_MANAGER_PREFIX";
    /** String: title of the track a PLAY intent asks for. */
    private static final String EXTRA_TITLE = PACKAGE_NAME + ".extra.TITLE";
    /** PendingIntent: starts the manager's LOAD of that playlist. */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_NAME + ".extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    private static final String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    /** The running service, for the managers' static calls; null while none runs. */
    private static volatile AudioService instance;

    /**
     * Position (ms) the next start of the current track begins at. STOP keeps the position reached here, and a PLAY
     * of the same track goes back to it while auto-resume is on; screens clear it before they play.
     */
    int trackOffset;
    private boolean autoResume = true;

    /**
     * Main-looper handler. Playlists from the managers' threads are posted here, so they are
     * handled on the main thread like the intents.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;
    /** True while the current track plays from its file in the shared audio cache. */
    private boolean playingCachedFile;
    /** The list {@link #currentItem} was started from. */
    private Playlist playingList;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;

    /** Set while a PLAY waits for its playlist from the manager: the id, the track and the title. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        unregisterManagerReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The manager is asked only for a PLAY that names a playlist other than the current
            // one and carries a load intent. Otherwise the current playlist is played, and an
            // error goes out if there is none.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), load);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // previous and next move the playlist's index first. startTrack then does nothing
                // if that index is invalid.
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_START.equals(action)) {
            // START only records the player type; nothing plays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // Once the process is killed, the service is not recreated until a new intent comes.
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager, on its worker thread, with each playlist it has loaded. The service takes the
     * one a PLAY is waiting for.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so a concurrent onDestroy cannot null it between the check and
        // the post.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with the list it has just expanded. If the service plays
     * that list, it goes on with the expanded copy.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistExpanded(expanded);
                }
            });
        }
    }

    private void requestPlaylist(String playlistId, int index, String title, String managerPrefix,
                                 PendingIntent load) {
        // A newer PLAY replaces the pending one. Its old receiver is dropped before the new one is
        // registered.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        unregisterManagerReceiver();
        // Without a prefix, no failure broadcast is listened for. Then only a cancelled
        // PendingIntent reports an error.
        if (managerPrefix != null) {
            // The manager answers a load it cannot serve with NOT_LOADED or ERROR; the PLAY then fails.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the first failure counts. One that comes after the playlist has been
                    // taken finds no pending id and is ignored.
                    if (pendingPlaylistId != null) {
                        pendingPlaylistId = null;
                        unregisterManagerReceiver();
                        sendLoadError();
                    }
                }
            };
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        try {
            // send throws CanceledException when the PendingIntent can no longer be sent; the PLAY
            // then fails at once.
            load.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            unregisterManagerReceiver();
            sendLoadError();
        }
    }

    private void sendLoadError() {
        // pendingTitle outlives the cleared id. It is "" when the PLAY had no title.
        sendError(getString(R.string.audio_error_no_playlist, pendingTitle != null ? pendingTitle : ""));
    }

    private void playlistLoaded(Playlist loaded) {
        // A playlist with no id can never match a pending PLAY.
        if (loaded.id == null) {
            return;
        }
        // Playlists loaded for any other reason are ignored. A pending index of -1 plays the
        // current track or the first.
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            unregisterManagerReceiver();
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    private void playlistExpanded(Playlist expanded) {
        // Only a different object for the same list counts. The copy already in use, or any other
        // list, is left alone.
        if (playlist != null && playlist != expanded && playlist.isSameAs(expanded)) {
            // The new copy keeps the modes and the track being played.
            expanded.repeatMode = playlist.repeatMode;
            expanded.shuffleMode = playlist.shuffleMode;
            expanded.playbackState = state;
            // The track is found by URI. If the expanded list lacks it, the copy keeps its own
            // index.
            int index = currentItem != null ? expanded.indexOfUri(currentItem.uri) : -1;
            if (expanded.isValidIndex(index)) {
                expanded.setCurrentIndex(index);
            }
            // playingList still holds the old copy. Comparisons go by isSameAs, so the playing
            // track is still recognised.
            playlist = expanded;
        }
    }

    /** Plays track {@code index} (-1: the current one, or the first), or resumes it when it is paused. */
    private void play(int index) {
        if (playlist == null) {
            sendError(getString(R.string.audio_error_no_track, index));
            return;
        }
        if (index == -1) {
            // -1 becomes the current index, or 0 when the current index is below 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            sendError(getString(R.string.audio_error_no_track, index));
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (player != null && playlist.isSameAs(playingList) && AudioItem.areSame(item, currentItem)) {
            // This track of this list is already being prepared, played or paused; a paused one resumes.
            playlist.setCurrentIndex(index);
            // A track that is preparing or playing is left as it is.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /** Starts track {@code index} from its beginning (or from {@link #trackOffset}, see there). */
    private void startTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Worked out before currentItem and playingList are replaced below.
        boolean sameTrack = playlist.isSameAs(playingList) && AudioItem.areSame(item, currentItem);
        // Stop at 42000 ms, then PLAY the same track with auto-resume on, and it starts at 42000
        // ms. A different track starts at 0. The offset is used up either way.
        final int startAt = autoResume && sameTrack ? trackOffset : 0;
        trackOffset = 0;
        // The old player is released first. A late callback from it fails the p != player checks
        // below.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        playingList = playlist;
        nowPlayingText = item.title != null ? item.title : "";
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);

        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                // Callbacks from a player that has since been replaced are ignored.
                if (p != player) {
                    return;
                }
                prepared = true;
                p.start();
                if (startAt > 0) {
                    // Seeks after start, once prepared is true; seekTo does nothing before that.
                    seekTo(startAt);
                }
                setState(PlaybackState.Playing);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (p == player) {
                    onTrackEnded();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                if (p == player) {
                    fail();
                }
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // onCompletion.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer does not need the descriptor once setDataSource has returned.
                afd.close();
            } else {
                // A non-asset track plays from the shared cache when its file exists, otherwise
                // from its URL.
                String cached = cachedFile(item);
                playingCachedFile = cached != null;
                mp.setDataSource(playingCachedFile ? cached : item.uri);
            }
            // Prepares without blocking; onPrepared above starts playback.
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad URI or a player in the wrong state all end here, with an
            // error broadcast.
            fail();
        }
    }

    /** The player could not play the current track: it is let go and the error goes out. */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.audio_error_play, nowPlayingText));
    }

    /** Moves on by the playlist's repeat and shuffle modes once a track has played to its end; past the last, stops. */
    private void onTrackEnded() {
        // next may leave an invalid index, such as past the last track with repeat off. The
        // service then stops.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
            stopSelf();
        }
    }

    private void pause() {
        // Only a playing track pauses; a preparing one cannot.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position is kept only for a prepared track that is not over the network. Streams and
        // uncached remote files restart from 0.
        if (prepared && !isStreaming()) {
            trackOffset = player.getCurrentPosition();
        }
        // STOP also cancels a PLAY still waiting for its playlist.
        pendingPlaylistId = null;
        unregisterManagerReceiver();
        releasePlayer();
        // No second Stopped broadcast when already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there was no player, so a true prepared always means a live
        // player.
        prepared = false;
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state for the screens that show it.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    /** The title of the track being played, "" when there is none. */
    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list the screens show. The track being played goes on; the next PLAY picks its track from this list.
     */
    void setPlaylist(Playlist newPlaylist) {
        // Only a different list has its state set Stopped. A copy of the same list keeps its
        // state.
        if (playlist != null && playlist != newPlaylist && !playlist.isSameAs(newPlaylist)) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
    }

    /** The track being played or prepared, or the last one played; null before the first. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in the current track (ms), -1 when no track is prepared. */
    int getCurrentPosition() {
        // prepared is true only while a player exists, since releasePlayer clears both.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track (ms), -1 when not known. */
    int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        // A length of 0 or below, as a live stream may report, becomes -1.
        return duration > 0 ? duration : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network (a remote file or a live stream, not cached). */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && !playingCachedFile;
    }

    /** The file the shared cache index ("audio_cache.dat", see AudioCacheService) holds for a track, or null. */
    private static String cachedFile(AudioItem item) {
        // Null when no map is registered under that name.
        AudioCacheMap index = AudioCacheService.getCache("audio_cache.dat");
        String path = index != null && index.hasCachedFile(item.uri) ? index.getCachedFilePath(item.uri) : "";
        // A file pinned in the index but missing on disk counts as not cached, so the URL is used.
        return path.length() > 0 && new java.io.File(path).exists() ? path : null;
    }

    boolean isPrepared() {
        return prepared;
    }

    void seekTo(int position) {
        // Ignored when not prepared, and no position broadcast goes out.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Also kept by the service, so getRepeatMode has a value when there is no playlist. A
        // playlist set later keeps its own mode.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
