/*
 * Shows one audio playlist as a list with a playback control bar, and drives playback by sending
 * action intents to a bound AudioService while a bound AudioCacheService tracks downloaded copies.
 * The playlist is either built straight from resource arrays or loaded and expanded by
 * Audio38728_PlaylistManager. The manager reports back through local broadcasts, and so does
 * AudioService for state, position and title changes. onStart binds the services and registers
 * three receivers, and onStop undoes this, so the screen reacts only while started. Repeat and
 * shuffle modes persist in a named preferences file, and list scroll in the activity's own
 * preferences.
 */
package com.mellazo.ahmeddeedat;

import android.Manifest;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to the control-bar buttons and to row clicks and context-menu requests from
 * PlaylistAdapter, so button taps and row events come back into this class.
 */
public class Audio38728 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

/*** Static Variables ***/

    private static boolean defaultEnabled = true;

    // === Theme ===
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    // === Request Codes ===
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * The write-settings code is used only as the activity-result code for the system settings
     * screen. Codes 1 to 3 serve both as permission-request codes and as the pending sound type
     * kept across dialogs.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // === Broadcast Receivers ===

    // Audio Service
    private AudioServiceReceiver audioStateReceiver;
    /**
     * Turns AudioService broadcasts into control-bar updates. Each action is matched by its full
     * string, so the strings here must equal those the service sends and those added to the filter
     * in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When the service is playing some other playlist, its broadcasts say nothing about
            // this screen's list, so they are ignored and the bar keeps its idle look.
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.mellazo.ahmeddeedat.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.STATE");
                intent.getIntExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);

                // The state extra must carry the exact name of a PlaybackState constant;
                // Enum.valueOf throws on null or unknown text, and that exception would escape
                // onReceive.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A track is loading: the title comes from the service, the pause button
                    // shows, any pause blink stops and the time resets to 0:00 before the first
                    // position broadcast arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopping resets the seek bar, shows the play button and stops the blink, so
                    // the time text is left visible.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        // The title is blanked only if it is not already the no-track text, so a
                        // shown "no track" message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // refreshPlaybackUi sets the seek bar maximum from the duration and, while
                    // playing, starts the once-a-second progressUpdater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }
                    // While paused, the current-time text blinks, which marks the pause.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every row is rebound after any state change, because the service's state has
                // just changed under the adapter's data.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mellazo.ahmeddeedat.broadcast.POSITION_CHANGED".equals(action)) {
                // The current time on the progress bar
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi takes from getDuration, so it can be set as progress
                    // directly.
                    int seekPosition = intent.getIntExtra("com.mellazo.ahmeddeedat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mellazo.ahmeddeedat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The title next to the progress bar
                String uiText = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.NOW_PLAYING_TEXT");

                // Null or empty text falls back to the no-track string. A real title that arrives
                // while the service is stopped is blanked, unless the bar currently shows the
                // no-track text.
                if (uiText == null || uiText.length() == 0) {
                    uiText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        uiText = "";
                    }
                }
                setTrackTitle(uiText);
            } else if ("com.mellazo.ahmeddeedat.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change
            } else if ("com.mellazo.ahmeddeedat.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The view is forced visible because the blinker may have stopped on an invisible tick; with
     * no time view, the blinker is left running.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The seek bar is looked up again when needed, because onStop nulls the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Ringtone Service
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart and unregistered in onStop like the other receivers; the actions it
     * matches are the two results the ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs any handling here
            if ("com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mellazo.ahmeddeedat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // AudioCache Service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // PlaylistManager broadcast receiver
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the shown one
     * and goes to the service, a failed load starts an expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This is computed before the playlist field is replaced, so it compares the
                // service's list with the old one. It is true only when the service is bound and
                // its list is null or the same as ours, and false when the service is not bound.
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                // The modes are read before the swap, so the new list carries the user's saved
                // repeat and shuffle modes rather than whatever the manager loaded.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio38728_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This hands the new list to the service, carrying over its current track
                    // index when the service was on the same playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    // After a load the list is written back through the manager, so the saved file
                    // holds the modes just applied.
                    savePlaylist();

                    // Because samePlaylist is false whenever audioService is null, the dereference
                    // here runs only with a bound service.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }

                    refreshPlaybackUi();

                    // If the service was paused on this list, the time blink restarts, since
                    // refreshPlaybackUi does not start it.
                    if (audioService != null
                            && isCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the playlist is rebuilt from the resource arrays,
                // which also shows the refresh spinner.
                startPlaylistExpand();
            } else if ("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that no save is started here, because the expand
                // request already asks the manager to save. The refresh spinner is stopped even
                // when no playlist came back.
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio38728_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                }

                // Stopping the spinner outside the null check means a finished expansion always
                // clears the animation.
                stopRefreshAnimation();
            } else if ("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the shared PlaylistManager key, not the per-activity
                // action prefix, and must hold a PlaylistStatus constant name or valueOf throws.
                String status = intent.getStringExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error stops the spinner; other error statuses leave
                        // the UI as it is.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One Toast is reused, so a quick second message replaces the text of the shown toast instead
     * of queueing another one.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are dropped, which lets callers pass null to mean no toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

/*** Member Variables ***/

    // === Color and Theming ===

    int themeId = -1;
    /**
     * Starting tints; applyThemeColors overwrites both from the toolbar theme or the swatch
     * colour, with active for controls and text and inactive for idle mode indicators.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private int toolbarSwatchColor;


    // === Audio Service ===

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound and cacheBound are set in the connection callbacks and cleared on disconnect or
     * in onStop; they decide whether onStart must bind again.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set when a bind to AudioService is requested, so onStart does not bind twice; onStop unbinds
     * the player only while it is set.
     */
    private boolean bindPending = false;
    /**
     * Local broadcasts stay inside this app's process; every receiver here is registered through
     * this manager, and the services' broadcasts must be sent through it too.
     */
    private LocalBroadcastManager broadcastManager;


    // === Track Info Dialog ===

    boolean showingTrackInfo;    // The track info dialog is open and currently showing
    /**
     * These strings fill the track info dialog in onPrepareDialog and are saved and restored with
     * the instance state, so an open dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;  // The View of the dialog
    /**
     * The running track info fetch; the progress dialog's cancel listener and onDestroy cancel it,
     * and onTrackInfoLoaded clears it.
     */
    MetadataTaskHolder metadataTask;
    AudioItem pendingTrackInfoItem;   // The item that track info is being retrieved for
    int trackInfoScrollY;        // position we should scroll to
    /**
     * Holds the last live-stream URI whose status fetch failed; isChangedUri compares against it to skip
     * a repeat fetch.
     */
    volatile String lastBadUri;


    // === Context Menu Options ===

    private boolean showRingtoneOptionValue = true;
    /**
     * Together these flags gate both the menu entries added in onCreateItemContextMenu and the
     * matching handlers in onContextItemSelected.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;


    // === Request Tracking ===

    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, this carries the chosen sound type and track through the
     * write-settings and storage permission steps; -1 in either field means nothing is pending.
     */
    private int pendingTrackIndex = -1;


    // === Activity State ===

    private boolean retainingInstance;  // True if we're doing a config change
    /**
     * True when the list comes from the playlist manager rather than straight from resources; it
     * decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;      // Start the animation when we get the menu item back
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored across
     * recreation.
     */
    private boolean needRefreshAction;

    // Track in the list that should be played when we have the playlist
    private int autoPlayTrack = -1;

    // Rotation of the screen
    private int displayRotation = -1;

    /**
     * When set, refreshPlaylistAdapter or the player connection starts track 0 once both a
     * playlist and the service exist, then clears it.
     */
    private boolean pendingRefresh;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // === UI Elements ===

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no-track string to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Flips on every blink tick, so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    // Toggles visibility of the current time while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // A tick shows the time when blinkVisible is true and hides it otherwise, then
                // flips the flag; nothing happens until the time view has been found.
                int timeVisibility = View.INVISIBLE;
                if (blinkVisible) {
                    timeVisibility = View.VISIBLE;
                }
                timeCurrentView.setVisibility(timeVisibility);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * The list this screen shows. On connect it may be replaced by the service's own instance, so
     * both then share one object and its current index.
     */
    private Playlist playlist;
    private AudioCacheController pendingMetadata;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The type of player which we normally use
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One sync task per cache connection; onStop cancels it so it stops between items.
     */
    private CacheSyncTask cacheTask;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's reference and may be null, which is why every
            // use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty list that isSameAs ours, its instance is
            // adopted so its current index and state show here; a different non-empty list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Auto-resume is turned off whenever this screen takes over or hands over the
                    // list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackOffset = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list or an empty one receives ours, so later play intents
                    // refer to this screen's tracks.
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested through the launch intent wins over pendingRefresh; both are
                // cleared so the start happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The icons are refreshed even without a playlist, because getRepeatMode and
            // getShuffleMode can still resolve a mode.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache file is selected and the per-activity cache file is merged into it
     * before CacheSyncTask reads any cache item; disconnect clears the bound flag and
     * pendingMetadata.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // selectFile runs before mergeAndDelete, so the merge targets the shared file chosen
            // here.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio38728_cache.dat");

            // Once bound, the tracks are reconciled with the cache.
            cacheTask = new CacheSyncTask();
            // The task reads everything through this field, so it must be set before execute.
            cacheTask.activity = Audio38728.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingMetadata = null;
        }
    };

    /**
     * Yields "audio_event": "Audio".toLowerCase() is "audio", and the suffix is appended.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isChangedUri(String url) {
        // Returns true for a non-null URI that differs from the last one that failed; null never
        // counts as new. It has no side effects, so calling it alone changes nothing.
        return url != null && !url.equals(lastBadUri);
    }

    /**
     * Scrolls to the first item recorded by saveListState, or to the top when none is stored; it
     * runs after every adapter refresh.
     */
    private void restoreListScroll() {
        // These preferences are private to this activity, unlike getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int currentListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentListIndex);
            }
        }
    }

    /**
     * Records the first fully visible row plus the playlist's state name and current index in the
     * activity's own preferences; nothing is written while there is no layout manager.
     */
    private void saveListState() {
        int positionIndex = 0;
        if (layoutManager != null) {
            positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            if (positionIndex == RecyclerView.NO_POSITION) {
                positionIndex = 0;
            }

            // Save the player state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", positionIndex);

                    if (playlist != null) {
                        // getCurrentIndex may be -1 when no track is selected, and that value is
                        // stored as is.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A new repeat mode goes to the service, the local playlist, the icon and the shared
     * preferences, in that order. The toast is skipped when the message is null or empty, as the
     * options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode aRepeatMode, String aMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(aRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = aRepeatMode;
        }

        updateRepeatIcon(aRepeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", aRepeatMode.name());
                prefsEditor.commit();
            }
        }

        if (aMessage != null && aMessage.length() > 0) {
            showToast(aMessage);
        }
    }

    /**
     * Picks the drawable and tint for a repeat mode. The last setColorFilter call wins, so
     * ALL_TRACKS ends tinted with activeTint like ONE_TRACK and differs from OFF only by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode aRepeatMode) {
        ImageView repeatIndicatorBtn = (ImageView) findViewById(R.id.indicator_repeat);
        int tint;
        if (repeatIndicatorBtn != null) {
            switch (aRepeatMode) {
                case OFF: {
                    repeatIndicatorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicatorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                }
                // The colorPrimary filter set in this branch is replaced by the SRC_IN tint
                // applied after the switch.
                case ALL_TRACKS: {
                    repeatIndicatorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicatorBtn.setColorFilter(colorPrimary);
                    tint = activeTint;
                    break;
                }
                // A switch on a null mode throws NullPointerException before reaching here, so
                // this branch runs only for constants not listed above.
                default: {
                    repeatIndicatorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorBtn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicatorBtn.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only applies activeTint; SEQUENTIAL and any other
     * mode restore the shuffle drawable with inactiveTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleModeValue) {
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int tint;
        if (shuffleIndicatorButton != null) {
            switch (shuffleModeValue) {
                // No drawable is set for SHUFFLE, so the icon shape stays as the layout or the
                // last SEQUENTIAL pass left it.
                case SHUFFLE: {
                    tint = activeTint;
                    break;
                }
                case SEQUENTIAL:    // Fall-through
                default: {
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                }
            }

            shuffleIndicatorButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets the shuffle mode on the local list and on the service's list, re-shuffles them, updates
     * the icon, persists the mode and shows the optional toast. Choosing SEQUENTIAL only changes
     * the mode fields; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode modeValue, String aMessage) {
        // Get Playlist objects
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = modeValue;
            // Each switch to SHUFFLE reshuffles the local list, even if it was already shuffled.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = modeValue;
        }

        // Shuffle the service's playlist only if it is not already in the same order as ours
        if (servicePlaylist != null) {
            // The service's list is shuffled only when hasSameOrder reports that its order differs
            // from ours. This matters when the service holds the very object shuffled just above.
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (playlist != null) {
                    doShuffle = !(servicePlaylist.hasSameOrder(playlist));
                }

                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(modeValue);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The shuffle mode is stored under PLAYLIST_MODE, the key loadSavedShuffleMode
                // reads.
                prefsEditor.putString("PLAYLIST_MODE", modeValue.name());
                prefsEditor.commit();
            }
        }

        if (aMessage != null && aMessage.length() > 0) {
            showToast(aMessage);
        }
    }

    // True when the service is playing this activity's playlist
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the service is
     * on this screen's list, so another list's playback shows play here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isVisible = false;
        if (isPlaying && isCurrentPlaylist()) {
            isVisible = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) return;

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text from a track's title with album, artist and year in parentheses and an
     * optional shareable URI after a space. For example, title "Song", album "A", artist "B", year
     * "2001" gives "Song (A, B, 2001)".
     */
    private String buildListeningText(AudioItem aTrack) {
        String listeningText = "";

        // Get the text which describes the current track
        if (aTrack != null) {
            String title = aTrack.title;
            if (title != null && title.length() > 0) {
                String album = aTrack.album;
                String artist = aTrack.artist;
                String year = aTrack.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without an album, only artist and year are joined; for example, year "1990"
                // alone yields "Song (1990)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (!hasArtist) {
                            if (hasYear) {
                                title += year;
                            }
                        } else {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    }

                    title += ")";
                }

                // Append the link of the track
                if (aTrack.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += aTrack.uri;
                }

                listeningText = title;
            } else {
                // Without a title, the URI alone is used, with no parentheses, and it is not
                // appended a second time.
                String uri = aTrack.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = aTrack.uri;
                }
            }
        }

        // The result is the listening_to resource formatted with the text, even when the text is
        // empty or the track is null.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Passes a new list to the service while keeping the service's place. If the service's list
     * neither matches nor isSameAs the new one, nothing is handed over. Otherwise the current
     * track index is carried across and the playback state copied before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.resetMatching must run before matches.
                Playlist.resetMatching();
                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's list with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index still names its current item, that index number is
                    // reused for the new list unchanged. Only otherwise is the item searched in
                    // the new list, first with indexOf and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list rejects, such as -1 when the item is missing, leaves
                    // the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the adapter shows the true
                // state of the running track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list at all skips the checks above and gets the new list directly.
            audioService.setPlaylist(newPlaylist);
            audioService.trackOffset = 0;
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists where the
     * service maps that URI.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop send the service's own action strings
     * as start-service intents. Previous and next go to the service only when it is on this list,
     * and otherwise move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play always hands this screen's list to the service first, so pressing play takes
            // over from any other playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, track index 0 is sent.
                    int trackId = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mellazo.ahmeddeedat.extra.TRACK_INDEX", trackId);
                    intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on another list, only the local current index moves and the
                // rows are rebound; nothing starts playing.
                if (isCurrentPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Button for toggling between shuffle mode ON and OFF.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode aRepeatMode = getRepeatMode();
                switch (aRepeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores saved state, then
     * either builds the playlist from resources, asks the manager to load it, or shows the
     * manager's list while it is still busy. Ads, volume stream and theme colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio38728_activity_title);

        // The stub must be inflated before the button lookups below, or they would find nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
            }
        }


        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }


        // MPC Indicators
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // RecyclerView / Adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The lookup is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unresolved theme; it is resolved once here and later used for the app-name
        // fallback in share text.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        // Becomes true if the info dialog was open or a track info fetch was still running; either
        // forces a fresh playlist load below.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was in progress, so it counts as showing track info.
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring this flag lets onCreateOptionsMenu restart a spinner that was running
            // before recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested by the launching intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // If the manager is already loading, no second request is started; the manager's current
        // list is shown and a new one arrives by broadcast.
        if (!Audio38728_PlaylistManager.isLoading(this)) {
            // A list that cannot be expanded is built here from the four resource arrays, taking
            // the saved modes and naming this class as owner.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio38728_track_types, R.array.Audio38728_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio38728/playlist_2";
                builder = builder.withResources(this, R.array.Audio38728_track_files,
                        R.array.Audio38728_track_titles,
                        R.array.Audio38728_track_descriptions,
                        R.array.Audio38728_track_types);

                // The builder is given the automatic expand policy, the saved shuffle and repeat
                // modes, and this class's name as owner.
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistAdapter();
            } else {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, a one-day limit passed to the manager as
                // MAX_AGE_MILLISECS; it becomes 0 when the info dialog is being restored.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAgeMillis = 0;
                }
                needRefreshAction = true;

                startPlaylistLoad(maxAgeMillis);
            }
        } else {
            // On a fresh start the flags are computed here; on recreation the values restored
            // above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio38728_track_types, R.array.Audio38728_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Start the progress indicator spinning
            if (Audio38728_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // The list the manager holds is shown until its broadcast brings the new one.
            playlist = Audio38728_PlaylistManager.getLoadedPlaylist();
            refreshPlaylistAdapter();
        }

        // The volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into its layout at creation, and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets activeTint and inactiveTint and applies them to the control bar. Buttons and time texts
     * get activeTint, while shuffle and repeat start with inactiveTint until updateModeIcons
     * re-tints them by mode.
     */
    private void applyThemeColors(int color) {
        // With -1 and no toolbar theme, activeTint keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttributes.getTextColor(ThemeAttributes.getThemeAttributes(this, toolbarTheme));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        // Without a toolbar theme, the inactive tint equals the active one; otherwise the theme's
        // secondary colour, derived from activeTint, is used.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeAttributes(this, toolbarTheme), activeTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators start with the inactive tint whatever the current mode.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeTint);
        }
    }

    /**
     * Managed dialog 2 shows the gathered track info; dialog 3 is the indeterminate progress shown
     * while it is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Track Info
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept, so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so a later
                                // onSaveInstanceState does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            // Track Info - Getting from server
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog and leaves the
                        // fields as they are.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog drops the managed instance, so the next showDialog(3)
                            // builds a fresh one and runs onPrepareDialog again.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * For dialog 2 it fills the fields from the stored strings. For dialog 3 it starts the fetch
     * for pendingTrackInfoItem by one of three routes: live streams, bundled assets, and other
     * URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {  // Track Info
            // Fields are filled only while showingTrackInfo is set, which onTrackInfoLoaded sets
            // before showing the dialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle = trackInfoTitle;
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view; all three
                // are shown when the value is non-empty and gone otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {  // Track info (retrieving)
            // The item is read here because dialog 3 is shown only after onContextItemSelected or
            // a restore has set it.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // A live stream is fetched with MetadataTask unless its URI equals lastBadUri.
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose status fetch failed before skips the network and shows
                    // empty info.
                    if (isChangedUri(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataTask task = new MetadataTask(new TrackInfoDownloadListener(this, audioItem));
                        metadataTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        // An empty TrackInfo makes the dialog show just the item's title and
                        // description.
                        onTrackInfoLoaded(audioItem, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener completedCallback = new TrackInfoLoadedListener(this, audioItem);

                    // A bundled asset is read through AssetInfoTask from an asset file descriptor.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(completedCallback);
                        metadataTask = task;

                        try {
                            String fileName = audioItem.uri;
                            String assetFolderName = playlist != null ? playlist.folder : null;
                            // For folder "audio" and URI "a.mp3" the asset name is "audio/a.mp3";
                            // a null or empty folder leaves "a.mp3".
                            String assetFileName = assetFolderName != null && !("".equals(assetFolderName))
                                    ? assetFolderName + "/" + fileName : fileName;

                            // AssetManager.openFd throws IOException when the asset cannot be
                            // opened as a file descriptor, which leads to the fallback below.
                            task.execute(getAssets().openFd(assetFileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            // Show the item's own title and description instead
                            if (handler != null) {
                                // The fallback is posted to run after onPrepareDialog returns, not
                                // inside it.
                                handler.post(new TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Any other item is fetched by URI through InfoFetchTask.
                        InfoFetchTask task = new InfoFetchTask(completedCallback);
                        metadataTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // No item was given for the track info
                if (handler != null) {
                    // With no item to fetch, an error toast is posted instead.
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Receives fetched info for an item. It clears the task fields at once, then posts to the main
     * thread to close the progress dialog, compose the text and open dialog 2.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final TrackInfo trackInfo) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler, so this method can be called from any
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Compose the info text
                    String systemNewline = System.getProperty("line.separator");
                    String infoTitle;
                    String infoText = "";

                    // Only the exact TrackInfo.empty() instance counts as no info, since the test
                    // compares references.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        infoTitle = audioItem.title;
                    } else {
                        // A stream title is placed under the item title after a blank line, for
                        // example "Radio" plus "Song" gives "Radio", an empty line, then "Song".
                        if (trackInfo.getStreamTitle().length() > 0) {
                            infoTitle = audioItem.title + systemNewline + systemNewline + trackInfo.getStreamTitle();
                        } else {
                            infoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online. The listener counts and bitrate are
                        // formatted into the resource strings and joined with the system line
                        // separator.
                        String online_str = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String current_listeners_str = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peak_listeners_str = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String max_listeners_str = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate_str = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        infoText = online_str + systemNewline +
                                current_listeners_str + systemNewline +
                                peak_listeners_str + systemNewline +
                                max_listeners_str + systemNewline +
                                bitrate_str;
                    }

                    // Artist, album and year are blanked, so their sections hide; the stream
                    // statistics go in the shoutcast section.
                    trackInfoTitle = infoTitle;
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills fields only
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    // The result is ignored; this call does not update lastBadUri.
                    isChangedUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds a row's menu: each entry's item id carries the track index and its group id selects
     * the action that onContextItemSelected runs. An invalid index produces no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackId) {
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem trackItem = playlist.getItem(trackId);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);

                // Group 6 is track info and is added only when the item exists.
                menu.add(6,  // groupId
                        trackId,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without phone service.
            if (showRingtoneOptionValue && hasPhoneService()) {
                int groupId = 1;
                menu.add(groupId, trackId, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                int groupId = 2;
                menu.add(groupId, trackId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                int groupId = 3;
                menu.add(groupId, trackId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                int groupId = 4;
                menu.add(groupId, trackId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio38728_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent class names come from a resource array shared by activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * themeChecker is a static checker shared by every instance of this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    /**
     * Returning from the write-settings screen, the grant is read from canWriteSettings rather
     * than from resultCode. If it was granted, the pending sound request continues to the storage
     * step; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still be set; a cancelled dialog resets them to -1.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs the action chosen in a row menu: the item id is the track index and the group id picks
     * the action. Handled groups return true; an unknown group or an item id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        // -1 means the item carries no track index.
        if (trackIndex != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set a system sound: write-settings permission is checked first,
                // then storage permission.
                case 1: {
                    if (showRingtoneOptionValue) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(REQUEST_CODE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(REQUEST_CODE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(REQUEST_CODE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (showShareOption) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String text = buildListeningText(trackItem);
                                // When the built text is empty, the app name is shared instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Display a progress dialog while the track info is retrieved
                            pendingTrackInfoItem = trackItem;
                            // pendingTrackInfoItem must be set first, because onPrepareDialog for
                            // dialog 3 starts the fetch from it.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the track and play it when done
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // A fresh request code per download keeps each PendingIntent distinct,
                            // because PendingIntents with equal intents and request codes are
                            // reused by the system.
                            int requestCode = IdGenerator.next();

                            String title = trackItem.title;
                            // The play intent carries the track index, playlist id, manager action
                            // prefix and a PendingIntent for loading the same playlist file; the
                            // cache service receives it to use after the download.
                            Intent appIntent = new Intent("com.mellazo.ahmeddeedat.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            appIntent.putExtra("com.mellazo.ahmeddeedat.extra.TRACK_INDEX", trackIndex);
                            appIntent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                appIntent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYLIST_ID", playlist.id);
                            }
                            appIntent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio38728_PlaylistManager.getActionPrefix());
                            if (title != null && !(title.isEmpty())) {
                                appIntent.putExtra("com.mellazo.ahmeddeedat.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio38728_PlaylistManager.createLoadIntent(this, "Audio38728_playlist.json");
                            appIntent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // A null PendingIntent aborts with an error toast and no download is
                            // started.
                            PendingIntent pendingAppIntent = PendingIntent.getService(this, requestCode, appIntent, 0);

                            if (pendingAppIntent != null) {
                                // Use the service if we have it
                                if (audioCacheService != null) {
                                    // When bound, the cache service's download call is used;
                                    // otherwise a DOWNLOAD start intent carries the URI, the
                                    // AUTOPLAY flag and the play intent.
                                    audioCacheService.download(trackItem.uri, false, true, pendingAppIntent);
                                } else {
                                    Intent audioCacheIntent = new Intent("com.mellazo.ahmeddeedat.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    audioCacheIntent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", trackItem.uri);
                                    audioCacheIntent.putExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY", true);
                                    audioCacheIntent.putExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY_INTENT", pendingAppIntent);
                                    startService(audioCacheIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Group 12 queues a download without playing; live streams and items that cannot
                // be cached are skipped.
                case 12: {
                    // Queue the track for download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.mellazo.ahmeddeedat.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", trackItem.uri);
                                audioCacheIntent.putExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no start-intent fallback.
                case 13: {
                    // Cancel the queued download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop, groups 16 and 17, act only when the service is on this list and
                // the chosen row is its current track.
                case 16: {
                    // Pause the track if the service is playing this playlist
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.trackOffset = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    // Stop the track if the service is playing this playlist
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.trackOffset = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Group 18 sets the item's cache size to 0. For the current track it also rewinds
                // the service; rows are rebound only if something changed.
                case 18: {
                    // Remove the track item from the cache
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.trackOffset = 0;
                            audioService.setAutoResume(false);
                            // The playing track is moved back to position 0.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached file, directly when bound or through a DELETE start
                // intent otherwise.
                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.mellazo.ahmeddeedat.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", trackItem.uri);

                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every group handled by the switch reports the item as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the options menu. The share item is forced into the action bar when sharing is
     * enabled and removed otherwise, and the refresh item is kept only when needRefreshAction is
     * true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed starts as soon as the refresh item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This calls the superclass's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is reloaded into the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any track info fetch so its callback does not run after destruction. Unbinding and
     * receiver removal happen earlier, in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        // Only the field is dropped here; the connection was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Unhandled items, the shuffle items, and repeat items chosen while
     * there is no playlist all fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // Refresh the playlist
                saveListState();

                // The scroll position is saved first, so the refresh that follows the expansion
                // returns to the same rows.
                startPlaylistExpand();

                buildEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.share: {
                String song = "";
                // A prepared service supplies the now-playing text, skipped if it is the no-track
                // string, plus a shareable URI. Otherwise the local current track is used, and
                // with neither, the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        song = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (song.length() > 0) {
                            song = song + " ";
                        }
                        song = song + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    song = buildListeningText(playlist.getCurrentItem());
                }

                // An empty result is replaced by the listening_to string with the app name.
                String listeningToText = song.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId)) : song;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                startActivity(intent);

                consumed = true;
                break;
            }
            // The shuffle items leave consumed false, so the superclass also sees them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);  // null for no Toast display
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);   // null for no Toast display
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;
            }
            default:
                break;
        }

        // The superclass is consulted only when this method did not consume the item.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback state are saved on every pause.
        saveListState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }


        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the permission request codes 1 to 3 to the ringtone, notification and alarm sound
     * types, using the track saved in pendingTrackIndex. Both pending fields are cleared
     * afterwards, whatever the code or outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denied or cancelled request arrives with an empty or non-granted result,
                    // and no sound is set.
                    setSoundAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset after every result, so a stale index cannot be reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For a manager-backed list, the manager's saved status decides the reload: EXPANDED expands
     * again, SAVED loads the file if it is at most a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // The status is read from the manager each time the activity restarts.
            PlaylistStatus status = Audio38728_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms is the same one-day limit onCreate uses.
                startPlaylistLoad(24 * 60 * 60 * 1000);  // 1 day in millisecs
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set while the activity is kept for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. Names must match on both sides, and a missing key
     * reads back as null, false or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the item whose track info is being retrieved
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Moves the seek bar and time text to the service's position, then reposts itself every 1000
     * ms while playing. The chain ends once playback stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00. ProgressBar clamps progress into its range, so
                    // -1 shows as 0 on the bar.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Not reposting while paused or stopped ends the chain; refreshPlaybackUi or a
                    // Playing broadcast starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binds the player service with a START intent if it is not bound or pending, binds the cache
     * service if needed, registers the three local receivers, then refreshes the control bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read from podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            // bindPending stops a second bind while the first is still connecting.
            if (!bindPending) {
                bindPending = true;

                Intent intent = new Intent("com.mellazo.ahmeddeedat.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);

                // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
                // then fills audioService.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound beside the playback service.
        if (!cacheBound) {
            // The cache service is bound on every start while cacheBound is false.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioStateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mellazo.ahmeddeedat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mellazo.ahmeddeedat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mellazo.ahmeddeedat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mellazo.ahmeddeedat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mellazo.ahmeddeedat.broadcast.ERROR");
            // The default category is added to the filter alongside the actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mellazo.ahmeddeedat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service has not connected yet, this shows the idle bar; onServiceConnected
        // refreshes it again.
        refreshPlaybackUi();
    }

    /**
     * From API 23 (Android 6.0), changing system sounds needs the user's write-settings grant;
     * older versions have no such check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // We assume the ability to write settings
            return true;
        }
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this app with request code 50, and its return lands in onActivityResult. Cancel, back or
     * any other button clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int aPendingTrackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = aPendingTrackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mellazo.ahmeddeedat"));
                        // The result is handled in onActivityResult under
                        // REQUEST_CODE_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Fall through
                    }
                    default: {
                        // Cancel
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog with back clears the request, like the cancel button.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Sets the sound at once if storage permission is already held. Otherwise it requests the
     * permission, showing a rationale dialog first if the system advises one, and
     * onRequestPermissionsResult finishes the job from the pending fields.
     */
    private void requestStorageAndSetSound(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the grant, the pending fields stay set until the permission result arrives.
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user before requesting the permission again.

                String permissionRationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request code is reused, so onRequestPermissionsResult
                                // can tell which sound type was asked for.
                                ActivityCompat.requestPermissions(Audio38728.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Fall through
                            }
                            default: {
                                // Cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(permissionRationale, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE: {
                    setSoundAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION: {
                    setSoundAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM: {
                    setSoundAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request finished here, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-button dismissal.
     */
    private void showPermissionDialog(String permissionRationale, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(permissionRationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Saves a manager-backed list, cancels the cache sync, unbinds both services, unregisters the
     * three receivers, drops cached views and stops the spinner, so onStart can set everything up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the list again unless the manager is already saving it
        if (playlistExpandable && !Audio38728_PlaylistManager.isSaving(this)) {
            // The save is skipped while the manager is already saving.
            savePlaylist();
        }

        // A cancelled task stops between items and its onPostExecute is not run.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets bindPending so that the next onStart binds again; a bind still pending
        // is given up as well.
        if (bindPending) {
            // Detach our existing connection.
            unbindService(playerConnection);
            // onServiceDisconnected is not called for an unbind, so the flag is cleared by hand
            // here.
            serviceBound = false;
            bindPending = false;
        }

        // The cache service is unbound only if its connection completed.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver field is nulled after unregistering, so onStart creates and registers a
        // new one.
        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release the cached UI objects
        trackTitleView = null;
        // These two views are found again on next use; the time views and buttons stay cached.
        seekBar = null;

        // The spinner stops, and any deferred start is also cleared.
        stopRefreshAnimation();
    }

    /**
     * Called with the toolbar's swatch colour: -1 means no swatch. Otherwise the control bar takes
     * it as background, and the tint colour is then applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // Without a swatch, only the tints are updated.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // A tint of -1 makes applyThemeColors fall back to the toolbar theme colour.
        applyThemeColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet; a missing manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means the device has no phone radio.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Checks that storage is mounted and that a valid, non-live-stream track exists, and that a
     * ringtone has phone service. It then starts SetRingtoneService with the item, folder and
     * type; each failed check shows its own toast.
     */
    private void setSoundAsType(int trackIndex, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }

                if (trackItem != null) {
                    // A live stream is rejected for every sound type.
                    if (trackItem.type.isLiveStream()) {
                        // A live stream cannot be set as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its folder and the RingtoneManager type go to the service,
                        // which reports back through the broadcasts SetRingtoneReceiver listens
                        // for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mellazo.ahmeddeedat.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mellazo.ahmeddeedat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                // Any type other than ringtone, notification or alarm throws, so callers must pass
                // one of those three.
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(resId);
    }

    /**
     * Records the title and shows it in the bar, looking the view up again after onStop cleared
     * it.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state still holds the
        // latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Finds the current-time view on first use and caches it.
     */
    private void setCurrentTime(String currentTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeText);
        }
    }

    /**
     * Play the track
     */
    private void playTrack(int trackIndex) {
        // Selects the track locally, then, if the row's item exists and the service is known,
        // hands the list to the service and sends a play intent for that index. If not yet bound,
        // the same intent is used to bind.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem trackItem = null;
        // The item comes from the adapter, so an index the adapter does not hold plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        }

        // Without a service, only the local selection changes.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackOffset = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mellazo.ahmeddeedat.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Blank this variable in order to cause the reloading of the status text
            trackTitleView = null;

            // When not bound, binding with the play intent lets onServiceConnected refresh the
            // bar; when bound, the bar is refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Refreshes the playback controls
     */
    private void refreshPlaybackUi() {
        // Re-finds the seek bar and syncs the whole control bar with the service. The bar is
        // enabled only for this screen's list; otherwise everything resets to the idle look.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Another list's playback leaves this bar disabled and showing no track.
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The seek bar maximum is the track duration, so position broadcasts can be
                    // used as progress directly.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing real is shown: no view cached, no
                    // text, or the no-track string.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    // Update the current time text
                    String currentTimeText = "0:00";
                    // -1 means no position is known yet and shows 0:00 with the bar at 0.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeText);

                    // Update the total time text
                    int totalTime = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(totalTimeText);

                    // A progress update chain starts while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set after the programmatic progress changes above, so those do
                // not pass through it.
                seekBar.setOnSeekBarChangeListener(seekChanged);
                updatePlayPauseVisibility(audioService.isPlaying());

            } else {
                // Disabling the bar stops the user from seeking another playlist's track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Finds the total-time view on first use and caches it.
     */
    private void setTotalTime(String totalTimeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeText);
        }
    }

    private SharedPreferences getPrefs() {
        // These preferences are shared under one name, separate from getPreferences.
        return getSharedPreferences("com.mellazo.ahmeddeedat.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. A stored name that is no RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The name must match a constant exactly, as setRepeatMode writes it.
            repeat = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeat;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        return shuffle;
    }

    /**
     * The saved mode, defaulting to OFF, wins whenever the preferences are readable; the playlist
     * and the service are consulted only when it is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadSavedRepeatMode();

        // Fall back to the playlist, then the service
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();

        // Fall back to the playlist, then the service
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     Refreshes the playlist view and plays a pending track if there is one.
     */
    private void refreshPlaylistAdapter() {
        // Attaches a PlaylistAdapter on the first call and afterwards swaps the list into the same
        // adapter, restores the scroll, then possibly starts a pending track. Before onCreate
        // finds the list view, this does nothing.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as both click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, // ItemClickListener
                    this, // ContextMenuListener
                    playlist,
                    R.layout.audio_list_row_audio38728));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored after each refresh, so reloading keeps the saved rows in view.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isDifferentList = !playlist.isSameAs(audioService.getPlaylist());
                // A requested track starts only if the service is stopped, or paused on a
                // different list, so an ongoing playback is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && isDifferentList)) {
                    playTrack(autoPlayTrack);
                }

                // The request is dropped even when it did not start, so it applies once.
                autoPlayTrack = -1;
            } else {
                // With no auto-play track and no pending refresh there is nothing to start.
                if (!pendingRefresh) {
                    return;
                }
                boolean isDifferentList = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isDifferentList)) {
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * Shows a spinner in the refresh item. If the menu is not built yet, the request is kept in
     * refreshSpinning and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshSpinning = false;
        } else {
            // Defer the refresh animation until onCreateOptionsMenu
            refreshSpinning = true;
        }
    }

    /**
     * Removes the spinner and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        refreshSpinning = false;
    }

    /**
     * Asks the manager to load the saved JSON file. The result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.action.LOAD",
                null,
                this,
                Audio38728_PlaylistManager.class);

        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", "Audio38728_playlist.json");
        // The limit is in milliseconds; 0 is passed when the info dialog is being restored.
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio38728_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio38728/playlist_2";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager is seeded with a list built without the resource arrays, carrying the path,
        // modes and owner; the arrays travel by resource id in the intent.
        Audio38728_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38728_track_files);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38728_track_titles);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38728_track_descriptions);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38728_track_types);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", "Audio38728_playlist.json");
        // Saving after expansion is why the expanded-list handler does not save.
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Display the refresh progress animation
        startRefreshAnimation();
    }

    /**
     * Saves the current list to the JSON file through the manager.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mellazo.ahmeddeedat.Audio38728.PlaylistManager.action.SAVE",
                null,
                this,
                Audio38728_PlaylistManager.class);

        playlistIntent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", "Audio38728_playlist.json");
        // The intent carries only a file name, so the list is placed in the manager before the
        // service starts.
        Audio38728_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    // Slide bar
    private SeekBar.OnSeekBarChangeListener seekChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. Programmatic setProgress calls from the updater also reach
            // this method with fromUser false, and must not seek.
            if (fromUser) {
                if (audioService != null) {
                    // Seek only when the service is playing this playlist
                    if (isCurrentPlaylist()) {
                        // The time text follows the drag even when no seek is sent.
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        }
    };

    /**
     * Runs in the background to reconcile cache records for each track with the files on disk and
     * the service's playback. It returns whether anything changed, and onPostExecute then rebinds
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; every step reads the playlist and services through it.
         */
        Audio38728 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is read once per run and used for every item.
                boolean hasWifi = NetworkState.isWifiConnected();
                boolean hasNetwork = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // For another list, a placeholder item is used, so no row of this list is
                    // treated as the playing one.
                    AudioItem trackItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled per item, so onStop's cancel stops it between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem curItem = activity.playlist.getItem(i);
                        if (curItem != null) {
                            String uri = curItem.uri;
                            boolean isPlayingItem = curItem.isSameAs(trackItem);

                            if (activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                // A pinned item stays pinned only if its file exists; with Wi-Fi
                                // off, every pinned item here is unpinned.
                                if (item.pinned) {
                                    // fileExists is true only when hasWifi is also true.
                                    boolean fileExists = hasWifi && activity.hasCachedFile(uri);
                                    // The flag is cleared and a change reported.
                                    if (!fileExists) {
                                        // The kept file is gone, so release it
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check that the downloaded file still exists
                                    boolean fileExists = hasWifi && activity.hasCachedFile(uri);

                                    // A downloaded file that exists is pinned, and one that is
                                    // missing is reset to NONE; either way the run reports a
                                    // change.
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState curStatus = item.state;
                                // Queued items start downloading whenever any network is up; live
                                // streams and items that cannot be cached are skipped.
                                if (curStatus == CacheItem.CacheState.QUEUED && hasNetwork) {
                                    if (curItem.isCacheable() && !curItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(curItem.uri);
                                    }
                                } else if (curStatus == CacheItem.CacheState.PLAYING || curStatus == CacheItem.CacheState.STREAMING) {
                                    // Only the current track may be playing or streaming
                                    if (!sameList || !isPlayingItem) {
                                        // A stale playing or streaming state on a row that is not
                                        // playing is set to STOPPED.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing row gets STREAMING, PLAYING or PAUSED from the service,
                            // whether or not it already had a cache record.
                            if (sameList && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A stopped or loading service leaves the row's state
                                    // unchanged.
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the kept and downloaded states are checked
                    int count = activity.playlist.size();
                    // Without the service, no playback state is touched; only pinning and download
                    // checks run.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem curItem = activity.playlist.getItem(i);
                        if (curItem != null) {
                            String uri = curItem.uri;

                            if (activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                if (item.pinned) {
                                    boolean fileExists = hasWifi && activity.hasCachedFile(uri);

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = hasWifi && activity.hasCachedFile(uri);

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {

            }

            // The change flag is boxed as the task's result.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is cast back to Boolean, and rows are rebound only when something changed and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A null list view skips the rebind.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
