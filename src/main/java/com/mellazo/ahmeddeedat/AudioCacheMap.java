package com.mellazo.ahmeddeedat;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.mellazo.ahmeddeedat.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of one cache file: track URI (the key) to {@link CacheItem}. Every change reaches
 * statusListener. Past its capacity the oldest entry is dropped and its file deleted, which
 * deleteListener is told of. Cached audio files live in "audio_cache" in the app's files folder.
 * <p>
 * File format (one cache file in the app's files folder, written by the saver and the updater,
 * read by the loader and the updater), a DataOutputStream: int count, then per entry
 * UTF key, UTF state name, boolean pinned, int size, UTF file name.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** Shared placeholder, compared by reference; never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public FileDeleteListener deleteListener;

    /**
     * Maximum number of entries. With a capacity of 0, an entry made by a setter is dropped again
     * at once, so EMPTY stays empty.
     */
    private final int capacity;
    /**
     * Kept in insertion order, and access does not reorder it, so the first key is always the
     * oldest entry and the next to be evicted.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, FileDeleteListener listener) {
        this.capacity = capacity;
        this.deleteListener = listener;
    }

    static File cacheDir() {
        // Null until NetworkState has a context. getCacheDirectory then gives "", so paths begin
        // with "/".
        Context context = NetworkState.context;
        return context == null ? null : new File(context.getFilesDir(), "audio_cache");
    }

    public String getCacheDirectory() {
        File dir = cacheDir();
        return dir == null ? "" : dir.getPath();
    }

    /** The same name for the same URI, keeping the URI's file extension. */
    public String generatePath(String key) {
        String name;
        try {
            // The MD5 of the UTF-8 key, zero-padded to 32 lowercase hex digits. A key ending in
            // "/talk.mp3" gives those 32 digits plus ".mp3".
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Used if MD5 is unavailable: the hex of hashCode, up to 8 digits, so different keys
            // may share a name.
            name = Integer.toHexString(key.hashCode());
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(key);
        // getFileExtensionFromUrl gives "" when the URL has no usable extension; the name then has
        // no dot.
        return ext == null || ext.isEmpty() ? name : name + "." + ext;
    }

    /** The path of the key's cached file; "" when the key has no file name. */
    public synchronized String getCachedFilePath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        if (item == null || item.fileName == null || item.fileName.isEmpty()) return "";
        return getCacheDirectory() + "/" + item.fileName;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // "" for an absent key. Unlike getCachedFilePath, no folder is prefixed.
        return item == null ? "" : item.fileName;
    }

    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        // Looks only at the pinned flag set by setHasFile; the state is not checked.
        return item != null && item.pinned;
    }

    public synchronized boolean isItemPresent(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the entry, or a blank one when the key is absent. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheState.NONE : item.state;
    }

    /**
     * Setters create a missing entry, which may evict the oldest, and notify statusListener only
     * when a value really changes.
     */
    public synchronized void setItemSizeAndStatus(String key, int size, CacheState status) {
        CacheItem item = item(key);
        if (item.size == size && item.state == status) return;
        item.size = size;
        item.state = status;
        changed(key, item);
    }

    public synchronized void setItemSize(String key, int size) {
        CacheItem item = item(key);
        if (item.size == size) return;
        item.size = size;
        changed(key, item);
    }

    public synchronized void setItemStatus(String key, CacheState status) {
        CacheItem item = item(key);
        if (item.state == status) return;
        item.state = status;
        changed(key, item);
    }

    public synchronized void setHasFile(String key, boolean hasFile) {
        CacheItem item = item(key);
        if (item.pinned == hasFile) return;
        item.pinned = hasFile;
        changed(key, item);
    }

    public synchronized void setFileName(String key, String name) {
        CacheItem item = item(key);
        if (item.fileName.equals(name)) return;
        // Null is stored as "", so fileName does not become null through this setter.
        item.fileName = name == null ? "" : name;
        changed(key, item);
    }

    /** Copies the other map's entries in; on the same key the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        // Runs over a copy taken under the other map's lock, so the two locks are never held
        // together. Each put may evict the oldest entry here.
        for (Map.Entry<String, CacheItem> e : other.snapshot().entrySet()) put(e.getKey(), e.getValue());
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) copy.put(e.getKey(), e.getValue().copy());
        return copy;
    }

    private synchronized void put(String key, CacheItem item) {
        CacheItem old = items.get(key);
        // Adds the key in its place in the order and evicts past the capacity. The put below
        // replaces the blank entry and keeps that position.
        item(key);
        items.put(key, item);
        // A new or different entry is notified; putting an identical one again is silent.
        if (old == null || old.state != item.state || old.pinned != item.pinned
                || old.size != item.size || !old.fileName.equals(item.fileName)) changed(key, item);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            items.put(key, item = new CacheItem());
            // The new entry is last, so the first key is the oldest and goes.
            if (items.size() > capacity) evict(items.keySet().iterator().next());
        }
        return item;
    }

    private void evict(String key) {
        CacheItem old = items.remove(key);
        // An entry with no file name has nothing on disk; deleteListener is not told.
        if (old.fileName.isEmpty()) return;
        String path = getCacheDirectory() + "/" + old.fileName;
        boolean deleted = new File(path).delete();
        // deleted is File.delete's result: false when the file was already gone or could not be
        // removed.
        if (deleteListener != null) deleteListener.onFileDeleted(key, path, deleted);
    }

    private void changed(String key, CacheItem item) {
        // The listener gets only the key and state, also when just the size or the name changed.
        if (statusListener != null) statusListener.onStatusChanged(key, item.state);
    }

    /** Reads a cache file of the app's files folder into a new map. */
    static AudioCacheMap load(Context context, String name) throws IOException {
        // The default capacity, and no delete listener. Entries go straight into items, so a file
        // with more entries than the capacity loads them all, and statusListener is not called.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            // A count of 0 or less reads no entries. A short file ends in EOFException, which is
            // an IOException.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // valueOf throws on an unknown state name. It becomes an IOException below, so the
                // whole file fails to load.
                item.state = CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.size = in.readInt();
                item.fileName = in.readUTF();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /** Writes this map to a cache file of the app's files folder. */
    synchronized void save(Context context, String name) throws IOException {
        // MODE_PRIVATE replaces any existing file. The field order below has to match load
        // exactly.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(name, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                // The state is stored by constant name, so renaming a CacheState constant leaves
                // older files unloadable.
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.size);
                out.writeUTF(item.fileName);
            }
        }
    }
}
