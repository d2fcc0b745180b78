/*
 * Keeps one audio cache map in memory as the current cache and drives separate loader, saver,
 * downloader and updater services that read, write and fill cache files. Callers select a cache
 * file and ask for downloads or deletions. The service starts the matching worker service with
 * intent extras, and its inner receivers act on the workers' local broadcasts by updating the map,
 * sending results on, and releasing the foreground notification. State shared by these paths
 * includes the current filename, the names of the save and load in flight, the set of pending
 * download keys, a counter of foreground downloads, and last-change and last-save times that
 * decide whether a save is needed. A static registry keyed by cache filename holds map instances,
 * and onCreate must run first because it sets up the broadcast manager, the notification channel
 * and the receivers.
 */
package com.mellazo.ahmeddeedat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mellazo.ahmeddeedat.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service
                               implements AudioCacheController {
    /**
     * Obtained in onCreate; used to post progress updates in place, under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so content text and progress set for one build carry into the next
     * unless overwritten; download resets the text to empty before building.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stamped on every item status change and after a cache is loaded or merged; compared with
     * lastSaveTime to decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file named in savingFilename, never when a
     * save is merely started.
     */
    private long lastSaveTime;
    /**
     * Empty means no cache file has been selected yet; selectFile then keeps the entries gathered
     * so far by merging them into the first map it switches to.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight; startSaver ignores a second request for the same name, and any
     * saver outcome for that name clears it. It starts out null and becomes empty in onCreate.
     */
    private String savingFilename;
    /**
     * Name of the load in flight; loadFile ignores a second request for the same name until a
     * loader reply clears it.
     */
    private String loadingFilename;
    /**
     * A load waiting for a save; when it is non-empty, every saver outcome for the file being
     * saved loads it and then clears it.
     */
    private String queuedFilename = "";
    /**
     * Counts downloads that hold the foreground notification; it goes up once per download started
     * and the notification is removed when it falls back to zero.
     */
    private int activeDownloads;
    /**
     * Keys whose download was started here or reported as downloading; null stands for empty, so
     * every reader tests for null, and the set is dropped back to null when its last key is
     * removed.
     */
    private Set<String> pendingDownloads;

    /**
     * Preferences file that holds one "notfound_" flag per cache filename.
     */
    private static final String SHARED_PREF_NAME = "AudioCacheService";
    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Attached to every map the service adopts; turns the map's delete outcome into a DELETED
     * broadcast, or into an ERROR broadcast whose message carries the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener =
    new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(final String key, final String path,
                                        final boolean deleted) {
            if (deleted) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Ready from construction so that calls made before onCreate have a map; onCreate replaces it
     * only when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Lets other code build maps with the same size argument as the service.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Optional second receiver of status changes, called after the broadcast; while null, only the
     * broadcast is sent.
     */
    private StatusListener listener;

    /**
     * Installed on every map that becomes current; each change stamps lastChangeTime, so
     * hasPendingChanges stays true until the next confirmed save, and broadcasts the key with the
     * state's enum name.
     */
    private StatusListener statusListener =
    new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mellazo.ahmeddeedat.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mellazo.ahmeddeedat.extra.STATUS", state.name());
            intent.putExtra("com.mellazo.ahmeddeedat.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(key, state);
        }
    };

    /**
     * Static, so it outlives any one service instance; created on first put, and as a
     * ConcurrentHashMap it rejects null keys and values, which the guards in putCache keep out.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Null or empty keys are ignored; a null cache removes the entry, so putCache(name, null)
     * unregisters a file.
     */
    public static void putCache(final String key, final AudioCacheMap cache) {
        if (key == null || key.length() <= 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches == null) return;
        if (cache != null) caches.put(key, cache);
        else caches.remove(key);
    }
    /**
     * Returns null for an empty key, before any put, or for a name that was never registered or
     * was removed.
     */
    public static AudioCacheMap getCache(final String key) {
        if (key == null || key.length() <= 0 || caches == null) return null;
        return caches.get(key);
    }
    /**
     * Persists a flag saying this cache file should not be merged again; mergeAndDelete checks it,
     * so once set it blocks later merges of that file even after a restart. apply() writes in the
     * background.
     */
    private static void markNotFound(Context context, final String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) return;
        edit.putBoolean("notfound_" + key, true);
        edit.apply();
    }
    /**
     * Reads the flag that markNotFound writes, defaulting to false when the flag was never set.
     */
    private static boolean isMarkedNotFound(Context context, final String key) {
        if (key == null || key.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs == null) return false;
        return prefs.getBoolean("notfound_" + key, false);
    }

    /**
     * Registers the map under the filename before starting the saver, so the saver can resolve the
     * name it receives; a request for the name already being saved is dropped. ContextCompat
     * starts it as a foreground service on Android O and later.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) return;
        if (!filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.mellazo.ahmeddeedat.extra.FILENAME", filename);
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Saves whichever map is current under the given name, which may differ from currentFilename.
     */
    private void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }
    /**
     * Re-registers the current map under its own name before saving, so the registry holds this
     * exact instance when the saver starts.
     */
    private void saveCurrent() {
        putCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }
    /**
     * True when a change came after the last confirmed save; a change at 1000 ms with a save at
     * 900 ms gives true, and a SAVED reply at 1200 ms then makes it false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Used whenever the foreground download count reaches zero and in onDestroy, so a map that has
     * not changed is not written again.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }
    /**
     * With no registered map for filename, a new map becomes current at once and is filled
     * later by the loader; otherwise the registered map is adopted. With restore set, entries from
     * the previous map are merged into it.
     */
    private void switchCache(final String filename, boolean restore) {
        // A registered map wins over creating a new one, so a map the loader already registered
        // for this name is adopted rather than replaced.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            // Carries the previous entries into the new placeholder so that nothing gathered
            // before the load finishes is lost.
            if (restore && previous != null) currentCache.mergeFrom(previous);
            currentCache.statusListener = statusListener;
            putCache(filename, currentCache);
            // The loader replies with LOADED, and the loader receiver then calls switchCache again
            // with restore set; if a different map is registered under this name by then, the
            // placeholder's entries are merged into it.
            loadFile(filename);
        }
        else {
            // A map taken from the registry may have been built without these listeners, so both
            // are attached before it becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The identity check stops a map from merging into itself when the registered map is
            // already current.
            if (restore && currentCache != null && cache != currentCache)
                cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        // Set after either branch, so loader replies compare against the new name.
        currentFilename = filename;
    }
    /**
     * A repeat request for the name already loading is dropped; clearing queuedFilename when it
     * names this file keeps a pending save reply from loading it a second time.
     */
    final void loadFile(final String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (!filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mellazo.ahmeddeedat.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }
    /**
     * These setters and the getters below act on whichever map is current; once onDestroy has
     * cleared it, setters do nothing and getters return "", false or CacheItem.empty().
     */
    public final void setItemSizeAndStatus(final String key, int size, final CacheState status) {
        if (currentCache != null) currentCache.setItemSizeAndStatus(key, size, status);
    }
    public final void setItemSize(final String key, int size) {
        if (currentCache != null) currentCache.setItemSize(key, size);
    }
    public final void setItemStatus(final String key, final CacheState status) {
        if (currentCache != null) currentCache.setItemStatus(key, status);
    }
    public final void setItemFlag(final String key, boolean hasFile) {
        if (currentCache != null) currentCache.setHasFile(key, hasFile);
    }
    /**
     * Null-safe: false for a null key and while no download is pending.
     */
    final boolean isDownloadPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    /**
     * The ArraySet ignores a key already present, so a DOWNLOADING report for a key that download
     * already added leaves one entry.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }
    /**
     * Uses the "audio_cache" channel id that onCreate creates on Android O and later; the same
     * builder serves the foreground notification and the progress updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder =
            new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        return notificationBuilder;
    }
    public final String getItemFileName(final String key) {
        if (currentCache != null) return currentCache.getFileName(key);
        else return "";
    }
    public final String getCachedFilePath(final String key) {
        if (currentCache != null) return currentCache.getCachedFilePath(key);
        else return "";
    }
    public final boolean hasCachedFile(final String key) {
        if (currentCache != null) return currentCache.hasCachedFile(key);
        else return false;
    }
    public final boolean isItemPresent(final String key) {
        if (currentCache != null) return currentCache.isItemPresent(key);
        return false;
    }
    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getCacheItem(final String key) {
        if (currentCache != null) return currentCache.getCacheItem(key);
        else return CacheItem.empty();
    }
    /**
     * filename must not be null. The file is skipped when it is flagged as not found or is the
     * current file; otherwise the loader runs in merge-and-delete mode, and its LOADED reply
     * merges the current entries into that file's map, deletes the file and flags it.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() <= 0) return;
        if (isMarkedNotFound(this, filename)) return;
        if (filename.equals(currentFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.FILENAME", filename);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
    /**
     * filename must not be null. Reselecting the current name does nothing; with no name selected
     * yet, the switch merges the existing entries in; otherwise, as when going from "a" to "b",
     * "a" is saved and "b" starts with only its own entries.
     */
    public final void selectFile(final String filename) {
        if (filename.length() <= 0) return;
        if (currentCache != null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            saveCurrent();
        }
        switchCache(filename, false);
    }
    /**
     * Returns true when the key is already pending, when its cached file still exists, or when a
     * download was started; it returns false for an empty key, when no map is current, or when the
     * network is down.
     */
    @SuppressWarnings("UnusedReturnValue")
    public final boolean download(final String key, boolean force, boolean autoPlay,
                                  PendingIntent autoPlayIntent) {
        if (isDownloadPending(key)) return true;
        // The foreground notification and counter are raised only once a download starts below.
        Notification notification =
        getNotificationBuilder()
        .setContentText("")
        .build();
        // The already-cached check runs only for a non-empty key on a live map and is skipped when
        // force is set.
        if (currentCache != null && key != null && key.length() > 0) {
            // The map's flag alone is not trusted: if the file at the stored path is gone, control
            // falls through and the item is downloaded again.
            if (!force && currentCache.hasCachedFile(key)) {
                final String path = currentCache.getCachedFilePath(key);
                if ((new File(path)).exists()) {
                    // A cached hit resets the status to READY, reports the path, and fires the
                    // autoplay intent at once, since no download will follow.
                    currentCache.setItemStatus(key, CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    if (autoPlay && autoPlayIntent != null)
                        try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException e) { /* cancelled */ }
                    return true;
                }
            }
            // With no network the item's status is left unchanged and false is returned.
            if (NetworkState.isAvailable()) {
                // Marked QUEUED before the downloader starts, so cancelDownload, which acts only
                // on QUEUED or DOWNLOADING items, can cancel it right away.
                currentCache.setItemStatus(key, CacheState.QUEUED);
                File dir = new File(currentCache.getCacheDirectory());
                // The result of mkdirs is not checked; if the directory cannot be made, the
                // failure surfaces through the downloader's reply.
                dir.mkdirs();
                // The generated path is stored on the item first, so getCachedFilePath returns it
                // for the TO_PATH extra.
                String path = currentCache.generatePath(key);
                currentCache.setFileName(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", key);
                intent.putExtra("com.mellazo.ahmeddeedat.extra.TO_PATH",
                                currentCache.getCachedFilePath(key));
                intent.putExtra("com.mellazo.ahmeddeedat.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY", autoPlay);
                // Echoed back in every downloader broadcast, so the receiver can tell whether a
                // reply belongs to the map that is current when it arrives.
                intent.putExtra("com.mellazo.ahmeddeedat.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mellazo.ahmeddeedat.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // Overwriting is off here even when force is set.
                intent.putExtra("com.mellazo.ahmeddeedat.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // Replies of type text/html are listed as unacceptable content for an audio
                // download.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.mellazo.ahmeddeedat.extra.UNACCEPTABLE_MIME_TYPES",
                                               unacceptableTypes);
                // Show foreground notification
                showForegroundNotification(notification);
                // The foreground count is raised before the downloader starts and the key is added
                // after, so each started download holds one count until a completion, cancel or
                // error reply releases it.
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }
    /**
     * Same as download with force and autoplay off.
     */
    public final boolean startDownload(final String key) {
        return download(key, false, false, null);
    }
    /**
     * Works only while the network is available and the map flags a cached file; it then returns
     * true even when the stored path is empty, and the actual deletion runs on a FileDeleteTask
     * whose callback updates the map and broadcasts.
     */
    public final boolean deleteCachedFile(final String key) {
        if (currentCache == null || key == null || key.length() <= 0) return false;
        if (NetworkState.isAvailable() && currentCache.hasCachedFile(key)) {
            final String path = currentCache.getCachedFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                currentCache.setHasFile(key, false);
                                currentCache.setItemStatus(key, CacheState.READY);
                                broadcastDeleted(key, path);
                            } else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                                                     path));
                        }
                    })).execute(path);
                } else {
                    // A file that is already gone is treated as deleted at once: the flag is
                    // cleared and the status reset without any broadcast.
                    currentCache.setHasFile(key, false);
                    currentCache.setItemStatus(key, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader answers with a CANCELLED
     * broadcast, which FileDownloaderReceiver uses to update the status and release the foreground
     * count.
     */
    public final void cancelDownload(final String key) {
        if (currentCache == null || key == null || key.length() <= 0) return;
        CacheState state = currentCache.getItemStatus(key);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent intent =
            new Intent("com.mellazo.ahmeddeedat.FileDownloader.action.CANCEL", null,
                       getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", key);
            intent.putExtra("com.mellazo.ahmeddeedat.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mellazo.ahmeddeedat.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }
    public final String getCacheDirectory() {
        if (currentCache != null) return currentCache.getCacheDirectory();
        else return "";
    }
    /**
     * Each call adds one to the count; startForeground and the progress updates share one
     * notification id, so progress replaces the content of the foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * All these notices go through LocalBroadcastManager, so they are delivered only to receivers
     * registered in this app's process.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mellazo.ahmeddeedat.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mellazo.ahmeddeedat.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", fromUri);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mellazo.ahmeddeedat.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", fromUri);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mellazo.ahmeddeedat.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", fromUri);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mellazo.ahmeddeedat.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(final String key, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.mellazo.ahmeddeedat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error notice with an empty FILE extra and no message, used when a worker fails
     * without giving details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mellazo.ahmeddeedat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellazo.ahmeddeedat.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate; every broadcast and receiver registration depends on it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Replies for any name other than savingFilename are ignored; each of the three outcomes
     * clears savingFilename before starting a queued load, so loadFile is not blocked by a stale
     * save name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.mellazo.ahmeddeedat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks everything changed up to this moment as saved, which makes
                    // hasPendingChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.mellazo.ahmeddeedat.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mellazo.ahmeddeedat.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mellazo.ahmeddeedat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mellazo.ahmeddeedat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * LOADED replies come in two kinds: merge-and-delete replies for files other than the current
     * one, and normal replies that finish a switch to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.mellazo.ahmeddeedat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                if (intent.getBooleanExtra("com.mellazo.ahmeddeedat.extra.MERGE_AND_DELETE", false)) {
                    // A merge-and-delete reply for the current file is ignored, matching the guard
                    // in mergeAndDelete.
                    if (filename.equals(currentFilename)) return;
                    AudioCacheMap cache = getCache(filename);
                    // The loader must have registered the file's map under its name; without it
                    // the reply is dropped.
                    if (cache == null) return;
                    if (cache != null) {
                        cache.deleteListener = deleteListener;
                        cache.statusListener = statusListener;
                        // The current entries are merged into the loaded map, which then becomes
                        // current and is registered under currentFilename; for example, merging
                        // "old" while "b" is current leaves the map loaded from "old", holding b's
                        // entries, as the map for "b".
                        if (cache != currentCache && currentCache != null)
                            cache.mergeFrom(currentCache);
                        currentCache = cache;
                        putCache(currentFilename, currentCache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory; the file is removed asynchronously, and FileDeleteCallback
                    // receives the result.
                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask task =
                        new FileDeleteTask(new FileDeleteCallback(AudioCacheService.this, path));
                        task.execute(path);
                    }
                    // Flagged so mergeAndDelete never merges this file again, and its registry
                    // entry is dropped.
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.length() > 0 && caches != null)
                        caches.remove(filename);
                    // Stamping a change makes the next saveIfChanged persist the merged map under
                    // the current name.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
                else {
                    // A normal load is applied only while its file is still current; a reply for a
                    // file that was switched away from is ignored.
                    if (filename.equals(currentFilename)) {
                        // Restore merges the placeholder entries gathered during loading into the
                        // loaded map.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mellazo.ahmeddeedat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mellazo.ahmeddeedat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // With the merge flag, a missing file is flagged so it is not tried again; without
                // it, a missing file for the load in flight is reported as a generic error.
                filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FILENAME");
                if (intent.getBooleanExtra("com.mellazo.ahmeddeedat.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.mellazo.ahmeddeedat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FILENAME");
                // Errors from merge-and-delete runs are dropped without a broadcast.
                if (intent.getBooleanExtra("com.mellazo.ahmeddeedat.extra.MERGE_AND_DELETE", false))
                    return;
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * A reply is acted on for the current map when its cache filename matches currentFilename, or
     * when the key is present in the current map anyway; currentCache must be non-null here, and
     * onDestroy unregisters this receiver before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = (fileName != null && fileName.equals(currentFilename));
            if ("com.mellazo.ahmeddeedat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // A download that was reported but not started here is added to the pending set,
                // so its later completion also releases a foreground count.
                if (!isCurrentCache && !currentCache.isItemPresent(fromUri)) return;
                final String toPath = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.TO_PATH");
                currentCache.setItemStatus(fromUri, CacheState.DOWNLOADING);
                addPendingDownload(fromUri);
                Intent i = new Intent();
                i.setAction("com.mellazo.ahmeddeedat.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mellazo.ahmeddeedat.extra.FROM_URI", fromUri);
                i.putExtra("com.mellazo.ahmeddeedat.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(i);
            }
            else if ("com.mellazo.ahmeddeedat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isCurrentCache || currentCache.isItemPresent(fromUri)) {
                    final String toPath = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.TO_PATH");
                    // The file flag is set before the status so that listeners reacting to
                    // DOWNLOADED already see the file as cached.
                    currentCache.setHasFile(fromUri, true);
                    currentCache.setItemStatus(fromUri, CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = (PendingIntent)
                        intent.getParcelableExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore a cancelled intent
                            }
                        }
                    }
                    // Computed before the key is removed, because isDownloadPending would be false
                    // afterwards.
                    boolean foreground = (isCurrentCache || isDownloadPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // The count is clamped at zero; when it reaches zero, pending changes are
                    // saved and stopForeground(true) removes the notification.
                    if (foreground) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Stop foreground notification
                            stopForeground(true);
                        }
                    }
                }
                // Save to other cache
                if (!isCurrentCache) {
                    // When the reply belongs to another cache file, the updater records the
                    // download in that file; this also runs when the current map held the key, so
                    // both get the result. All downloader extras, including the autoplay ones, are
                    // copied, then the file, key and path extras are set explicitly.
                    String filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.AUDIO_CACHE_FILENAME");
                    final String toPath = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.TO_PATH");
                    if (filename == null || filename.isEmpty() ||
                        fromUri == null || fromUri.isEmpty() ||
                        toPath == null || toPath.isEmpty()) return;
                    Intent iUpdate =
                    new Intent("com.mellazo.ahmeddeedat.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                               getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) iUpdate.putExtras(intent.getExtras());
                    iUpdate.putExtra("com.mellazo.ahmeddeedat.extra.AUDIO_CACHE_FILENAME", filename);
                    iUpdate.putExtra("com.mellazo.ahmeddeedat.extra.KEY", fromUri);
                    iUpdate.putExtra("com.mellazo.ahmeddeedat.extra.PATH", toPath);
                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, iUpdate);

                }
            }
            else if ("com.mellazo.ahmeddeedat.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The notification shows only the last path segment: "/data/x/talk.mp3" becomes
                // "talk.mp3", and '\\' is tried only when no '/' is present.
                String fromUri = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isCurrentCache || currentCache.isItemPresent(fromUri)) {
                    long progressBytes =
                    intent.getLongExtra("com.mellazo.ahmeddeedat.extra.PROGRESS_BYTES", 0);
                    long totalBytes =
                    intent.getLongExtra("com.mellazo.ahmeddeedat.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.TO_PATH");
                    if (path == null) path = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) pos = path.lastIndexOf('\\');
                        if (pos >= 0) {
                            ++pos;
                            path = path.substring(pos);
                        }
                    }
                    // The byte counts are cast to int for setProgress; with no TOTAL_BYTES extra
                    // both default to 0.
                    Notification notification =
                    getNotificationBuilder()
                    .setContentText(path)
                    .setProgress((int) totalBytes, (int) progressBytes, false)
                    .build();
                    // Posting with the foreground id replaces the foreground notification's
                    // content rather than adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mellazo.ahmeddeedat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isCurrentCache || currentCache.isItemPresent(fromUri)) {
                    // The status is set to CANCELLED, and the count is released only for downloads
                    // that hold one, as in the DOWNLOADED branch.
                    currentCache.setItemStatus(fromUri, CacheState.CANCELLED);
                    boolean foreground = (isCurrentCache || isDownloadPending(fromUri));
                    if (foreground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Stop foreground notification
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mellazo.ahmeddeedat.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isCurrentCache || currentCache.isItemPresent(fromUri)) {
                    // A non-empty message is forwarded without the FILE extra; otherwise the
                    // generic error notice is sent.
                    currentCache.setItemStatus(fromUri, CacheState.ERROR);
                    final String message = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.mellazo.ahmeddeedat.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mellazo.ahmeddeedat.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(i);
                    }
                    else
                        broadcastError();
                    boolean foreground = (isCurrentCache || isDownloadPending(fromUri));
                    if (foreground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Stop foreground notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles the updater's replies for downloads recorded in a cache file other than the current
     * one; a key still pending releases its foreground count in the same way as the downloader
     * replies do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mellazo.ahmeddeedat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.KEY");
                if (key == null || key.length() <= 0) return;
                final String toPath = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.PATH");
                // Autoplay fires here from extras carried on the updater's reply, since the
                // downloader receiver fires it only when the current map handles the download.
                if (intent.getBooleanExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent = (PendingIntent)
                    intent.getParcelableExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore a cancelled intent
                        }
                    }
                }
                if (isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, toPath);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // Stop foreground notification
                        stopForeground(true);
                    }
                }
                else broadcastDownloaded(key, toPath);
            }
            else if ("com.mellazo.ahmeddeedat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // Stop foreground notification
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mellazo.ahmeddeedat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // Stop foreground notification
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }
    /**
     * Returning true asks the system to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * Order matters: NetworkState is set up before any download check, and broadcastManager before
     * any receiver registration or broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, notifications need this channel; its id matches the one given to
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
            new NotificationChannel("audio_cache",
                                    description, NotificationManager.IMPORTANCE_LOW);
            // The channel is quiet: low importance, hidden on the lock screen, and no badge,
            // lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Every map that becomes current gets statusListener, so status changes are broadcast and
        // stamp lastChangeTime.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        currentCache.statusListener = statusListener;

        // Each receiver is registered at most once per instance; registration also turns the
        // in-flight save and load names from null into empty.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.ahmeddeedat.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mellazo.ahmeddeedat.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mellazo.ahmeddeedat.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mellazo.ahmeddeedat.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mellazo.ahmeddeedat.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.ahmeddeedat.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mellazo.ahmeddeedat.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mellazo.ahmeddeedat.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.ahmeddeedat.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mellazo.ahmeddeedat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mellazo.ahmeddeedat.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mellazo.ahmeddeedat.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.ahmeddeedat.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mellazo.ahmeddeedat.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mellazo.ahmeddeedat.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * The intent and its action must be non-null. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFilename when no name is given; with ONLY_IF_CHANGED, a save starts only when
     * hasPendingChanges is true. START_NOT_STICKY means a killed service is not restarted to
     * redeliver the request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mellazo.ahmeddeedat.AudioCache.action.START")) {
            // Nothing to do for this action
        }
        else if (action.equals("com.mellazo.ahmeddeedat.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            if (intent.getBooleanExtra("com.mellazo.ahmeddeedat.extra.ONLY_IF_CHANGED", false)) {
                if (hasPendingChanges()) saveCache(filename);
            } else saveCache(filename);
        }
        else if (action.equals("com.mellazo.ahmeddeedat.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                 currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        }
        else if (action.equals("com.mellazo.ahmeddeedat.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }
        else if (action.equals("com.mellazo.ahmeddeedat.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FROM_URI"),
                     intent.getBooleanExtra("com.mellazo.ahmeddeedat.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY", false),
                     (PendingIntent)
                     intent.getParcelableExtra("com.mellazo.ahmeddeedat.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mellazo.ahmeddeedat.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mellazo.ahmeddeedat.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Receivers are unregistered first so that no late reply touches the map; a save for pending
     * changes is then started while the map is still registered, and only after that are the
     * listeners detached and the map dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
}
