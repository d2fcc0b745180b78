/*
 * An IntentService that loads, expands and saves playlists in response to LOAD, EXPAND, SAVE and
 * CANCEL intents, which it handles one at a time on a worker thread. Each step records a status in
 * a field and in SharedPreferences, so other components can query progress through the static
 * isLoading/isSaving/isExpanding methods. Results go out as local broadcasts. The current playlist
 * is a static field: LOAD and EXPAND set it, and EXPAND and SAVE read it, so either a load or
 * setCurrentPlaylist must come first. CANCEL arrives on the main thread and sets volatile flags
 * that the worker checks.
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

public class Audio38730_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string is this prefix followed by a suffix such as "action.LOAD"
	 * or "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.";
	}
	
	/**
	 * Static, so the playlist stays available after this service instance is destroyed and to
	 * later intents handled by a new instance in the same process.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by CANCEL in onStartCommand; LOAD checks it after reading the file, and EXPAND checks it
	 * before reading resources.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio38730_PlaylistManager() 	{ super("Audio38730_PlaylistManager"); }
	
	/**
	 * EXPANDING counts as both loading and saving: with status EXPANDING, isLoading, isSaving and
	 * isExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * without a running service. It gives UNKNOWN when nothing has been stored yet; stored values
	 * come only from saveStatus via name(), so valueOf matches them.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) 	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age loads.
	 * Intents without this extra get the 86400000 ms (24 hour) default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio38730_PlaylistManager.class);
		intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist or null. On a null result the status says why: STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled read returns null and leaves the status at LOADING for the caller
	 * to override. On success it tells AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)		return null;
		try {
			// The time is taken before loading, so time spent reading does not count toward the
			// file's age.
			long currentTime = System.currentTimeMillis();
			
			playlistFile.load(this, filename);
			
			if (playlistFile.hasError())	setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.hasError())		return null;
			
			// Example: with maxAge 86400000 and a file stamped 90000000 ms ago, fileAge exceeds
			// the limit, giving STALE. A timestamp in the future makes fileAge negative and is
			// also treated as stale.
			long fileAge = currentTime - playlistFile.timestamp;
			if ( maxAgeMillis > 0 && ( fileAge < 0 || fileAge > maxAgeMillis )) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist p = playlistFile.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(p);
			return p;
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING. Assigning
	 * playlistFile lets onDestroy and CANCEL see the write, although onDestroy leaves it alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlistToSave);
		if (playlistFile == null)		return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	} 

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
					editor.putString(key, s.name());
					editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which operation failed. Every caller sets
	 * that status just before calling. The filename and ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)		intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)		intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method depends on it, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() 
    {
    	// A save in progress is not interrupted. Otherwise a file still being read or written is
    	// marked cancelled, and a running or pending builder is stopped.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) 	playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) 	expander.cancel();
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Android may pass a null intent when it restarts the service.
    	if (intent == null) return;
        final String action = intent.getAction();
        if ((getActionPrefix()+"action.LOAD").equals(action)) 
        {
        	// Set before validation, so isLoading reports true for the whole load, including the
        	// failure paths.
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME");
            long maxAgeMilliSecs = intent.getLongExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
			Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			// A cancel overrides the result: even a successfully read playlist is not made current
			// or broadcast as loaded.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (newPlaylist != null) { 
				if (newPlaylist != null) {
	        		Intent mintent = new Intent();
	        		mintent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
	        		mintent.addCategory(Intent.CATEGORY_DEFAULT);
	        		// The current playlist is set before sendBroadcast, so receivers that call
	        		// getCurrentPlaylist on delivery see the new one.
	        		setCurrentPlaylist(newPlaylist);
	        		mintent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", filename);
	        		mintent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
	        		broadcastManager.sendBroadcast(mintent);
	        	}
				return;
			}
        	Intent mintent = new Intent();
    		mintent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
    		mintent.addCategory(Intent.CATEGORY_DEFAULT);
    		// STATUS tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
    		mintent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.STATUS", status.name());
    		mintent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", filename);
    		broadcastManager.sendBroadcast(mintent);
			return;
		}
        // Builds a new playlist from four string-array resources whose IDs come in extras. It
        // keeps the current playlist's id and title and copies its description, author, category
        // and artwork.
        if ((getActionPrefix()+"action.EXPAND").equals(action)) 
        {
        	setStatus(PlaylistStatus.EXPANDING);
			Playlist p = getCurrentPlaylist();
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else {
				Playlist expandedPlaylist = null;
				String playlistID = p.id;
				String[] files, titles, descriptions; 
	        	String[] trackType; 
	        	// Each ID must name a string array. A missing extra gives 0, which getStringArray
	        	// rejects with Resources.NotFoundException.
	        	int filesRes = intent.getIntExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILES_RES_ID", 0);
	        	int titlesRes = intent.getIntExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	int descriptionsRes = intent.getIntExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	int trackTypesRes = intent.getIntExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	String savedFilename = intent.getStringExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME");
	        	// A save needs SAVE_AFTER_EXPANDING true and a non-empty filename. A null filename
	        	// passes this test, and savePlaylist then reports ERROR_SAVING.
	        	boolean save = !"".equals(savedFilename) && intent.getBooleanExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    		if (cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, p.id);
	    			return;
	    		}
	    		else if (p != null) {
	    			Resources r = getResources();
	    			if (r != null) {
			    		expander = new Playlist.PlaylistBuilder(p.id, p.title);
		    			if (expander != null) {
				    		files = r.getStringArray(filesRes);
				    		titles = r.getStringArray(titlesRes);
				    		descriptions = r.getStringArray(descriptionsRes);
				    		trackType = r.getStringArray(trackTypesRes);
				    		expander.description = p.description;
				    		expander.author = p.author;
				    		expander.category = p.category;
				    		expander.artwork = p.artwork;
				    		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackType).build();
		    			}
	    			}
	    		}
	    		// A cancel during the build takes precedence over any playlist it produced.
	    		if (expander != null && expander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistID);
					return;
	    		}
				else if (expandedPlaylist != null) {
        			// After EXPANDED, an optional save moves the status on to SAVING and then
        			// SAVED or ERROR_SAVING, so the last broadcast may be a save result.
        			setStatus(PlaylistStatus.EXPANDED);
        			AudioService.onPlaylistExpanded(expandedPlaylist);
	        		if (expandedPlaylist != null) {
		        		Intent mintent = new Intent();
		        		mintent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
		        		mintent.addCategory(Intent.CATEGORY_DEFAULT);
		        		setCurrentPlaylist(expandedPlaylist);
		        		mintent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		        		broadcastManager.sendBroadcast(mintent);
	        		}
	        		if (save) 	savePlaylist(expandedPlaylist, savedFilename);
				}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistID);
	    		}
				return;
			}
		}
        // Saves whatever playlist is current. If none has been loaded or expanded, savePlaylist
        // reports ERROR_SAVING.
        if ((getActionPrefix()+"action.SAVE").equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	String savedFilename = intent.getStringExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME");
        	Playlist p = getCurrentPlaylist();
        	savePlaylist(p, savedFilename);
        	return;
        }
        // cancelling is handled in onStartCommand
        if ((getActionPrefix()+"action.CANCEL").equals(action)) {}
        
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the LOAD or EXPAND it is meant to stop. stopSelf then leads to
		// onDestroy's cleanup. The intent is still passed on and reaches the empty CANCEL branch
		// of onHandleIntent.
		if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
	    	if (playlistFile != null) 	playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
	    	if (expander != null) 	expander.cancel();
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
