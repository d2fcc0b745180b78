/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService and offline copies through a bound AudioCacheService. onStart binds
 * both services and registers local broadcast receivers; onStop saves the playlist, cancels the
 * cache sync task, unbinds and unregisters them. The playlist is built from string array
 * resources, or, when the resources mark it expandable, it is loaded or expanded by
 * Audio38729_PlaylistManager, whose broadcasts replace the playlist field and push it to the
 * service. Shuffle and repeat modes are kept in shared preferences and applied to both the local
 * and the service playlist. Context menu actions are chosen by group id and lead to ringtone
 * setting (behind write-settings and storage permissions), sharing, track info dialogs, caching
 * and playback commands.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as both adapter callbacks, so refreshList
 * passes this activity three times when it creates the PlaylistAdapter. State is shared between
 * the UI thread, the service connections, the broadcast receivers and the background tasks through
 * the instance fields below.
 */
public class Audio38729 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable hands it this activity
     * and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult compares against it.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * These three codes are both runtime permission request codes and the keys that
     * requestWriteStoragePermission and onRequestPermissionsResult use to pick the ringtone type
     * to set.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Dialog ids for showDialog and onCreateDialog. They share values with the permission codes
     * but live in a separate namespace, so the overlap with REQUEST_NOTIFICATION_PERMISSION has no
     * effect.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_WORKING = 3;
    /**
     * Both preference keys store the enum name, and the load methods turn it back with valueOf.
     */
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    private static final String LOG_EVENT = "_event";
    /**
     * Passed to the playlist manager for load, save and expand, and to createLoadIntent, so every
     * request works on the same saved file.
     */
    private static final String MASTER_PLAYLIST_FILENAME = "Audio38729_playlist.json";

    /**
     * Set only when onToolbarSwatchReady gets a real colour, and then used as the controls bar
     * background.
     */
    private int toolbarSwatchColor;
    /**
     * Mirrors whatever setTrackTitle last wrote. It is saved in instance state, and several checks
     * compare it with the no_track string to tell a real title from the empty-player message.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every method
     * checks it for null because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only when the cache service connection arrives, and cleared on unbind or disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One sync run is started for each cache service connection; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; it survives recreation through the bundle and is
     * reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by setTrackInfo or the tag listener, saved and restored
     * across recreation, and rendered by onPrepareDialog, which hides any section whose text is
     * null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. A non-null value also marks a fetch in progress; it is
     * saved as a parcelable so onCreate can tell that a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Current info fetch. Cancelling the progress dialog or destroying the activity cancels it.
     */
    MetadataTaskHolder trackInfoTask;
    /**
     * Live-stream URL whose last metadata fetch returned null; isChangedUri uses it to skip
     * refetching that URL.
     */
    volatile String lastBadUri;
    /**
     * True when the resources say the playlist is expanded by the manager rather than built
     * directly; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or the service connection to start track 0 once both the playlist and the
     * service exist; each consumer clears it after acting.
     */
    private boolean playFirstWhenReady;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Menu item that should show refreshing when the async task is working
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh spinner made before the options menu exists;
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. The OK and cancel handlers clear it, so a
     * recreated activity reopens the dialog only if it was still showing.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be replaced by the service's own copy on connect, or
     * by the manager's result on a load or expand broadcast.
     */
    private Playlist playlist;
    private AudioCacheController serviceHolder;
    /**
     * Control views are looked up lazily by their setters; onStop nulls seekBar and trackTitleView
     * so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme id has not been resolved yet; onCreate resolves it once through
     * ThemeHelper.
     */
    int themeId = -1;
    /**
     * Both values are -1 when no ringtone request is pending. Otherwise they carry the context
     * menu action and the playlist position across the settings screen or the permission prompt.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so quick toggles replace the text of one toast instead of queuing
     * several.
     */
    private Toast toast = null;
    /**
     * Translucent white default tints until applyToolbarColors computes colours from the toolbar
     * theme or swatch.
     */
    private int playColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceConnected follows the connection callbacks, while serviceBinding records that
     * bindService was called and therefore that onStop must unbind.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected; they decide
     * which track actions are offered and honoured.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it is bound to the UI thread; task callbacks post dialog
     * changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent; -1 means no auto-play. It is consumed once, by the
     * service connection or by refreshList, whichever has both playlist and service first.
     */
    private int autoPlayIndex = -1;

    /**
     * Wires the activity to the playback service: refreshes the controls, agrees on one playlist
     * instance with the service, and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; the result can be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            // Controls are refreshed first so the seek bar and buttons reflect the service's state
            // before the playlist is reconciled.
            updateControls();
            // A service that is paused on this playlist makes the time label blink, the same as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the current index and playback state
                    // shared, so later changes through either side are seen by both.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Clearing trackOffset and turning off auto-resume stops the service
                        // from jumping back to an old position when this activity attaches.
                        audioService.trackOffset = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Audio service has no playlist yet
                    audioService.setPlaylist(playlist);
                    // Same reset as above: the offset is cleared and auto-resume is turned off
                    // whenever this activity supplies the playlist.
                    audioService.trackOffset = 0;
                    audioService.setAutoResume(false);
                }

                // An index from the intent wins over playFirstWhenReady. Both are cleared after
                // playing so a reconnect does not start the track again.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstWhenReady = false;
                } else if (playFirstWhenReady) {
                    playTrackAt(0);
                    playFirstWhenReady = false;
                }
            }
            // Runs even when the playlist was not swapped, so the indicators match the stored
            // modes after every connect.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy clears it.
            serviceConnected = false;
        }
    };

    /**
     * Connection for the cache service. Once bound, it selects the shared cache file and starts a
     * CacheSyncTask against the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared file is selected first, and the activity-named file is then handed to
            // mergeAndDelete.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio38729_cache.dat");

            // Once bound, the tracks are reconciled with the cache.
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            cacheTask.activity = Audio38729.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // serviceHolder is nulled along with the flag when the cache service drops.
            serviceHolder = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible; stopBlinking stops the
     * controller and forces the label back to visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself only when isPlaying is
     * true, so polling ends by itself on pause or stop. A position of -1 still goes to
     * setProgress, which clamps it to the bar's range, while the label reads "0:00".
     */
    private Runnable mPositionChecker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getCurrentPosition();

                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(mPositionChecker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's records with the playlist and the files on disk, off the UI
     * thread. doInBackground returns whether any record changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio38729 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage and network state are read once per run, so a change during the loop is
                // not seen until the next run.
                boolean storageReady = NetworkState.isStorageReady();
                boolean networkAvailable = NetworkState.isConnected();

                // With a playback service the loop also keeps playing, streaming and paused
                // statuses in line with the service; without one it only checks pinned and
                // downloaded items.
                if (activity.audioService != null) {
                    // When the service is on another playlist, currentItem is AudioItem.empty()
                    // and isCurrent is false, so no item is treated as the playing one.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // cancel(true) from onStop ends the loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isItemPresent(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

                                // A pinned item loses its flag when storage is not ready or its
                                // file is gone. For example, a pinned track whose cached file was
                                // deleted is unflagged and marks the run as changed.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // This reads the state captured before the setItemFlag and
                                // setItemStatus calls above, so a change made in this iteration is not
                                // seen until the next pass.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only while online, and only if
                                // cacheable and not a live stream.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's cache status mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            // This runs even when the item has no cache record.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUrl = item.uri;

                            if (activity.cacheService.isItemPresent(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

                                // A pinned item whose file is present is left alone; otherwise its
                                // flag is cleared.
                                if (cacheItem.pinned) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(itemUrl, false);
                                } else {
                                    // Among unpinned items only DOWNLOADED ones are examined; they
                                    // are pinned or reset the same way as in the branch with a
                                    // service.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached for every item that was unflagged, pinned or reset.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean, so the cast always succeeds.
            boolean updated = (Boolean) result;

            // The adapter is redrawn only when the run changed something and the task was not
            // cancelled.
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One LocalBroadcastManager instance registers all three receivers in onStart and removes
        // them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Show the title in the toolbar
        setToolbarTitle(R.string.Audio38729_activity_title);
        // The controls layout is inflated into the stub. NO_ID keeps the inflated root's own id,
        // which onToolbarSwatchReady relies on when it finds R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the layout's own ids, so
            // findViewById(R.id.music_controls) and the control ids still resolve.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Controls
        if (playButton == null) {
            // Buttons are looked up only if not already held, and every lookup tolerates a layout
            // that lacks the view.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme id is resolved once and reused for share text and app name lookups.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        // True when the activity is recreated with the track info dialog open or an info fetch in
        // progress; it changes the max age passed to loadPlaylist below.
        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            // A saved trackInfoItem means a fetch was under way, so it also sets gettingTrackInfo.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is written straight back to the title view so the label
            // survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // If the activity is being instantiated based on an intent, process any extras
        Intent intent = getIntent();

        if (intent != null) {
            // -1 means the intent asks for no particular track.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only a later code path may ask for the first track; a fresh onCreate never does.
        playFirstWhenReady = false;

        // Check to see if we're expecting PlaylistManager to be busy
        if (!Audio38729_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability comes from the track type and file resources. When expandable, the
            // refresh action is enabled and the saved playlist is loaded asynchronously with a
            // one-day limit, or a limit of zero while track info is involved; the result arrives
            // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio38729_track_types,
                    R.array.Audio38729_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create the playlist and initialize it from the string array resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // This name must match the one in expandPlaylist. Otherwise isSameAs may treat the
                // two builds as different playlists.
                playlistBuilder.path = "Audio38729/playlist_3";
                // withResources returns the builder that is configured and built, and the modes
                // come from the stored preferences so the new playlist matches the indicators.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio38729_track_files,
                        R.array.Audio38729_track_titles,
                        R.array.Audio38729_track_descriptions,
                        R.array.Audio38729_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // With the manager already busy, the flags are computed only on a fresh start; after
            // recreation the values restored from the bundle stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio38729_track_types,
                        R.array.Audio38729_track_files);
            }
            // The spinner is shown only for an expansion; a plain load shows no progress.
            if (Audio38729_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
            // The list the manager holds is shown until its broadcast brings the new one.
            playlist = Audio38729_PlaylistManager.getCurrentPlaylist();
            refreshList();
        }

        // Let the volume keys control the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Rotation is recorded only when the window manager returns a display.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the play colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only during a fetch; its presence on restore makes onCreate treat the activity
        // as still getting track info.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is shown; otherwise the restored
        // default is 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch colour, so the controls background is left as it was, but the text
        // colour is still applied.
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private static String getEventName() {
        // Lower-cases the type and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + LOG_EVENT;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio38729_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.check(this, "material");}

    @Override
    protected boolean getHandleCustomWindowColor() { return false;}

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true from this call until onStop, which stops a second bind while
        // the first is still pending.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            // Binding with the START action and player type 0 creates the service if needed
            // through BIND_AUTO_CREATE.
            Intent intent = new Intent("com.mellazo.ahmeddeedat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the playback service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            // Covers every broadcast AudioServiceReceiver handles: state, now-playing text,
            // position, track change and error.
            IntentFilter audioIntentFilter = new IntentFilter("com.mellazo.ahmeddeedat.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction("com.mellazo.ahmeddeedat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mellazo.ahmeddeedat.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mellazo.ahmeddeedat.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mellazo.ahmeddeedat.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_SET");

            ringtoneIntentFilter.addAction("com.mellazo.ahmeddeedat.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Covers every result the playlist manager sends: loaded, not loaded, saved, expanded
            // and error.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // With no service yet, this shows the idle state: disabled seek bar, zero times and the
        // no_track title.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio38729_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled and dropped; the next cache connection starts a new one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only when a bind was asked for avoids an exception from unbinding a connection
        // that was never bound. A bind still pending at this point is given up as well.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        // cacheBound is set only in onServiceConnected, so the cache connection is unbound only
        // after it actually connected.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the title view makes the next updateControls rewrite the title from the service,
        // and resetSeekBar looks up the seek bar again.
        trackTitleView = null;
        seekBar = null;
        // Removes the spinner and clears any pending spinner request, so a stopped activity never
        // keeps a stale progress view.
        hideRefreshIndicator();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mellazo.ahmeddeedat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the field and is
     * synced to the service; a missing saved file triggers an expansion; an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;

            if ("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist;

                // The service counts as playing this playlist if it has none or the same one. This
                // is captured before playlist is replaced, because isSameAs compares against the old
                // instance.
                playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the loaded playlist takes the user's current
                // modes rather than the ones stored with it.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                loadedPlaylist = Audio38729_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // syncServicePlaylist hands the new list to the service while trying to keep
                    // its current track. If the service was on this playlist or had none, the
                    // playlist is set again and the offset cleared.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // savePlaylist also registers this instance as the manager's current playlist
                    // before writing it.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                    updateControls();

                    // Blinking resumes if the service is paused on the newly loaded list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is expanded afresh from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without an extra save, since expandPlaylist
                // already asked the manager to save after expanding. The spinner is hidden even
                // when no playlist came back.
                boolean playingThisPlaylist;

                playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                loadedPlaylist = Audio38729_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus. Only ERROR_EXPANDING has an effect, hiding the spinner.
                String statusString = intent.getStringExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages about a playlist we're not playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mellazo.ahmeddeedat.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be present and must name a PlaybackState; valueOf throws on
                // null or an unknown name.
                String stateName = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.STATE");
                intent.getIntExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early, stops blinking, and zeroes the seek
                    // bar and time while the new title is taken from the service.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop the title is blanked unless it already shows the no_track message,
                    // which is kept.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes all controls, which sets the seek bar maximum and
                        // starts the position poll.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so the per-row playback indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mellazo.ahmeddeedat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int newPosition = intent.getIntExtra("com.mellazo.ahmeddeedat.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mellazo.ahmeddeedat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track message. When the service is stopped, a
                // non-empty text is blanked instead, unless the title already shows no_track.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }
                setTrackTitle(trackText);
            } else if ("com.mellazo.ahmeddeedat.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.mellazo.ahmeddeedat.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // Errors are shown in the title line rather than in a dialog or toast.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Runs only once the time view is known. Visibility is forced back to VISIBLE because the
     * blinker may have stopped on its invisible half.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            // The seek bar is looked up again because onStop nulls it.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        // Both indicators are redrawn from the stored modes, which take precedence over the
        // playlist's own fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Seeds the manager with an empty playlist carrying the same path and modes, then asks it to
     * expand that playlist from the four resource arrays and save the result. The outcome arrives
     * as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38729_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.path = "Audio38729/playlist_3";
        playlistBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        // Set before startService so the manager already holds the seed playlist when it handles
        // the request.
        Audio38729_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38729_track_files);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38729_track_titles);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38729_track_descriptions);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38729_track_types);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", MASTER_PLAYLIST_FILENAME);
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.action.LOAD", null, this, Audio38729_PlaylistManager.class);

        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", MASTER_PLAYLIST_FILENAME);
        // The max age is passed in milliseconds. onCreate passes one day, or zero while track info
        // is involved, and onRestart passes one day.
        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mellazo.ahmeddeedat.Audio38729.PlaylistManager.action.SAVE", null, this, Audio38729_PlaylistManager.class);

        intent.putExtra("com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", MASTER_PLAYLIST_FILENAME);
        // The manager saves whatever instance it holds, so the current playlist is handed over
        // before the request starts.
        Audio38729_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // When the service's playlist matches the activity's current one, no index work is
                // needed. Otherwise the service must be on the same playlist as newPlaylist, or it
                // is left untouched. The index is then the service's own if it still points at the
                // playing item; if not, the playing item is looked up in the new list, first as an
                // item and then by URI. For example, a playing track at 4 that now sits at 6 gives
                // setCurrentIndex(6).
                Playlist.resetMatching();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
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
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the adapter can mark the playing row in the new
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackOffset = 0;
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll. It then runs a pending auto-play or a play-first request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio38729));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // If we're waiting for the playlist before playing a specific track...
            if (autoPlayIndex >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||: play starts if the service is stopped, or if it is
                // paused on another playlist. For example, a service paused on this playlist gets
                // no auto-play, and the index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (playFirstWhenReady) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Play the first track if we're not playing
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, the method returns before playFirstWhenReady is cleared.
                return;
            }
            playFirstWhenReady = false;
        }
    }

    /**
     * Tints the controls. The play colour comes from the argument, or from the toolbar theme's
     * text colour when the argument is -1. The indicator colour is the theme's secondary colour
     * derived from it, used for shuffle and repeat in their off state.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        // Set music control/play button tints
        if (toolbarTextColor == -1) {
            int themeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

            // A theme resource id of 0 means the attribute did not resolve, and the previous
            // playColor is kept.
            if (themeResId != 0) {
                Context themeContext = ThemeAttributes.getThemeAttributes(this, themeResId);

                playColor = ThemeAttributes.getTextColor(themeContext);
            }
        } else {
            playColor = toolbarTextColor;
        }
        indicatorColor = playColor;

        int themeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            Context themeContext = ThemeAttributes.getThemeAttributes(this, themeResId);

            // Without a resolvable toolbar theme, indicatorColor stays equal to playColor.
            indicatorColor = ThemeAttributes.getSecondaryColor(themeContext, playColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        // Set colors of other text and buttons
        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(playColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(playColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(playColor);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause and read back by restoreListScroll the next
        // time the list is refreshed.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. An EXPANDED status re-expands it,
        // SAVED reloads it with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio38729_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist, but only if it was modified less than a day ago
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The view is inflated fresh each time the dialog is created, and onPrepareDialog
            // fills it. Both OK and cancel clear showingTrackInfo so the dialog is not reopened
            // after recreation.
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            // Indeterminate progress shown while track info is fetched. Cancelling it cancels the
            // fetch, forgets the item, and removes the dialog so the next showDialog builds a new
            // one.
            case TRACK_INFO_WORKING: {
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_WORKING);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For each optional field the heading, divider and text are shown together when the value
        // is non-empty and hidden together otherwise.
        if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null) {
            TextView tv;
            View heading;
            View line;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A missing or empty title falls back to the track_has_no_title string.
                tv.setText(trackTitle != null && trackTitle.length() > 0? trackTitle: getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // NOTE: trackShoutcast already has pre-formatted text.
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the description has a
                    // height to scroll within; trackInfoScrollY holds the offset restored from the
                    // bundle, or 0 for a new dialog.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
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
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_WORKING) {
            // Preparing the progress dialog starts the fetch: stream metadata for live streams,
            // tag parsing from the asset file descriptor for bundled assets, and a URI fetch for
            // everything else. With no item, the dialog is removed on the next handler turn.
            final AudioItem ai = trackInfoItem;
            if (ai != null) {
                // For live streams, stream metadata is fetched unless this URL failed last time. A
                // URL in lastBadUri gets the dialog with empty info straight away.
                if (ai.type.isLiveStream()) {
                    if (isChangedUri(ai.uri)) {
                        trackInfoItem = ai;
                        TrackInfoListener metadataListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result marks the URL as bad, so the next request for it
                                // skips the fetch; the dialog is still shown, with no stream
                                // details.
                                if (info == null) {
                                    lastBadUri = ai.uri;
                                }
                                showTrackInfo(ai, info);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(metadataListener);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{ai.uri});
                    } else {
                        // A URL that failed last time gets the dialog at once, filled from the
                        // item alone.
                        showTrackInfo(ai, TrackInfo.empty());
                    }
                    return;
                }
                trackInfoItem = ai;
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) { final String title = info == null ? null : info.title, album = info == null ? null : info.album, artist = info == null ? null : info.artist, year = info == null ? null : info.year;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_WORKING);
                                    trackTitle = title != null && title.length() > 0 ? title : ai.title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    // An empty stream summary hides the shoutcast section for
                                    // non-stream tracks.
                                    trackShoutcast = "";
                                    trackDescription = ai.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                if (ai.isAsset()) {
                    AssetInfoTask parseInfoFromAssetTask = new AssetInfoTask(tagListener);

                    trackInfoTask = parseInfoFromAssetTask;
                    try {
                        String filename = ai.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset name. For example, folder "audio"
                        // and uri "a.mp3" open "audio/a.mp3", while a null or empty folder opens
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                        // openFd throws an IOException when the asset is missing or stored
                        // compressed. The catch clears the fetch state and posts a
                        // ShowTrackInfoTask for the item instead.
                        parseInfoFromAssetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, ai));
                        }
                    }
                    return;
                }
                InfoFetchTask infoFetchTask = new InfoFetchTask(tagListener);

                trackInfoTask = infoFetchTask;
                infoFetchTask.execute(new String[]{ai.uri});
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_WORKING);
                        }
                    });
                }
            }
        }
    }

    private boolean isChangedUri(String url) {
        // True for any non-null URL that differs from lastBadUri; while lastBadUri is null, every
        // non-null URL counts as changed.
        return url != null && !url.equals(lastBadUri);
    }

    private boolean cachedFileExists(String fileName) {
        // False while the cache service is unbound or the name is null or empty; otherwise the
        // file is checked inside the service's cache directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback does not post dialog changes to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, share is promoted to an always-shown action with its own icon; otherwise
        // it is removed from the menu.
        if (shareMenuVisible) {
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

        // Keep the refresh button only when the playlist can be refreshed
        if (needRefreshAction) {
            // refreshMenuItem is held only while the refresh action exists; a spinner requested
            // earlier is applied now that the item can host it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the radio item that matches the stored shuffle mode, so the submenu
                // reflects the toggle button.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // OFF keeps the default id; for example, ONE_TRACK checks repeat_mode_single.
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so the rebuilt list can return to the
            // same row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items fall through to super as unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";

                // When the service is prepared, the text is the now-playing title in the
                // listening_to format plus the track URI if it is shareable, joined by a space.
                // Otherwise the playlist's current item is used, and an empty result falls back to
                // the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId)) : text;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle items report unhandled, so super.onOptionsItemSelected also receives
            // them after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service action rather than a direct call, so it goes
                    // through the service's own intent handling.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void showRefreshIndicator() {
        // Before the options menu exists there is no item to host the spinner, so the request is
        // remembered in startProgressWhenReady.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing the flag also cancels a spinner requested but not yet shown.
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;

        // TrackInfo.empty() is compared by identity, so only that shared empty instance skips the
        // stream details. A non-empty stream title is placed under the item title after two line
        // breaks.
        if (info != null && info != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");

            if (info.getStreamTitle().length() > 0) {
                trackTitle = item.title + newline + newline + info.getStreamTitle();
            } else {
                trackTitle = item.title;
            }
            // A non-zero status reads as online. The summary lists current and unique listeners,
            // peak, maximum and bitrate, one per line.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Stream items have no artist, album or year, so those sections are hidden.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then swaps the progress dialog for the info dialog on the
     * handler so the UI work runs on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem ai, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WORKING);
                    setTrackInfo(ai, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isChangedUri(ai.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying;

        // The pause button is shown only when playing and when the service is on this playlist, so
        // another screen's playback shows play here.
        isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            // SHUFFLE keeps the current drawable and uses the brighter play colour; every other
            // mode resets the icon and uses the dimmer indicator colour.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only turning shuffle on reorders; switching back to SEQUENTIAL changes the mode but
            // not the current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist(): null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when its order differs from the local one,
            // so a shared instance already shuffled above is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // getShuffleMode call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused, so its text is replaced
            // in place.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end
                    // tinted with playColor, while OFF uses the dimmer indicator colour.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told directly; the local playlist field and the preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        // The modes live in a named preferences file, separate from the activity's own
        // getPreferences file, which holds the scroll state.
        return getSharedPreferences("com.mellazo.ahmeddeedat.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored value wins. loadSavedShuffleMode returns null only when getPrefs does, and
        // only then are the playlist, the service and SEQUENTIAL tried in turn.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as for shuffle: stored value, then the playlist, then the service, then OFF.
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a granted permission resumes the pending action
        // through the storage permission step; otherwise the pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemId != -1) {
                    requestWriteStoragePermission(permissionRequestCode, permissionItemId);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before API 23 the write-settings permission is granted at install time, so this reports
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        // The pending action is stored before the dialog so onActivityResult can resume it after
        // the settings screen.
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // WRITE_SETTINGS cannot be requested at runtime, so open the system settings screen
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        settingsIntent.setData(Uri.parse("package:com.mellazo.ahmeddeedat"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // backing out of the dialog goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            // A missing key yields SEQUENTIAL, so this returns null only when prefs is null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to row 0 when no position has been saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Retrieve the first fully visible list item position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), returned for an empty or not-yet-laid-out list, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Save the list scroll position and play list state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state and the current track index are stored with the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Devices reporting PHONE_TYPE_NONE have no telephony; a null manager is treated as having
        // telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id the action, as set in
        // onCreateItemContextMenu; an item id of -1 goes to super.
        int itemId = item.getItemId();

        if (itemId != -1) {
            int type = item.getGroupId();
            boolean logEvent = false;

            switch (type) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. The write-settings
                // permission is checked first, then the storage permission, and each step stores
                // the pending position.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(REQUEST_RINGTONE_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(REQUEST_ALARM_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        // Shares one track's text, falling back to the app name when it is empty;
                        // a missing playlist or item shows a toast instead.
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(itemId);
                            if (ai != null) {
                                String title = getShareText(ai);

                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);

                        if (ai != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // trackInfoItem to start the fetch.
                            trackInfoItem = ai;
                            showDialog(TRACK_INFO_WORKING);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);

                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                            // The pending intent tells the audio service to play the item once it's cached
                            int requestCode = IdGenerator.next();
                            String name = ai.title;
                            Intent intent = new Intent("com.mellazo.ahmeddeedat.audio.action.PLAY", null, this, AudioService.class);

                            intent.putExtra("com.mellazo.ahmeddeedat.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYLIST_MANAGER_PREFIX", Audio38729_PlaylistManager.prefix());

                            if (name != null && !name.isEmpty()) {
                                intent.putExtra("com.mellazo.ahmeddeedat.extra.TITLE", name);
                            }
                            Intent loadIntent = Audio38729_PlaylistManager.createLoadIntent(this, MASTER_PLAYLIST_FILENAME);
                            intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (playIntent != null) {
                                // A bound cache service is called directly; otherwise the download
                                // is started through a DOWNLOAD action with the same play intent
                                // for auto-play.
                                if (cacheService != null) {
                                    cacheService.download(ai.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mellazo.ahmeddeedat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", ai.uri);
                                    cacheIntent.putExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);

                        // Plain download, with no auto-play, and only for cacheable non-live
                        // items.
                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mellazo.ahmeddeedat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.startDownload(ai.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound service; without it the action does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(itemId);

                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(itemId);
                    logEvent = true;
                    break;
                }
                case 15: {
                    playTrackAt(itemId);
                    logEvent = true;
                    break;
                }
                case 16: {
                    // Pause and stop act only when the row is the service's current track on this
                    // playlist. Offset and auto-resume are cleared first so the service does not
                    // jump back to an old position later.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackOffset = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackOffset = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // For the playing track, playback seeks to 0 and the cached size is reset.
                        // For any other row only the size is reset, and only with a bound cache
                        // service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.trackOffset = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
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
                case 19: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);

                        if (ai != null) {
                            // Deletion goes through the bound service when available, or through a
                            // DELETE action to the cache service otherwise.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mellazo.ahmeddeedat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", ai.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(ai.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            // Every recognised group consumes the event, even when its checks stopped it from
            // doing anything.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void setRingtone(int itemId, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for the ringtone type. Each failure shows its own toast, and a pass starts
        // SetRingtoneService with the item, folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemId)? playlist.getItem(itemId): null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                            setRingtoneIntent.putExtra("com.mellazo.ahmeddeedat.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mellazo.ahmeddeedat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void requestWriteStoragePermission(int requestCode, int itemId) {
        // The pending action is recorded first so the rationale dialog and
        // onRequestPermissionsResult can act on it later.
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a rationale dialog asks first, and OK requests the
            // permission with the stored code. Otherwise the permission is requested directly with
            // the given code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio38729.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending action
            // is cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION: {
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_PERMISSION: {
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_PERMISSION: {
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                // grantResults is empty when the request was interrupted, so an empty array counts
                // as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, granted or not.
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu. Each entry uses the action code as its group
        // and the position as its item id, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;

            if (id == R.id.play) {
                // Play hands the playlist to the service and starts its current index, or 0 with
                // no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mellazo.ahmeddeedat.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
                    intent.putExtra("com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updateControls() {
        // The seek bar is looked up fresh on every call. It is enabled only when the service is on
        // this playlist; otherwise every control is reset to the idle state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten from the service when the view is not cached or the
                    // status is empty or shows no_track, so a real title set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int milliseconds = audioService.getCurrentPosition();
                    String timeString;

                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        timeString = TimeFormatter.format(milliseconds);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();

                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // A playing service starts the once-a-second position poll.
                        seekBar.postDelayed(mPositionChecker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only drags by the user seek, and only on
                // this playlist, though the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing or the service holds a different playlist, so it also
        // guards every use of audioService that follows it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The local index moves even when no play request can be sent.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; without an adapter item or a service nothing is
        // played.
        AudioItem playAudioItem = adapter != null? adapter.getItem(position): null;

        if (playAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackOffset = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mellazo.ahmeddeedat.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the title view makes updateControls take the new title from the service.
            trackTitleView = null;
            // Without a connection, the play intent itself is used to bind, and the connection
            // callback then refreshes the controls.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so instance state and the no_track
        // checks still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getShareText(AudioItem ai) {
        String shareText = "";

        if (ai != null) {
            // Builds "title (artist, album, year)", leaving out missing parts. For example, title
            // "Song", artist "A" and year "1990" give "Song (A, 1990)". A shareable URI is
            // appended after a space, and a missing title falls back to the URI alone.
            String title = ai.title;

            if (title != null && title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                shareText = ai.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + ai.uri : title;
            } else {
                String uri = ai.uri;

                if (uri != null && uri.length() > 0) {
                    shareText = ai.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format, even when shareText is empty.
        return getString(R.string.listening_to, shareText);
    }

    private String getTypeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have labels; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
