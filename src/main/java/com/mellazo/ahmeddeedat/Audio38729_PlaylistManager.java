/*
 * Runs playlist work on the IntentService worker thread: a LOAD action reads a stored playlist
 * file and checks its age, an EXPAND action rebuilds the current playlist with tracks from four
 * string-array resources and can then save it, and a SAVE action writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static readStatus helpers can report progress to other components, and each outcome is sent
 * as a local broadcast. The static currentPlaylist passes data between actions: successful loads
 * and expansions store it, and EXPAND and SAVE read it, so a load, an expansion or
 * setCurrentPlaylist has to come first. A CANCEL action is acted on in onStartCommand, on the main
 * thread, by flagging and cancelling the file or builder that the worker thread is using.
 */
package com.mellazo.ahmeddeedat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio38729_PlaylistManager extends IntentService {

    private static final String PREFERENCES_FILE = "com.mellazo.ahmeddeedat.Audio38729.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Obtained in onCreate; every broadcast method sends through it, so none of them can run
     * before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy set its cancel state on the main thread while
     * the worker thread loads or saves through it; it holds whichever file object was created
     * last.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set by EXPAND on the worker thread and cancelled from the main thread in the same way as
     * playlistFile.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set when a CANCEL intent arrives; the worker reads it after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so it outlives a single service instance; written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio38729_PlaylistManager() {
        super("Audio38729_PlaylistManager");
    }

    public static String prefix() {
        return "com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save under way is left to finish when the service is destroyed; a read or write is
        // marked cancelled only when the status is not SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, as long as it has not finished.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is handled here because onHandleIntent receives intents in queue order, only
        // after the current task returns; setting the flags now lets the running task notice them.
        // The intent still goes to super, which queues it, and onHandleIntent later ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_TASK.equals(action)) {
                cancelRequested = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audio38729_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero, so a load started through this intent accepts a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is one day (86,400,000 ms); a file older than that
                // ends as STALE and is reported as not loaded.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once; broadcastError leaves out the filename
                // extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadFromStorage(filename, maxAgeMillis);
                    // Checked after loadFromStorage returns, so a cancel raised during the load
                    // turns any result, even a loaded playlist, into CANCELLED_LOADING.
                    if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist at this point means NOT_FOUND, STALE or ERROR_LOADING,
                        // and the status name in the broadcast tells receivers which one.
                        if (playlist == null) {
                            Intent notification = new Intent();
                            notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            notification.putExtra(EXTRA_STATUS, status.name());
                            notification.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notification);
                        } else {
                            broadcastLoaded(filename, playlist);
                        }
                    }
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
                // playlist in the middle of the expansion.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each id has to name a string-array resource, as getStringArray is called on all
                // four below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag; a null filename passes this
                // test, since comparing the empty string with null gives false, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the long addTracks call, so that CANCEL or
                        // onDestroy on the main thread can cancel it.
                        playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the unexpanded playlist; only the tracks
                            // come from the resources.
                            playlistBuilder.author = unexpandedPlaylist.author;
                            playlistBuilder.description = unexpandedPlaylist.description;
                            playlistBuilder.category = unexpandedPlaylist.category;
                            playlistBuilder.artwork = unexpandedPlaylist.artwork;
                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build takes precedence over a built playlist, as on
                // the load path.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then broadcastExpanded stores the result as
                    // currentPlaylist, and only after that is it saved, so the EXPANDED broadcast
                    // goes out before the status moves on to SAVING.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                }
            } else if (SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename becomes ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL_TASK.equals(action)) {
                // Do nothing
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because the expand path arrives here with status EXPANDED; onDestroy looks for
        // SAVING to leave the write alone.
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so that CANCEL can mark it cancelled while the save runs.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadFromStorage(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new file object for each load, stored in the field so that onStartCommand can cancel
        // this read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return playlist;
        }
        try {
            // Taken before the read so that the time spent loading does not count toward the
            // file's age.
            long timeNow = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled read without an error keeps the status at LOADING and returns null;
            // onHandleIntent then reports CANCELLED_LOADING.
            if (playlistFile.isCancelled() || playlistFile.hasError()) {
                if (playlistFile.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with the one-day default, a file stamped 90,000,000 ms ago exceeds
            // 86,400,000 and is STALE; a timestamp in the future gives a negative age, which is
            // also STALE unless the limit is non-positive.
            long ageMillis = timeNow - playlistFile.timestamp;
            // A non-positive maximum age accepts a playlist of any age
            if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                // Only a fresh file is converted and passed to AudioService; a stale one is never
                // converted.
                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Updates both the field used by the broadcasts and the stored copy that readStatus reads.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN until setStatus has run once; stored names are written by putStatus from a
     * PlaylistStatus, so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These checks read the stored status rather than the field, so any component with a context
     * can use them, and they report the last transition even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    private void putStatus(String key, PlaylistStatus aStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, aStatus.name());
                // commit writes synchronously, so a readStatus made right after setStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Stores the playlist as currentPlaylist before sending, since the broadcast carries only the
     * filename and id and not the playlist itself.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent notification = new Intent();
            notification.setAction(BROADCAST_PLAYLIST_LOADED);
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            notification.putExtra(EXTRA_FILENAME, filename);
            notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(notification);
        }
    }

    /**
     * Like broadcastLoaded, it stores the playlist as current before broadcasting its id.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent notification = new Intent();
            notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(notification);
        }
    }

    private void broadcastSaved(String filename) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_PLAYLIST_SAVED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(notification);
    }

    /**
     * Sends the status held in the field when it is called, so setStatus has to run first; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notification.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(notification);
    }

    /**
     * Action and broadcast names share prefix(); the extra keys below use their own literal
     * prefix.
     */
    static final String EXPAND = prefix() + "action.EXPAND";
    static final String LOAD_PLAYLIST = prefix() + "action.LOAD";
    private static final String SAVE_PLAYLIST = prefix() + "action.SAVE";
    static final String CANCEL_TASK = prefix() + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = prefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = prefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = prefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = prefix() + "broadcast.ERROR";

    static final String EXTRA_STATUS = "com.mellazo.ahmeddeedat.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.mellazo.ahmeddeedat.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mellazo.ahmeddeedat.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mellazo.ahmeddeedat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mellazo.ahmeddeedat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME";
    /**
     * Private, so other classes reach it through createLoadIntent; otherwise the one-day default
     * applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mellazo.ahmeddeedat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mellazo.ahmeddeedat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mellazo.ahmeddeedat.PlaylistManager.extra.PLAYLIST_ID";
}
