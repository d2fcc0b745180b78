/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and drives a bound AudioService
 * and AudioCacheService from its play, pause, previous, next, shuffle and repeat controls.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio38730_PlaylistManager to load or expand it, and the manager's answers come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop saves, unbinds and unregisters them in turn. Commands go to the service as intents,
 * and its state comes back as broadcasts that AudioServiceReceiver turns into seek bar, time,
 * title and button updates. The playlist field is compared with the service's playlist through
 * isSameAs to decide whether this screen is the one whose playback is shown. Shuffle and repeat
 * modes persist in shared preferences, and the context menu chains permission requests, share
 * intents and two managed dialogs for track info.
 */
package com.mellazo.ahmeddeedat;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mellazo.ahmeddeedat.Playlist.PlaylistBuilder;
import com.mellazo.ahmeddeedat.Playlist.RepeatMode;
import com.mellazo.ahmeddeedat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own buttons and as the adapter's item-click and context-menu
 * listener; refreshList passes this activity three times to PlaylistAdapter for those roles.
 */
public class Audio38730 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A backgroundColor of -1 means no swatch colour, so the toolbar colour and the control strip
     * keep their current look. textColor goes on to applyThemeColors, where -1 likewise means the
     * colour is resolved from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered in onStop, so it only
     * receives service broadcasts while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this screen's are dropped, so another
            // screen's playback cannot move this seek bar, title or buttons.
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.mellazo.ahmeddeedat.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.STATE");
                intent.getIntExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the exact name of a PlaybackState constant; a missing extra
                // gives a null name and valueOf throws, as does an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // seekBar may have been cleared by onStop, so it is looked up again before
                    // resetting the position and the time labels.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // The title is only blanked when it currently shows something other than
                        // no_track; a null title or the no_track text is left as it is.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;
                    // While preparing, the pause button is shown straight away and the position is
                    // reset, so a new track never starts with the previous track's progress.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // blinker.start begins toggling the current-time view on and off; the other
                    // states call startTitleBlink, which stops that toggling and makes the time
                    // visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // refreshPlaybackUi reads duration and position from the service and starts
                    // the once-a-second progressUpdater chain.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // After any state change the list is rebound so each row is drawn against the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Position updates are applied only when seekBar is already cached; after onStop it is
            // null until refreshPlaybackUi or a Stopped state finds it again.
            if ("com.mellazo.ahmeddeedat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mellazo.ahmeddeedat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.mellazo.ahmeddeedat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. Otherwise, when the service is
                // stopped and the title shows real text, the title is blanked; for example a
                // stopped service sending "Track A" while the title reads "Track B" leaves the
                // title empty.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
                return;
            }
            // Track changes are not acted on here; the STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED
            // broadcasts bring the visible updates.
            if ("com.mellazo.ahmeddeedat.broadcast.TRACK_CHANGED".equals(action))
                return;
            // An error message replaces the track title; a broadcast without the message extra
            // changes nothing.
            if ("com.mellazo.ahmeddeedat.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_SET".equals(s)) {
            }
            else
            if ("com.mellazo.ahmeddeedat.SetRingtoneService.ERROR".equals(s)) {
            }
        }
    }
    /**
     * Takes the results of the LOAD, EXPAND and SAVE requests this screen sends to
     * Audio38730_PlaylistManager, which hands the playlist back through its static
     * getCurrentPlaylist rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            // is_playing is judged against the old playlist before it is replaced: it stays true
            // only when the service exists and either holds no playlist or holds one that isSameAs
            // the old one.
            boolean is_playing = true;
            if ("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    is_playing = false;
                // The modes are resolved before the field is replaced; when the player preferences
                // are available they come from the saved REPEAT_MODE and PLAYLIST_MODE values, so
                // the loaded file cannot override the user's choice.
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist pm_playlist = Audio38730_PlaylistManager.getCurrentPlaylist();
                if (pm_playlist != null) {
                    playlist = pm_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // The merged playlist is saved back through the manager, which then answers
                    // with PLAYLIST_SAVED, a broadcast that is ignored.
                    savePlaylist();
                    if (is_playing) {
                        // audioService is non-null here because is_playing is false whenever it is
                        // null; the service only gets the new list when it was already playing
                        // this screen's list.
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
                        blinker.start();
                }
            } else
            if ("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
                startPlaylistExpand();
            else
            if ("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                // Same replacement as PLAYLIST_LOADED, but with no save, because the EXPAND intent
                // asks the manager to save after expanding, and with no playback UI refresh; the
                // spinner stops even when the manager has no playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    is_playing = false;
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist pm_playlist = Audio38730_PlaylistManager.getCurrentPlaylist();
                if (pm_playlist != null) {
                    playlist = pm_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (is_playing) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                }
                stopRefreshAnimation();
            } else
            if ("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s))
                return;
            else
            if ("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.broadcast.ERROR".equals(s)) {
                // Only an ERROR_EXPANDING status acts, by stopping the spinner; a status string
                // that is not a PlaylistStatus constant makes valueOf throw.
                String ps_string = intent.getStringExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.STATUS");
                if (ps_string != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(ps_string);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }
    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs off the UI thread and walks the owner's playlist against the cache service's index.
         * For each cached entry, a pinned entry loses its flag when caching is off or its file is
         * gone, and an unpinned DOWNLOADED entry gets the flag when its file exists or is reset to
         * NONE otherwise. With a bound playback service it also starts queued downloads, marks
         * stale PLAYING or STREAMING rows as STOPPED and stamps the current item with its live
         * state. The result tells onPostExecute whether any row changed.
         */
        @Override
        protected final Object doInBackground(Object aobj[]) {
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked and the result is
            // FALSE, so the list is not redrawn.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cache_enabled = CacheSettings.isEnabled();
                boolean notify_downloads = CacheSettings.isQueueEnabled();
                if (owner.audioService != null) {
                    boolean is_current_playlist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentitem;
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    if (is_current_playlist)
                        currentitem = owner.audioService.getCurrentItem();
                    else
                        currentitem = AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // isCancelled is checked on each pass, so the cancel(true) in onStop ends the
                    // walk at the next item.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemMatches = item.isSameAs(currentitem);
                            if (owner.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheitem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheitem.pinned) {
                                    // The flag is cleared when caching is disabled or the file is
                                    // missing; both must hold for the pin to stay.
                                    if (!(cache_enabled && owner.isCachedFilePresent(cacheitem.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // changed is set in both branches because the entry is
                                    // rewritten either way, as a flag or as a NONE state.
                                    if (cache_enabled && owner.isCachedFilePresent(cacheitem.fileName))
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    else
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheitem.state;
                                // Queued entries are only started when the queue setting is on,
                                // and never for items that are not cacheable or are live streams.
                                if (notify_downloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        owner.audioCacheService.startDownload(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!is_current_playlist || !itemMatches)) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the item has a cache entry, so the current
                            // item's state is written even when the cache index had no record for
                            // its uri.
                            if (is_current_playlist && itemMatches)
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                        }
                    }

                } else {
                    // Without a playback service only the pin and downloaded-file checks run;
                    // queue and playing states are left untouched.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheitem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheitem.pinned) {
                                    if (!(cache_enabled && owner.isCachedFilePresent(cacheitem.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cache_enabled && owner.isCachedFilePresent(cacheitem.fileName))
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    else
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            }
            // The flag is boxed because the raw AsyncTask passes Object from doInBackground to
            // onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the task was not cancelled,
         * something changed and the RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean boolean1 = (Boolean) obj;
            if (!isCancelled() && boolean1.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Must be set before execute, as cacheConnection does; doInBackground dereferences it
         * without a null check.
         */
        Audio38730 owner;
    }
    /**
     * Builds the share line for one track: the title, then any of artist, album and year in
     * parentheses joined by ", ", then the uri when it is shareable. For example title "Talk",
     * artist "A", no album and year "1990" gives "Talk (A, 1990)". With no title the uri alone is
     * used, and with neither the text is empty; the result always goes through the listening_to
     * format.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                boolean hasAlbum;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                boolean hasYear;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasArtist) {
                        details = (new StringBuilder()).append(details).append(artist).toString();
                        if (hasAlbum)
                            details = (new StringBuilder()).append(details).append(", ").append(album).toString();
                        if (hasYear)
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                    } else if (hasAlbum) {
                        details = (new StringBuilder()).append(details).append(album).toString();
                        if (hasYear)
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                    } else if (hasYear)
                        details = (new StringBuilder()).append(details).append(year).toString();
                    title = (new StringBuilder()).append(details).append(")").toString();
                }
                if (item.hasShareableUri()) {
                    String prefix = title;
                    if (title.length() > 0)
                        prefix = (new StringBuilder()).append(title).append(" ").toString();
                    text = (new StringBuilder()).append(prefix).append(item.uri).toString();
                } else {
                    text = title;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Records the pending type and index so that a rationale dialog or the system permission
     * prompt can finish the job later. The type is also the permission request code, so
     * onRequestPermissionsResult gets 1, 2 or 3 back. When storage access is already granted, the
     * sound is set at once and the pending fields are cleared.
     */
    private void ensureStoragePermission(final int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        // Without the grant, a runtime request is needed before writing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's positive button requests the permission with the stored
            // pending type; its negative button, any other button and a cancel clear both pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialoginterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio38730.this, new String[]{
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            else
                ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            return;
        }
        // The menu type maps to the sound type passed on: 1 stays 1, 2 stays 2 and 3 becomes 4,
        // which is the value getTypeLabel treats as the alarm sound.
        switch (type) {
            case 1:
                setAsSound(index, 1);
                break;

            case 2:
                setAsSound(index, 2);
                break;

            case 3:
                setAsSound(index, 4);
                break;

            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    /**
     * maxAgeMillis is the oldest a saved playlist file may be. onCreate passes
     * 86400000, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
        // PlaylistManagerReceiver rebuild the list with startPlaylistExpand.
        Intent intent;
        intent = new Intent("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.action.LOAD", null, this, Audio38730_PlaylistManager.class);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", "Audio38730_playlist.json");
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Clears infoTask and infoItem at once, then does all dialog work through the handler. The
     * handler was created with the activity on the main thread, so this method can be called from
     * a background fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        infoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String text;
                    removeDialog(3);
                    String shoutcast;
                    // TrackInfo.empty() is compared by reference, so only that exact instance or
                    // null gives the title-only dialog with no stream status section.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String end = System.getProperty("line.separator");
                        // With a stream title the dialog title becomes the item title, two line
                        // separators and the stream title; otherwise it is just the item title.
                        if (trackInfo.getStreamTitle().length() > 0) {
                            text = (new StringBuilder()).append(item.title).append(end).append(end).append(trackInfo.getStreamTitle()).toString();
                        } else {
                            text = item.title;
                        }
                        trackInfoTitle = text;
                        // A non-zero status reads as online. The status text then gets four more
                        // lines, for current and unique listeners, peak, maximum and bitrate, with
                        // no separator after the last.
                        if (trackInfo.status != 0) {
                            shoutcast = getString(R.string.metadata_status_online);
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline);
                        }
                        text = (new StringBuilder()).append(shoutcast).append(end).toString();
                        text = (new StringBuilder()).append(text).append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(end).toString();
                        text = (new StringBuilder()).append(text).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(end).toString();
                        text = (new StringBuilder()).append(text).append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(end).toString();
                        text = (new StringBuilder()).append(text).append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
                        shoutcast = text;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so that text from an earlier track cannot
                    // show in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isChangedUri(item.uri);
                }
            });
    }
    /**
     * The local list is reshuffled when shuffle is chosen. The service's list only gets its own
     * shuffle when its order differs from the local one, so a list that already matches the local
     * order is not shuffled a second time. The mode is saved under PLAYLIST_MODE, which
     * loadSavedShuffleMode reads back.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedpreferences = getPlayerPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }
    /**
     * SHUFFLE keeps the current drawable and paints it with the active colour; SEQUENTIAL and any
     * other mode reset the drawable and use the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            switch (shufflemode) {
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }
    /**
     * Updates the service, the local playlist and the indicator, and saves the mode under
     * REPEAT_MODE for loadSavedRepeatMode; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPlayerPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);

    }
    /**
     * ONE_TRACK switches to the repeat-one icon in the active colour; OFF and the default case
     * reset to the plain repeat icon in the inactive colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null)
            switch (repeatmode) {
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }
    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }
    /**
     * The pause button shows only when playing is true and this screen's playlist is the
     * service's; otherwise the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = true;
        if (!playing || !isCurrentPlaylistPlaying())
            isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }
    /**
     * Returns true when the path differs from lastBadUri. A null path always returns false.
     */
    private boolean isChangedUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }
    /**
     * Positive opens the system write-settings screen for this package with request code 50;
     * onActivityResult then checks canWriteSettings and continues to ensureStoragePermission with
     * the stored type and index.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mellazo.ahmeddeedat"));
                                startActivityForResult(intent, 50);
                                return;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }
    /**
     * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
     * several toasts.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }
    /**
     * With -1 the active colour comes from the text colour of the toolbar_theme attribute; if that
     * attribute is absent the previous activeColor stays. The inactive colour is derived from the
     * same theme and the active colour, and the shuffle and repeat indicators start in it until
     * their update methods repaint them.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            activeColor = color;
        } else {
            int toolbarColorTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarColorTheme != 0)
                activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemeAttributes(this, toolbarColorTheme));
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeAttributes(this, toolbarTheme), activeColor);
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView playPauseImage = (ImageView) findViewById(R.id.pause);
        if (playPauseImage != null)
            playPauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(activeColor);
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null)
            currentTimeLabel.setTextColor(activeColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null)
            totalTimeLabel.setTextColor(activeColor);
    }
    /**
     * soundType is 1, 2 or 4, as in getTypeLabel. Each failed check shows a toast and
     * returns without starting the service.
     */
    private void setAsSound(int index, int soundType) {
        // The checks run in order: storage mounted, a playlist, a valid index, not a live stream,
        // and a phone for ringtone type 1. Only when all pass is SetRingtoneService started with
        // the item, its folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mellazo.ahmeddeedat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mellazo.ahmeddeedat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The view is looked up once and cached; onStop does not clear this one, unlike seekBar and
     * trackTitleView.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }
    private void setTotalTime(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }
    /**
     * The current index is set even when nothing plays. The item comes from the adapter, so a null
     * adapter or null item leaves the service untouched. The play intent is started and, if not
     * yet bound, reused to bind, and the UI refreshes when the connection arrives.
     */
    private void playTrack(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (playlistadapter != null)
            audioitem = playlistadapter.getItem(i);
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackOffset = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mellazo.ahmeddeedat.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi see a null view and reload
            // the title from the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase()) + "_event";
    }
    /**
     * Only 1, 2 and 4 are accepted; 3 throws IllegalArgumentException, so callers map the alarm
     * menu type 3 to 4 before calling.
     */
    private String getTypeLabel(int type) {
        int stringId;
        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;

            case 2:
                stringId = R.string.notification_sound;
                break;

            case 4:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());
        }
        return getString(stringId);
    }
    /**
     * statusText keeps the last title shown; it is saved in the instance state and compared
     * against no_track by the receiver and refreshPlaybackUi.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }
    /**
     * A builder carrying path, expand policy, modes and owner class is built and set as the
     * manager's current playlist before the EXPAND intent starts, because the manager reads it
     * statically. The intent carries the four resource array ids and asks for a save afterwards,
     * and the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38730_PlaylistManager.class);
        PlaylistBuilder playlistbuilder = new PlaylistBuilder(this);
        playlistbuilder.path = "Audio38730/playlist_4";
        playlistbuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistbuilder.shuffleMode = resolveShuffleMode();
        playlistbuilder.repeatMode = resolveRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        Audio38730_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38730_track_files);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38730_track_titles);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38730_track_descriptions);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38730_track_types);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", "Audio38730_playlist.json");
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * The adapter is created once and later only gets the new playlist, and the saved scroll
     * position is restored. The launch track in autoPlayTrack is tried only once the service is
     * bound and is then reset to -1, so it plays at most once.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistadapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio38730);
                recyclerView.setAdapter(playlistadapter);
            } else {
                PlaylistAdapter playlistadapter1 = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistadapter1 != null)
                    playlistadapter1.setPlaylist(playlist);
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean flag = playlist.isSameAs(audioService.getPlaylist());
                    // The condition reads stopped, or paused on another playlist; for example a
                    // service paused on this same playlist is left paused and the track is not
                    // restarted.
                    if (audioService.isStopped() || audioService.isPaused() && !flag)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                } else {
                    if (!pendingPlaylistRefresh)
                        return;
                    boolean flag1 = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !flag1)
                        playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }
    /**
     * Shared by the mode methods under a fixed file name, separate from the activity-private
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mellazo.ahmeddeedat.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * The saved preference wins; then the playlist, then the service, then OFF. Because the
     * preference read defaults to OFF, the fallbacks are only reached when no preferences object
     * is returned.
     */
    private RepeatMode resolveRepeatMode() {
        RepeatMode repeatmode = loadSavedRepeatMode();
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = RepeatMode.OFF;
        return repeatmode;
    }
    private ShuffleMode resolveShuffleMode() {
        ShuffleMode shufflemode = loadSavedShuffleMode();
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }
    /**
     * A missing key gives OFF; a stored string that is not a RepeatMode name makes valueOf throw.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatmode = null;
        String s;
        SharedPreferences sharedpreferences = getPlayerPrefs();
        if (sharedpreferences != null) {
            s = sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatmode = RepeatMode.valueOf(s);
        }
        return repeatmode;
    }
    /**
     * A missing key gives SEQUENTIAL; a stored string that is not a ShuffleMode name makes valueOf
     * throw.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shufflemode = null;
        String s;
        SharedPreferences sharedpreferences = getPlayerPrefs();
        if (sharedpreferences != null) {
            s = sharedpreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shufflemode = ShuffleMode.valueOf(s);
        }
        return shufflemode;
    }
    /**
     * Scrolls to the saved first row, 0 when none was saved; nothing happens before the layout
     * manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }
    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True whenever the service holds this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Before API 23 the write-settings permission is granted at install, so the check passes
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = Settings.System.canWrite(this);
        return flag;
    }
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device is assumed to have a phone.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * refreshing is read by onCreateOptionsMenu to start the spinner once the menu exists, and is
     * saved in the instance state.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            pending = false;
        } else {
            // The menu is not created yet; start once it is.
            pending = true;
        }
        refreshing = pending;
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        refreshing = false;
    }
    /**
     * seekBar is looked up on every call. When this screen's playlist is the service's, a prepared
     * service fills max, position, times and title and starts the one-second updater while
     * playing, and a seek listener is installed. Otherwise everything resets to zero with the
     * no_track title.
     */
    private void refreshPlaybackUi() {
        boolean flag = true;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(flag);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached or the title is null
                    // or no_track, so an error or broadcast text already shown is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int i = audioService.getCurrentPosition();
                    String s;
                    // -1 from the service means no position, so the bar and label fall back to 0
                    // and "0:00"; the duration is treated the same way.
                    if (i != -1) {
                        seekBar.setProgress(i);
                        s = TimeFormatter.format(i);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);
                    i = audioService.getDuration();
                    if (i != -1)
                        s = TimeFormatter.format(i);
                    else
                        s = "0:00";
                    setTotalTime(s);
                    // Starts the progressUpdater chain, which reposts itself while the service
                    // keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                                // Only touches by the user seek; the updater's own setProgress
                                // calls come with fromUser false and do not seek back into the
                                // service.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying())
                                        audioService.seekTo(progress);
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekbar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekbar) {
                            }
                        }
                );
                if (!audioService.isPlaying())
                    flag = false;
                updatePlayPauseButtons(flag);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                // recyclerView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }
    private void savePlaylist() {
        // The manager reads the playlist statically, so setCurrentPlaylist must come before
        // startService for the SAVE to write this list.
        Intent intent = new Intent("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.action.SAVE", null, this, Audio38730_PlaylistManager.class);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", "Audio38730_playlist.json");
        Audio38730_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void startTitleBlink() {
        // Stops the blinker and forces the time visible, so a time left INVISIBLE mid-blink does
        // not stay hidden; nothing is done before currentTimeView is cached.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    // Keeps the current track of the playlist the service plays, then hands the new playlist to the service.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over at once. If the service's
        // list already matches the playlist field, only the playback state is copied. If the
        // service plays a different playlist, the method returns and the service keeps its own
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Matching state is reset before comparing, so an earlier comparison does not
                // carry over into matches.
                Playlist.resetMatching();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is kept when its item is the service's current item;
                    // otherwise the new list is searched by item, then by uri. For example, a
                    // service at index 5 playing X, in a new list where X sits at 3, gives index
                    // 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list, -1, is not applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackOffset = 0;
        }
    }
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder's serviceRef yields the cache service. selectFile picks audio_cache.dat
            // and mergeAndDelete then folds in this screen's Audio38730_cache.dat, both before the
            // sync task reads the cache state.
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio38730_cache.dat");
            // Once bound, the playlist items are synced with the cache.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio38730.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the bound flag is reset; audioCacheService keeps its last value, so null checks
            // elsewhere still pass after a disconnect.
            cacheServiceBound = false;
            pendingMetadata = null;
        }
    };
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The chain ends once the service stops playing, or once onStop clears seekBar so the
            // next run does nothing.
            if (audioService != null && seekBar != null) {
                int i = audioService.getCurrentPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * Null until playbackConnection connects and set back to null in onDestroy; most methods check
     * it before sending commands.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // On connection the UI is refreshed first; the paused check then restarts the blinking
            // time when this screen's list is paused in the service.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
                blinker.start();
            if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's list so play
                // commands have something to play.
                if (playlist1 == null || playlist1.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(playlist1)) {
                    // When both lists are the same, the service's instance is adopted, so later
                    // index or shuffle changes made here act on the very object the service plays.
                    playlist = playlist1;
                    audioService.trackOffset = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistadapter != null)
                        playlistadapter.setPlaylist(playlist1);
                }
                // A launch track wins over the pending refresh; both flags are cleared after one
                // attempt so reconnecting does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    // Toggles the current-time view while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible starts false, so the first run hides the time and flips the flag, and
            // the next run shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int toolbarColor;
    /**
     * Last title text set through setTrackTitle; restored from the saved state in onCreate and put
     * back on screen there.
     */
    private String statusText;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * These fields feed dialog 2 in onPrepareDialog and are saved and restored across recreation,
     * so an open info dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * infoItem is the track whose info is being fetched, and infoTask the running fetch; both are
     * cleared when a result arrives, the fetch fails or the progress dialog is cancelled.
     */
    AudioItem infoItem;
    MetadataTaskHolder infoTask;
    /**
     * Read by isChangedUri, which live-stream metadata fetches in onPrepareDialog depend on;
     * volatile because background tasks may touch it.
     */
    volatile String lastBadUri;
    /**
     * Whether the track resources need expansion through the playlist manager; decides between
     * load and direct build in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    /**
     * Keeps the refresh menu item; computed in onCreate and saved, so the item survives
     * recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController pendingMetadata;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int themeId = -1;
    /**
     * -1 means no request is pending; otherwise 1, 2 or 3, the menu type that the permission chain
     * finishes with.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    // The starting colour until applyThemeColors sets the real ones.
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind twice, and lets onStop unbind even if the
     * connection has not arrived yet.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means nothing to auto-play.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public final void onTrackSelected(int i) {
        // Negative positions are ignored, so nothing plays for them.
        if (i < 0)
            return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        // The group id chooses the action and the item id carries the track index for
        // onContextItemSelected. The info entry is added only for a non-null item, and the
        // ringtone entry only when ringtoneEnabled is set and the device has telephony.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio38730_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes from the write-settings screen. If writing is now allowed and a
        // request is pending, the chain continues to the storage permission; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Hands this screen's list to the service and plays its current index; with no
                // playlist index 0 is sent.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int k = 0;
                        if (playlist != null)
                            k = playlist.getCurrentIndex();
                        intent.putExtra("com.mellazo.ahmeddeedat.extra.TRACK_INDEX", k);
                        intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    break;

                // When the service plays this list the command goes to it; otherwise only the
                // local current index moves and the rows redraw, with no playback started.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }

                // Same split as previous: a service command when this list is playing, otherwise a
                // manual local advance and a redraw.
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                        if (adapter1 != null)
                            adapter1.notifyDataSetChanged();
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles from the resolved mode: SEQUENTIAL turns shuffle on, anything else
                    // turns it off, each with a toast.
                    ShuffleMode shufflemode = resolveShuffleMode();
                    if (shufflemode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }

                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the
                    // new mode.
                    RepeatMode repeatmode = resolveRepeatMode();
                    switch (repeatmode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }

                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id is the track index; -1 means no track and goes to the base class.
        int i = menuitem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(menuitem);
        switch (menuitem.getGroupId()) {
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Groups 16 and 17 only act when the service plays this list and the
                        // chosen row is its current track.
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(i)) {
                            audioService.trackOffset = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                break;

            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(i)) {
                            audioService.trackOffset = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                break;

            case 18:
                boolean changed = false;
                if (audioService != null)
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // On the current track the service seeks to 0 and the cached size is
                        // reset; on any other track only the size is reset, and only when the
                        // cache service is bound.
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(i)) {
                            audioService.trackOffset = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(i), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(i), 0);
                            changed = true;
                        }
                    }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        if (audioCacheService != null) {
                            // A bound cache service is called directly; otherwise a DELETE intent
                            // starts the service with the uri, the same pattern groups 11 and 12
                            // use.
                            audioCacheService.deleteCachedFile(audioitem.uri);
                        } else {
                            Intent intent = new Intent("com.mellazo.ahmeddeedat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", audioitem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                        // Two separate ids from IdGenerator keep the play PendingIntent and the
                        // playlist-load PendingIntent from replacing one another, since
                        // PendingIntents with the same request code and equal intents are shared.
                        int requestCode = IdGenerator.next();
                        String title = audioitem.title;
                        Intent intent = new Intent("com.mellazo.ahmeddeedat.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mellazo.ahmeddeedat.extra.TRACK_INDEX", i);
                        intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYLIST_MANAGER_PREFIX", Audio38730_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mellazo.ahmeddeedat.extra.TITLE", title);
                        Intent loadIntent = Audio38730_PlaylistManager.createLoadIntent(this, "Audio38730_playlist.json");
                        // Carries a PendingIntent that reloads the saved playlist file, along with
                        // this playlist's id and the manager's action prefix, so the play request
                        // can be run later.
                        intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingintent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.uri, false, true, pendingintent);
                            } else {
                                Intent downloadIntent = new Intent("com.mellazo.ahmeddeedat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream())
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioitem.uri);
                        } else {
                            Intent intent = new Intent("com.mellazo.ahmeddeedat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", audioitem.uri);
                            intent.putExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null)
                        audioCacheService.cancelDownload(audioitem.uri);
                }
                break;

            case 14:
            case 15:
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 6:
                // Storing infoItem before showDialog(3) is what makes onPrepareDialog start a
                // fetch for this track.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        infoItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 2:
                // The settings permission is checked first, then the storage permission; for
                // example the alarm group 3 reaches ensureStoragePermission(3, i) and then
                // setAsSound(i, 4).
                if (notificationEnabled)
                    if (canWriteSettings())
                        ensureStoragePermission(2, i);
                    else
                        requestWriteSettingsPermission(2, i);
                break;

            case 3:
                if (alarmEnabled)
                    if (canWriteSettings())
                        ensureStoragePermission(3, i);
                    else
                        requestWriteSettingsPermission(3, i);
                break;

            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            // The share text comes from describeTrack; if it is empty, the app
                            // name goes through listening_to instead.
                            String text = describeTrack(audioitem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            case 1:
                if (ringtoneEnabled)
                    if (canWriteSettings())
                        ensureStoragePermission(1, i);
                    else
                        requestWriteSettingsPermission(1, i);
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }
        // Every handled group reports the event as consumed; unknown groups return the base class
        // result.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio38730_activity_title);
        // The stub gets the controls layout; with NO_ID the inflated view keeps the id of its own
        // root instead of taking the stub's id. If inflation gives null, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton imagebutton2 = (ImageButton) findViewById(R.id.next);
        if (imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        imagebutton2 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        imagebutton2 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        // recyclerView is assumed present from here on; refreshList, playTrack and the receivers
        // read its adapter without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);
        boolean trackInfoOpen;
        // trackInfoOpen is true when the info dialog was showing or a fetch was still running,
        // that is when infoItem was saved.
        if (bundle != null) {
            trackInfoOpen = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoOpen;
            lastBadUri = bundle.getString("LastBad7Html");
            infoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (infoItem != null)
                trackInfoOpen = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoOpen = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launch track index is kept until the service and list are ready; refreshList or
            // the service connection then play it once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistRefresh = false;
        // While the manager is not loading, an expandable list is loaded from the saved file, with
        // the age limit dropped to 0 when a track-info dialog was open or being fetched. A list
        // that does not expand is built straight from the four resource arrays.
        if (!Audio38730_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio38730_track_types, R.array.Audio38730_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                if (!showingTrackInfo) {
                    if (trackInfoOpen)
                        maxAge = 0L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                PlaylistBuilder playlistbuilder = new PlaylistBuilder(this);
                playlistbuilder.path = "Audio38730/playlist_4";
                PlaylistBuilder resourceBuilder = playlistbuilder.withResources(this, R.array.Audio38730_track_files, R.array.Audio38730_track_titles, R.array.Audio38730_track_descriptions, R.array.Audio38730_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start expandability is computed here; on recreation the value restored
            // from the bundle is kept.
            if (bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio38730_track_types, R.array.Audio38730_track_files);
            if (Audio38730_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
            // The list the manager holds is shown until its broadcast brings the new one.
            playlist = Audio38730_PlaylistManager.getCurrentPlaylist();
            refreshList();
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearlayout);
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // Colours come from the theme first; onToolbarSwatchReady may later replace them with
        // swatch colours.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog c1;
        switch (i) {
            default:
                c1 = super.onCreateDialog(i);
                break;

            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                c1 = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialoginterface, int j) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                // Cancelling the progress dialog cancels the running fetch and
                                // discards the dialog; with no task running the dialog just
                                // closes.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    infoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                c1 = progressdialog;
                break;
        }
        return c1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced to show as an action with its icon; when shareMenuVisible is
        // false it is removed.
        if (shareMenuVisible) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a spinner that was asked for before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearlayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped, so late callbacks find no
        // service to command.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        // flag true means handled here; a false flag passes the item to the base class, whose
        // answer is returned.
        boolean flag = true;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String s;
                String s2;
                s = "";
                // A prepared service's now-playing text is used unless it is no_track, with the
                // current item's uri appended when it is shareable. With no prepared service the
                // playlist's current track goes through describeTrack.
                if (audioService != null && audioService.isPrepared()) {
                    s2 = audioService.getNowPlayingText();
                    if (s2 != null && s2.length() > 0 && !s2.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, s2);
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.hasShareableUri()) {
                        if (s.length() > 0)
                            s = (new StringBuilder()).append(s).append(" ").toString();
                        s = (new StringBuilder()).append(s).append(audioitem.uri).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeTrack(playlist.getCurrentItem());
                }
                if (s.length() == 0)
                    s = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items set flag false, so after changing the mode the item still goes
                // on to the base class.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                flag = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                flag = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items are handled only with a playlist; without one they fall through
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    return flag;
                } else {
                    flag = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    return flag;
                } else {
                    flag = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    return flag;
                } else {
                    flag = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                break;

            default:
                flag = false;
                break;
        }
        if (!flag)
            flag = super.onOptionsItemSelected(menuitem);
        return flag;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playlist state are saved each time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textview;
        View heading;
        View line;
        TextView text;
        if (id == 2) {
            // The title falls back to track_has_no_title. Each of artist, album, year, stream
            // status and description shows its heading, divider and text only when it has a value,
            // and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                String title;
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    title = getString(R.string.track_has_no_title);
                else
                    title = trackInfoTitle;
                textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                    textview.setText(title);
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height; scrolling at once would be lost.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                            scrollview.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3 && infoItem != null) {
            final AudioItem audioitem = infoItem;
            // For live streams, a fetch starts only when the path differs from lastBadUri.
            // Otherwise an empty result is shown.
            if (audioitem.type.isLiveStream()) {
                if (isChangedUri(audioitem.uri)) {
                    infoItem = audioitem;
                    MetadataTask metadataTask = new MetadataTask(new Audio38730_TrackInfoDownloadListener(this, audioitem));
                    infoTask = metadataTask;
                    metadataTask.execute(new String[] {
                        audioitem.uri
                    });
                } else {
                    showTrackInfo(audioitem, TrackInfo.empty());
                }
            } else {
                infoItem = audioitem;
                // A null result is treated as an error and shows the title-only dialog. Otherwise
                // the fields from the result, with artist, album and year, are set on the UI
                // thread before dialog 2 is shown.
                TrackInfoListener trackinfolistener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) { if (info == null) { onTrackInfoError((byte) 0, null); return; } final String title = info.title, artist = info.artist, album = info.album, year = info.year, description = info.description;
                        infoTask = null;
                        infoItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isChangedUri(audioitem.uri);
                                        }
                                    }
                            );
                    }

                    public final void onTrackInfoError(byte errorCode, String message) {
                        showTrackInfo(audioitem, TrackInfo.empty());
                    }
                };
                if (audioitem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackinfolistener);
                    infoTask = assetInfoTask;
                    try {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath;
                        // The asset path joins the playlist folder and the uri; for example folder
                        // "music" and uri "a.mp3" give "music/a.mp3", and an empty or missing
                        // folder leaves the uri alone.
                        if (folder != null && !"".equals(folder))
                            assetPath = (new StringBuilder()).append(folder).append("/").append(uri).toString();
                        else
                            assetPath = uri;
                        AssetFileDescriptor aassetfiledescriptor[] = new AssetFileDescriptor[1];
                        aassetfiledescriptor[0] = getAssets().openFd(assetPath);
                        assetInfoTask.execute(aassetfiledescriptor);
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio38730.this, getString(R.string.could_not_get_track_info, audioitem.title), Toast.LENGTH_LONG).show();
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    // Items that are neither live streams nor assets are fetched by uri.
                    InfoFetchTask infoFetchTask = new InfoFetchTask(trackinfolistener);
                    infoTask = infoFetchTask;
                    String as[] = new String[1];
                    as[0] = audioitem.uri;
                    infoFetchTask.execute(as);
                }
            }
        } else if (id == 3 && handler != null)
            handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    }
            );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the resolved shuffle and repeat modes, so the menu
        // shows the saved state and not the base layout's default.
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        int itemId;
        if (menuitem != null) {
            submenu = menuitem.getSubMenu();
            if (submenu != null) {
                ShuffleMode shufflemode = resolveShuffleMode();
                if (shufflemode == ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null) {
            submenu = menuitem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatmode = resolveRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        // Codes 1 to 3 are the menu types that ensureStoragePermission used as request codes; type
        // 3 maps to sound type 4 as it does there.
        switch (requestCode) {
            case 1:
                // In every case the pending fields are cleared below, so a result is used only
                // once.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status triggers a fresh expansion, a SAVED
        // status reloads the file with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio38730_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here are the ones onCreate reads back; the scroll offset is stored only
        // while the info dialog is open.
        if (infoItem != null)
            bundle.putParcelable("GettingTrackInfo", infoItem);
        bundle.putString("LastBad7Html", lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshing);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the playback service with a START intent once per start, binds the cache service
        // and registers the three receivers; each registration is guarded so a second onStart does
        // not register twice.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mellazo.ahmeddeedat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the playback service.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.mellazo.ahmeddeedat.broadcast.STATE_CHANGED");
            intentfilter2.addAction("com.mellazo.ahmeddeedat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter2.addAction("com.mellazo.ahmeddeedat.broadcast.POSITION_CHANGED");
            intentfilter2.addAction("com.mellazo.ahmeddeedat.broadcast.TRACK_CHANGED");
            intentfilter2.addAction("com.mellazo.ahmeddeedat.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter2);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mellazo.ahmeddeedat.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.mellazo.ahmeddeedat.Audio38730.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
        }
        // The service is usually not connected yet, so this first refresh shows the no-track state
        // until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The expandable list is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio38730_PlaylistManager.isSaving(this))
            savePlaylist();
        // Cancelling the sync task ends its loop at the next item and skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again; this also makes the
        // progress updater and position broadcasts stop touching the bar.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must hold the recycler, the music_controls stub and the contentAdLayout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * One checker is shared by every instance of this screen and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
}
