package com.mellazo.ahmeddeedat;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 = none), the repeat and shuffle modes that
 * decide where {@link #next(AdvanceReason)} and {@link #previous()} go, and the player state the
 * rows show.
 * <p>
 * The {@link #id} names the logical list: it is made of the owning screen's class name and the
 * builder's path ("com.mellazo.ahmeddeedat.Audio38670:Audio38670/playlist_1"), and stays the same
 * when the list is saved, loaded or expanded again. The {@link #folder} is the path's directory
 * ("Audio38670"): asset tracks are opened as {@code folder + "/" + uri}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** The one policy there is: feed entries are left for the screen's playlist manager to expand. */
    public enum ExpandPolicy { AUTOMATIC }

    /** Why the list moves on: a user's step, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";
    private static final Random RANDOM = new Random();

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Mirrors the player's state; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String folder;
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public int startIndex;
    public int maxIndex;
    public int totalCount;

    private final List<AudioItem> items;
    /**
     * -1 or a valid index: every write goes through validation or comes from a play order of this
     * list's indices, and the item list is never changed after construction.
     */
    private int currentIndex = -1;
    /** The play order while shuffled (item indices, current item first); null until shuffled. */
    private int[] order;

    /** The last pair {@link #matches(Object)} compared, and its result, until {@link #resetMatching()}. */
    private static Playlist matchedLeft;
    private static Playlist matchedRight;
    private static boolean matchedResult;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Forgets the comparison {@link #matches(Object)} remembers. Lists change, so callers reset it
     * before each fresh comparison.
     */
    public static synchronized void resetMatching() {
        matchedLeft = null;
        matchedRight = null;
    }

    /** True when the types array holds a feed entry, which only a playlist manager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Bounded by the shorter array, so entries without a partner are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    /** The same logical list (the same id), whatever its content and order; false for null. */
    public boolean isSameAs(Playlist other) {
        // Only ids are compared, so two copies of a list match even when their items differ; a
        // null id matches only the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Stricter than {@link #isSameAs}: the same list with the same items in the same places and the
     * same current index, so an index into one is valid in the other. The result for a pair is
     * remembered until {@link #resetMatching()}.
     */
    public boolean matches(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        synchronized (Playlist.class) {
            // Compared by identity: the remembered result is reused for the same two objects even
            // after either changed, which is why callers reset first.
            if (matchedLeft != this || matchedRight != other) {
                matchedLeft = this;
                matchedRight = other;
                // Same id, same current index and the same items at the same indices, not in play
                // order.
                matchedResult = other == this || (isSameAs(other) && currentIndex == other.currentIndex
                        && hasSameItems(other, false));
            }
            return matchedResult;
        }
    }

    /** True when both lists play the same tracks in the same order (shuffled or not). */
    public boolean hasSameOrder(Playlist other) {
        return other != null && hasSameItems(other, true);
    }

    private boolean hasSameItems(Playlist other, boolean inPlayOrder) {
        if (other.items.size() != items.size()) {
            return false;
        }
        // With null arrays, items are compared index by index; in play order the two shuffled
        // orders are followed instead.
        int[] mine = inPlayOrder ? sequence() : null;
        int[] theirs = inPlayOrder ? other.sequence() : null;
        for (int k = 0; k < items.size(); k++) {
            if (!AudioItem.areSame(items.get(mine == null ? k : mine[k]), other.items.get(theirs == null ? k : theirs[k]))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current item (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The URI of the item at the index (the cache's key), or null outside the list. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        // A null uri matches nothing, not even an item whose uri is null.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return items.size();
    }

    /** Makes a new random play order that starts with the current item, which stays current. */
    public void shuffle() {
        // With no current item every index is shuffled, so the order still holds each item exactly
        // once.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        int[] newOrder = new int[items.size()];
        int k = 0;
        // The current item comes first, so next() moves to another track and previous() from here
        // stays put or wraps.
        if (isValidIndex(currentIndex)) {
            newOrder[k++] = currentIndex;
        }
        for (int i : rest) {
            newOrder[k++] = i;
        }
        order = newOrder;
    }

    /**
     * One step back in play order. From the first track it wraps to the last with ALL_TRACKS and
     * stays put otherwise; with no current item it selects the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current item, positionOf gives -1 and the last branch selects the first item of
        // the play order.
        int[] sequence = playSequence();
        int position = positionOf(sequence, currentIndex);
        if (position > 0) {
            currentIndex = sequence[position - 1];
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[sequence.length - 1];
        } else {
            currentIndex = sequence[0];
        }
    }

    /**
     * One step on in play order. When a track ended, ONE_TRACK keeps it current (it plays again);
     * a MANUAL step moves on in every mode. Past the last track ALL_TRACKS wraps to the first; with
     * the other modes a MANUAL step stays on the last track, and a track that ended leaves no
     * current item (-1: the list has played to its end).
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Only a track that ended repeats. With no current item, ONE_TRACK falls through and
        // starts the list.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int[] sequence = playSequence();
        int position = positionOf(sequence, currentIndex);
        // With no current item, position is -1, so this picks sequence[0]. Example: order [2,0,1]
        // with current 0 at position 1 moves on to item 1.
        if (position + 1 < sequence.length) {
            currentIndex = sequence[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[0];
        } else if (reason != AdvanceReason.MANUAL) {
            // Played to the end, so no current item. A MANUAL step past the end leaves the index
            // on the last track.
            currentIndex = -1;
        }
    }

    /** The play order for a step: shuffled (made now if it is missing) or sequential. */
    private int[] playSequence() {
        // A missing order, or one made for a different item count (a loaded file may keep none),
        // is rebuilt here with the current item first.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
            shuffle();
        }
        return sequence();
    }

    private int[] sequence() {
        // A missing or stale order falls back to item order without making one, so comparisons
        // never reshuffle.
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] sequence, int index) {
        for (int k = 0; k < sequence.length; k++) {
            if (sequence[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /** A track_types entry: asset, file, stream or feed, in any case. */
    private static AudioItem.Type parseType(String type) {
        // valueOf throws IllegalArgumentException for an unknown name, and a blank or null entry
        // throws too; load() catches the former.
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.ROOT));
    }

    /** The directory of the path in an id ("owner:Audio38670/playlist_1" gives "Audio38670"). */
    private static String folderOf(String id) {
        if (id == null) {
            return "";
        }
        // Only the part after the last ':' is searched, so a dotted class name never becomes a
        // folder. With no ':' the whole id is the path; with no '/' the folder is "".
        String path = id.substring(id.lastIndexOf(':') + 1);
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /**
     * Builds a playlist: with {@code (Context)} straight from a screen's resource arrays
     * ({@link #withResources}), or, in a playlist manager, with {@code (id, title)} from arrays
     * whose feed entries it expands ({@link #addTracks}), which can be cancelled from another
     * thread. {@link #build()} gives null after a cancel or a feed that could not be read.
     */
    public static class PlaylistBuilder {
        public String path;
        public String ownerClassName;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public int startIndex;
        public int maxIndex;
        public int totalCount;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * PENDING until addTracks or build runs, RUNNING while addTracks runs, DONE after either.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;
        private volatile int stage = PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * Volatile so cancel() on another thread sees the connection of a fetch in progress.
         */
        private volatile HttpURLConnection connection;

        /** A screen's builder; the id is made from {@link #ownerClassName} and {@link #path}. */
        public PlaylistBuilder(Context context) {
            // The context is not used; the id is made from ownerClassName and path at build().
            this(null, null);
        }

        /** A manager's builder for the list with this id. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one item per entry of the arrays, as they are (feed entries are not fetched). */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // titles, descriptions and types need at least as many entries as files, or an
            // ArrayIndexOutOfBoundsException ends the loop.
            for (int i = 0; i < files.length; i++) {
                addItem(files[i], titles[i], descriptions[i], parseType(types[i]));
            }
            return this;
        }

        /**
         * Adds the entries, fetching each feed entry over HTTP and adding its episodes (the items
         * with an enclosure) as remote files; the channel's title, description, author, category
         * and image fill the fields still empty. Other entries are added as they are. A feed that
         * cannot be fetched or read fails the whole build; a cancel stops at once.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            stage = RUNNING;
            try {
                // Stops before the next entry once cancelled or a feed failed; the items added so
                // far stay in the builder, but build() gives null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = parseType(types[i]);
                    if (type != AudioItem.Type.FEED) {
                        addItem(files[i], titles[i], descriptions[i], type);
                        continue;
                    }
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        Log.w(TAG, "feed not expanded: " + files[i], e);
                        failed = true;
                    }
                }
            } finally {
                // DONE even when parseType throws for an unknown type, so isRunning() does not
                // stay true.
                stage = DONE;
            }
            return this;
        }

        private void addItem(String uri, String itemTitle, String itemDescription, AudioItem.Type type) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = itemTitle;
            item.description = itemDescription;
            item.type = type;
            items.add(item);
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the cancel check. A cancel that comes earlier is seen by the check
            // below; one that comes later disconnects this connection. Either way the fetch stops.
            connection = c;
            try {
                if (cancelled) {
                    return;
                }
                // 15 s to connect and 30 s between reads; a timeout throws an IOException, which
                // fails the whole build.
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                int code = c.getResponseCode();
                // Any status but 200 fails the whole build.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = c.getInputStream();
                try {
                    readFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel no longer reaches a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        private void readFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespaces are off, so prefixed tags keep their full name and the branches below
            // match "itunes:author" and the like as plain strings.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            AudioItem episode = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // A cancel leaves before the episodes are added.
                if (cancelled) {
                    return;
                }
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // An item without an enclosure URL has nothing to play and is dropped.
                    if (episode != null && episode.uri != null) {
                        episodes.add(episode);
                    }
                    episode = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(name)) {
                    // Episodes are remote files, filled from their own title, description and
                    // enclosure until the closing tag.
                    episode = new AudioItem();
                    episode.type = AudioItem.Type.FILE;
                } else if (episode != null) {
                    if ("title".equals(name)) {
                        // nextText leaves the parser on the element's end tag, so the loop's next
                        // event follows the element.
                        episode.title = parser.nextText();
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText();
                    } else if ("enclosure".equals(name)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                } else if ("title".equals(name) && parser.getDepth() == 3) {
                    // Only an empty title is filled, from the first channel title. A title given
                    // to the builder is kept, and then nextText is not called and the text event
                    // is skipped.
                    title = title != null ? title : parser.nextText();
                } else if ("description".equals(name) && parser.getDepth() == 3) {
                    description = description != null ? description : parser.nextText();
                } else if ("itunes:author".equals(name)) {
                    // Taken at any depth outside an item; inside one, the episode branch sees it
                    // first and ignores it.
                    author = author != null ? author : parser.nextText();
                } else if ("itunes:category".equals(name) && category == null) {
                    // Only the first category's text is kept; later or nested categories are
                    // skipped.
                    category = parser.getAttributeValue(null, "text");
                } else if ("itunes:image".equals(name) && artwork == null) {
                    artwork = parser.getAttributeValue(null, "href");
                }
            }
            // Episodes join the list only after the whole feed was read, so a cancel or a parse
            // error adds none of this feed's episodes.
            items.addAll(episodes);
        }

        public Playlist build() {
            stage = DONE;
            if (cancelled || failed) {
                return null;
            }
            // Copied, so items added to the builder later do not change the built list.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            // A manager's id wins. Otherwise ownerClassName and path are joined with ':', and when
            // one is missing the other (possibly null) stands alone.
            if (id != null) {
                playlist.id = id;
            } else if (ownerClassName == null || path == null) {
                playlist.id = ownerClassName != null ? ownerClassName : path;
            } else {
                playlist.id = ownerClassName + ":" + path;
            }
            playlist.folder = folderOf(playlist.id);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.startIndex = startIndex;
            playlist.maxIndex = maxIndex;
            playlist.totalCount = totalCount;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Not started yet. */
        public boolean isPending() {
            return stage == PENDING;
        }

        /** Adding tracks (fetching feeds) now. */
        public boolean isRunning() {
            return stage == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops an expansion, from any thread: a fetch in progress is cut off. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder and loads it back. The file holds the save
     * time (ms since the epoch), the list's fields and its items:
     * <pre>
     * {"timestamp":1700000000000, "id":"...", "folder":"Audio38670", "title":..., "description":...,
     *  "author":..., "category":..., "artwork":..., "startIndex":0, "maxIndex":0, "totalCount":0,
     *  "currentIndex":-1, "repeatMode":"OFF", "shuffleMode":"SEQUENTIAL", "order":[2,0,1] (when shuffled),
     *  "items":[{"uri":"track1.ogg", "type":"asset", "title":..., "description":..., "artist":...,
     *            "album":..., "year":...}, ...]}
     * </pre>
     * Absent strings are left out. A file that is not such JSON loads with {@link #hasError()}.
     */
    public static class PlaylistFile {
        public enum CancelState { NOT_CANCELLED, CANCELLED }

        /** Set to CANCELLED from any thread to stop a load or save in progress. */
        public volatile CancelState state = CancelState.NOT_CANCELLED;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;
        /**
         * Volatile so another thread can poll isReading() and isWriting() during a load or save.
         */
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean error;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the named file; {@link java.io.FileNotFoundException} when none was saved. */
        public void load(Context context, String name) throws IOException {
            reading = true;
            try {
                InputStream in = context.openFileInput(name);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Stops as soon as a cancel is seen; read gives -1 at the end of the file.
                    for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load keeps the previous playlist and sets no error.
                if (isCancelled()) {
                    return;
                }
                try {
                    // Bad JSON, a missing required key and an unknown enum name all end here,
                    // leaving no playlist and hasError() true.
                    fromJson(new JSONObject(bytes.toString("UTF-8")));
                } catch (JSONException | IllegalArgumentException e) {
                    Log.w(TAG, "not a playlist file: " + name, e);
                    playlist = null;
                    error = true;
                }
            } finally {
                reading = false;
            }
        }

        /** The playlist loaded (or given); null when the load failed. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist to the named file, with the time now as its timestamp. */
        public void save(Context context, String name) throws IOException {
            writing = true;
            try {
                long now = System.currentTimeMillis();
                byte[] text;
                try {
                    // The JSON is built before the file is opened, so a JSON error or a cancel
                    // leaves the saved file as it was.
                    text = toJson(now).toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                if (isCancelled()) {
                    // A cancelled save throws, writes nothing and keeps the old timestamp.
                    throw new InterruptedIOException("save cancelled: " + name);
                }
                // MODE_PRIVATE without append replaces any earlier file of this name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                // Set only after the write succeeded.
                timestamp = now;
            } finally {
                writing = false;
            }
        }

        public boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        public boolean hasError() {
            return error;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        /**
         * The playlist must not be null: one given to the constructor or loaded before.
         */
        private JSONObject toJson(long now) throws JSONException {
            Playlist p = playlist;
            JSONObject json = new JSONObject();
            json.put("timestamp", now);
            json.put("id", p.id);
            json.put("folder", p.folder);
            // org.json drops a key put with a null value, which is how absent strings are left
            // out.
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("category", p.category);
            json.put("artwork", p.artwork);
            json.put("startIndex", p.startIndex);
            json.put("maxIndex", p.maxIndex);
            json.put("totalCount", p.totalCount);
            json.put("currentIndex", p.currentIndex);
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            if (p.order != null) {
                JSONArray order = new JSONArray();
                for (int i : p.order) {
                    order.put(i);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                // Written in lower case; parseType reads any case back.
                o.put("type", item.type == null ? null : item.type.name().toLowerCase(Locale.ROOT));
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private void fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = text(o, "uri");
                String type = text(o, "type");
                item.type = type == null ? null : parseType(type);
                item.title = text(o, "title");
                item.description = text(o, "description");
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = text(json, "id");
            p.folder = text(json, "folder");
            p.title = text(json, "title");
            p.description = text(json, "description");
            p.author = text(json, "author");
            p.category = text(json, "category");
            p.artwork = text(json, "artwork");
            p.startIndex = json.optInt("startIndex");
            p.maxIndex = json.optInt("maxIndex");
            p.totalCount = json.optInt("totalCount");
            // Checked against the loaded items, so an index beyond them becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            // Required keys: a missing or unknown mode throws, and load() reports the file as not
            // a playlist.
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray order = json.optJSONArray("order");
            // An order whose length differs from the items is dropped; a shuffled list then makes
            // a new one on its next step.
            if (order != null && order.length() == items.size()) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            // Read before the playlist is assigned, so a file without a timestamp loads no
            // playlist.
            timestamp = json.getLong("timestamp");
            playlist = p;
        }

        private static String text(JSONObject json, String name) throws JSONException {
            // isNull is true both for a missing key and for JSON null; both read as null.
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
