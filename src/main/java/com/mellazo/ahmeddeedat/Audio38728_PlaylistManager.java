/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: onHandleIntent takes
 * queued intents one at a time on a worker thread, while onStartCommand sees each intent first on
 * the main thread and uses that to flag cancellation of the file or builder in use. Each outcome
 * goes through setStatus, which updates the status field and commits it to shared preferences, so
 * static helpers such as isLoading can read it from any context. Results go out as local
 * broadcasts whose actions start with ACTION_PREFIX. A successful load or expand stores its result
 * in the static loadedPlaylist, which later expand and save requests take as input, so a load must
 * succeed before either of them can.
 */
package com.mellazo.ahmeddeedat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a playlist from local storage, expands it from resource arrays if requested and saves it.
 * Uses {@link Playlist.PlaylistFile} to read and write the playlist file.
 */
public class Audio38728_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are built by appending a suffix to this prefix: PLAYLIST_SAVED, ERROR,
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED.
     */
    private static final String ACTION_PREFIX = "com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.";
    /**
     * Request actions are matched by equals() in onHandleIntent, and ACTION_CANCEL is also matched
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.action.CANCEL";
    /**
     * The preferences file holds a single entry, the last status name under the STATUS key.
     */
    private static final String PREFS_NAME = "com.mellazo.ahmeddeedat.Audio38728.PlaylistManager";
    private static final String EXTRA_FILENAME = "com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mellazo.ahmeddeedat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mellazo.ahmeddeedat.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mellazo.ahmeddeedat.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mellazo.ahmeddeedat.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mellazo.ahmeddeedat.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mellazo.ahmeddeedat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mellazo.ahmeddeedat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mellazo.ahmeddeedat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "STATUS";

    /**
     * The loaded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * The current status.
     */
    private volatile PlaylistStatus status;

    /**
     * Set when a cancel request arrives.
     */
    private volatile boolean cancelled;

    /**
     * The file used to read or write the playlist.
     */
    private volatile Playlist.PlaylistFile store;

    /**
     * The builder used to expand the playlist.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Status starts as UNKNOWN in memory only, because nothing is written to preferences until
     * setStatus runs.
     */
    public Audio38728_PlaylistManager() {
        super("Audio38728_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates the load intent. A maximum age of 0 loads the playlist whatever its age.
     *
     * @param context  the context.
     * @param fileName the filename.
     * @return the intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The zero max age has to be set explicitly, because when this extra is absent
        // onHandleIntent falls back to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio38728_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist specified by fileName. Creates a new file object to do
     * the actual work.
     *
     * @param fileName the filename.
     * @param maxAge   the maximum age in milliseconds, 0 or less for no limit.
     * @return the loaded playlist.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        PlaylistStatus failStatus;
        Playlist lPlaylist = null;

        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark the
        // load cancelled while it runs.
        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                // The clock is read before loading, and the file's timestamp is subtracted later
                // to get its age.
                long fileDate = System.currentTimeMillis();
                store.load(this, fileName);
                if (store.isCancelled() || store.hasError()) {
                    // Nothing read; a cancelled load is reported by the caller.
                    if (store.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return lPlaylist;
                }
                fileDate = fileDate - store.timestamp;
                // For example, if now is 100,000,000 and the timestamp is 10,000,000, the age is
                // 90,000,000, which exceeds a one-day maxAge of 86,400,000, so the result is
                // STALE. A timestamp in the future gives a negative age, which also counts as
                // stale whenever maxAge is positive.
                if (maxAge > 0L && (fileDate < 0L || fileDate > maxAge)) {
                    // Older than maxAge.
                    setStatus(PlaylistStatus.STALE);
                    return lPlaylist;
                }
                lPlaylist = store.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it as
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(lPlaylist);
                return lPlaylist;
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND without a stack trace, and any other
                // IOException maps to ERROR_LOADING.
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the two catch branches reach this line, since every path through the try block
            // returns.
            setStatus(failStatus);
        }
        return lPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been saved yet. The stored string must match an enum
     * constant name, because valueOf rejects any other value.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus lStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains(STATUS))) {
            lStatus = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return lStatus;
    }

    /**
     * Returns the same text as ACTION_PREFIX, so receivers can build filter actions that match
     * these broadcasts.
     */
    public static String getActionPrefix() {
        return "com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.";
    }

    /**
     * The field is static, so every instance of the service in the process shares it, and both
     * expand and save read from it.
     */
    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    /**
     * Saves the specified playlist into a file.
     *
     * @param playlist the playlist to save.
     * @param fileName the name to save as.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null file name or an empty file name ends at ERROR_SAVING with an
        // ERROR broadcast. When the name is null, broadcastError leaves out the filename extra.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Setting SAVING here makes isSaving report true, and it also stops onDestroy from
        // flagging the store as cancelled while the write is under way.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistFile(playlist);
        if (store == null)
            return;
        try {
            store.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the status and persists it.
     *
     * @param lStatus the new status.
     */
    private void setStatus(PlaylistStatus lStatus) {
        status = lStatus;
        // commit() writes synchronously, so the persisted status is updated before the
        // status-dependent work that follows.
        saveStatus(STATUS, lStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If the preferences or the editor are null, only the in-memory status changes and nothing is
     * persisted.
     */
    private void saveStatus(String key, PlaylistStatus lStat) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor ed = sp.edit();
        if (ed == null) {
            return;
        }
        ed.putString(key, lStat.name());
        ed.commit();
    }

    /**
     * The broadcast carries the current status field, so every caller runs setStatus first, and
     * every call shown does so.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Obtains the current playlist.
     *
     * @return the current playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the service is currently loading a playlist.
     *
     * @return true if is loading a playlist, otherwise false.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, because an expansion can end with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates whether the service is currently saving a playlist.
     *
     * @return true if is saving a playlist, otherwise false.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and the service lifecycle runs onCreate before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Reads and writes that are still active are flagged as cancelled, unless the status is
        // SAVING.
        if ((status != PlaylistStatus.SAVING) && (store != null)) {
            if ((store.isReading()) || (store.isWriting())) {
                store.state = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }

        // A builder that is pending or running is cancelled, so an expansion does not outlive the
        // service.
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty file name skips loading altogether and reports ERROR_LOADING.
            if ((fileName != null) && (!"".equals(fileName))) {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loadPlaylist returns, so a cancel overrides even a
                // playlist that loaded successfully. The cancelled flag is set from
                // onStartCommand.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is assigned first, because the broadcast reads its id
                        // back from loadedPlaylist.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist recorded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // The base is the static playlist left by an earlier load or expand; if it is null,
            // the request ends at ERROR_EXPANDING with no id.
            Playlist basePlaylist = loadedPlaylist;

            if (basePlaylist != null) {
                String playlistID = basePlaylist.id;
                // A resource id that is missing from the intent defaults to 0.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the name is not empty. A null name still
                // passes this test, and savePlaylist then reports ERROR_SAVING; for example, a
                // null name with the flag true ends at ERROR_SAVING after EXPANDED.
                boolean saveAfterExtending = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Check cancellation, then start expanding.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A new builder is made for each request and stored in the field, so
                        // onStartCommand and onDestroy can cancel it.
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            // Load the arrays to add to the Playlist.
                            String filenames[] = resources.getStringArray(files_res_id);
                            String titles[] = resources.getStringArray(titles_res_id);
                            String descriptions[] = resources.getStringArray(descriptions_res_id);
                            String types[] = resources.getStringArray(types_res_id);

                            // Update some default values with those loaded from
                            // the originating playlist.
                            expander.startIndex = basePlaylist.startIndex;
                            expander.maxIndex = basePlaylist.maxIndex;

                            // Artwork and the total count are also carried over from the base
                            // playlist before the tracks are added.
                            expander.artwork = basePlaylist.artwork;
                            expander.totalCount = basePlaylist.totalCount;
                            // Add the arrays to the Playlist via the Builder.
                            playlist = expander.addTracks(filenames, titles, descriptions, types).build();
                        }
                    }
                }

                // The builder's cancel state is checked first, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when build() returned a playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the playlist before loadedPlaylist is replaced
                    // and the broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, and the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExtending) {
                        savePlaylist(playlist, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist saved is the static loadedPlaylist, so a save needs a successful load
            // or expand earlier in the process.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing, cancelling is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests act here because this method runs on the main thread while
        // onHandleIntent may be busy with earlier work. The store and builder are flagged
        // directly, and the cancelled flag is checked once loading returns and also before an
        // expansion starts.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() stops the service, and its onDestroy also cancels any pending or
                // running expansion.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent, where a cancel intent reaches the
        // branch that does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
