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
 * An {@link IntentService} subclass for handling asynchronous
 * playlist loading and expansion tasks passed in using
 * {@link Context#startService} using the
 * {@link #ACTION_LOAD} and {@link #ACTION_EXPAND} actions.<br/>
 */
public class Audio38670_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.mellazo.ahmeddeedat";
	private static final String BASE_ACTION = "Audio38670.PlaylistManager.";

	/** Action that schedules loading a playlist. */
	private static final String ACTION_LOAD = PACKAGE_NAME + "." + BASE_ACTION
			+ "action.LOAD";
	/** Type of extra: a String filename. */
	private static final String EXTRA_FILENAME = PACKAGE_NAME + "."
			+ "PlaylistManager.extra.FILENAME";
	/**
	 * Type of extra: a long representing the number of milliseconds a saved
	 * playlist can be old before being considered too old.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "."
			+ "PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Maximum playlist age used when a load intent carries none: one day. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Action that schedules expanding a playlist, but only after
	 * {@link #currentPlaylist} has been set to a non-null value.
	 */
	private static final String ACTION_EXPAND = PACKAGE_NAME + "."
			+ BASE_ACTION + "action.EXPAND";
	/**
	 * Type of extra: an integer resource ID for a string array of file names.
	 */
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "."
			+ "PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Type of extra: an integer resource ID for a string array of titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "."
			+ "PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Type of extra: an integer resource ID for a string array of descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "."
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Type of extra: an integer resource ID for a string array of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "."
			+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Type of extra: a boolean, true if expanded playlist should be saved.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "."
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Action that schedules saving the current playlist. */
	private static final String ACTION_SAVE = PACKAGE_NAME + "." + BASE_ACTION
			+ "action.SAVE";

	/** Action that cancels the running tasks and stops this service. */
	private static final String ACTION_CANCEL = PACKAGE_NAME + "."
			+ BASE_ACTION + "action.CANCEL";

	/**
	 * Broadcast action sent out through {@link LocalBroadcastManager} on
	 * successful playlist loading.
	 * <p/>
	 * Holds the extras {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "."
			+ BASE_ACTION + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action sent out through {@link LocalBroadcastManager} on
	 * successful playlist expansion.
	 * <p/>
	 * Holds the extra {@link #EXTRA_PLAYLIST_ID}.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME
			+ "." + BASE_ACTION + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action sent out through {@link LocalBroadcastManager} on
	 * successful playlist saving.
	 * <p/>
	 * Holds the extra {@link #EXTRA_FILENAME}.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "."
			+ BASE_ACTION + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action sent out through {@link LocalBroadcastManager} when
	 * loading ended without a playlist, for example because the saved one was
	 * missing or too old.
	 * <p/>
	 * Holds the extras {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME
			+ "." + BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action sent out through {@link LocalBroadcastManager} on
	 * failed or cancelled playlist expanding, loading, or saving.
	 * <p/>
	 * Holds the extra {@link #EXTRA_STATUS}, and, when known, the extras
	 * {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
	 */
	private static final String BROADCAST_ERROR = PACKAGE_NAME + "."
			+ BASE_ACTION + "broadcast.ERROR";

	/**
	 * Type of extra sent with error and not-loaded broadcasts: String status
	 * of the operation.
	 */
	private static final String EXTRA_STATUS = PACKAGE_NAME + "."
			+ "PlaylistManager.extra.STATUS";

	/**
	 * Type of extra: String ID of the playlist relevant to the operation.
	 */
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "."
			+ "PlaylistManager.extra.PLAYLIST_ID";

	private static final String SHARED_PREFS_NAME = PACKAGE_NAME + "."
			+ "Audio38670.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Reads and writes playlist data from and to a file.
	 */
	private volatile Playlist.PlaylistFile storage;
	/**
	 * Expands the current playlist with track data from resources.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Playlist currently in use (loaded or expanded). For accessing from
	 * outside of this, like an Activity using AudioService.
	 */
	private static Playlist currentPlaylist;

	/** Used for broadcasting messages to other components. */
	private LocalBroadcastManager broadcaster;

	/** Last status set by this service; also kept in shared preferences. */
	private volatile PlaylistStatus status;

	/**
	 * Set once {@link #onStartCommand(Intent, int, int)} has been passed an
	 * intent with the {@link #ACTION_CANCEL} action. Intents still handled
	 * afterwards by this instance are treated as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio38670_PlaylistManager() {
		super("Audio38670_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent that will set this service up to load the playlist
	 * stored at the given <code>filename</code>.
	 * 
	 * @param context
	 *            The application context.
	 * @param filename
	 *            File name to load the playlist from.
	 * @return A service intent ready for {@link Context#startService(Intent)}.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio38670_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// don't check file age, just use whatever is found
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {

		final PlaylistStatus failStatus;
		Playlist playlist = null;

		// A new loader replaces any earlier one, so onDestroy and a cancel intent only ever reach
		// the most recent file operation.
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {
				final long startTime = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled()) {
					if (!storage.hasError()) {
						// Age is measured from the start of this load back to the stored
						// timestamp; for example, 90000000 ms elapsed against the one-day default
						// of 86400000 ms counts as stale.
						long elapsedMillis = startTime - storage.timestamp;
						// A non-positive maximum age turns the age check off, and a negative
						// elapsed time (a timestamp in the future) is treated as stale.
						if (maxAgeMillis <= 0L
								|| (elapsedMillis >= 0L && elapsedMillis <= maxAgeMillis)) {
							playlist = storage.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							// too old
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				// A cancelled load returns null without setting a status; the caller reports it.
				return playlist;

			} catch (FileNotFoundException ex) {
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only reached when an IOException was caught; a missing file is reported as NOT_FOUND
			// rather than as a load error.
			setStatus(failStatus);
		}

		return playlist;
	}

	/**
	 * Reads the status from shared preferences so other components can see it without binding to
	 * this service; this gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name no longer matches an enum constant, for example
			// after a constant is renamed.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * Keeps the field and the stored preference in step; commit writes synchronously, so readers
	 * on other threads see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + "." + BASE_ACTION;
	}

	/**
	 * Sets the playlist this service works with.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save this service's current playlist.
	 * 
	 * @param filename
	 *            Name of the file to save the playlist in (private to this
	 *            application). Any existing file will be overwritten.
	 */
	private void savePlaylist(Playlist existingPlaylist, final String filename) {
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// the ERROR_SAVING broadcast below.
		if (existingPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			storage = new Playlist.PlaylistFile(existingPlaylist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				// update status and broadcast only if the save succeeded
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here, and sendErrorBroadcast then leaves the extra out.
		sendErrorBroadcast(filename, null);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is at send time, so callers must set the status before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * For accessing the current playlist from outside of the service, like an
	 * Activity using {@link AudioService}.
	 * 
	 * @return The playlist currently in use by this service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and also as saving below, because an expansion can end in a
		// save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isReading() || storage.isWriting()) {
					// cancel the unfinished file operation
					storage.state = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				// cancel the unfinished expansion
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		// Each load ends with exactly one broadcast: an error, LOADED or NOT_LOADED.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This default applies only when the extra is absent; createLoadIntent always passes
			// 0, which turns the age check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				// filename not specified
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			// load and create the specified playlist
			Playlist playlist = loadPlaylist(filename, maxAge);

			// don't announce the loaded playlist if loading was cancelled
			if (cancelled
					|| (storage != null && storage.isCancelled())
					|| (expander != null && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only after a load that was not cancelled.
					currentPlaylist = playlist;
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(responseIntent);
				}
				return;
			}

			Intent responseIntent = new Intent();
			responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status carries the reason for the failure: STALE, NOT_FOUND or ERROR_LOADING.
			responseIntent.putExtra(EXTRA_STATUS, status.name());
			responseIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(responseIntent);

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist existingPlaylist = currentPlaylist;
			if (existingPlaylist == null) {
				// nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			final String id = existingPlaylist.id;

			Playlist playlist = null;
			// A missing resource ID defaults to 0, and getStringArray throws
			// Resources.NotFoundException for that value, which is not caught here.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test; savePlaylist then rejects it and broadcasts
			// ERROR_SAVING.
			final boolean save = !"".equals(expandedFilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// don't bother expanding if start of action was cancelled
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, id);
				return;
			} else if (existingPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistBuilder(
							existingPlaylist.id, existingPlaylist.title);
					if (expander != null) {
						String[] filenames = res
								.getStringArray(filesId);
						String[] titles = res
								.getStringArray(titlesId);
						String[] descs = res
								.getStringArray(descriptionsId);
						String[] types = res
								.getStringArray(trackTypesId);

						// carry over the remaining playlist fields
						expander.description = existingPlaylist.description;
						expander.author = existingPlaylist.author;
						expander.artwork = existingPlaylist.artwork;
						expander.category = existingPlaylist.category;

						playlist = expander.addTracks(filenames, titles, descs, types)
								.build();
					}
				}
			}

			// expansion was cancelled while running
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, id);
				return;
			}

			// the shared playlist reference is only replaced after a
			// successful expansion
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(localIntent);
				}
				if (save) {
					savePlaylist(playlist, expandedFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, id);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// nothing to do here; cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// cancel the tasks running in this service and stop it
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ends this instance, so intents still queued behind the cancel are not handled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
