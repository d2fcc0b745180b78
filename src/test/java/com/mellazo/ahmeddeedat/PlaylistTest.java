/*
 * Checks the playlist model against the app's packaged arrays and assets under Robolectric. It
 * builds a playlist for each screen, moves its current index with next and previous under a repeat
 * mode, saves it to a JSON file and loads it back, and expands a feed entry against a locally
 * started content server. screenPlaylist assembles a playlist from a screen's four arrays and is
 * package-visible, so other tests in the package can build the same playlist. Each test builds its
 * own playlist, and the JSON test writes one file and reads it back by the same name.
 */
package com.mellazo.ahmeddeedat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import contentserver.ContentServer;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs the playlist model does for the screens and their managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application, so resource names and asset paths resolve against the app's own
     * packaged resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The id comes out as owner class and path joined by a colon, e.g.
     * com.mellazo.ahmeddeedat.Audio38670:Audio38670/playlist_1, and the folder as the path's part
     * before the slash, as the first test asserts.
     */
    static Playlist screenPlaylist(Context context, String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = screen + "/playlist_1";
        builder = builder.withResources(context, res(context, screen, "files"), res(context, screen, "titles"),
                res(context, screen, "descriptions"), res(context, screen, "types"));
        builder.ownerClassName = "com.mellazo.ahmeddeedat." + screen;
        return builder.build();
    }

    /**
     * Looks up the array named by screen, "_track_" and kind, e.g. Audio38670_track_titles;
     * getIdentifier returns 0 when no such array exists.
     */
    private static int res(Context context, String screen, String kind) {
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void buildsEachScreenFromItsArraysWithOpenableAssets() throws Exception {
        for (String screen : new String[] { "Audio38670", "Audio38728", "Audio38729", "Audio38730" }) {
            Playlist playlist = screenPlaylist(context, screen);
            assertEquals("com.mellazo.ahmeddeedat." + screen + ":" + screen + "/playlist_1", playlist.id);
            assertEquals(screen, playlist.folder);
            assertEquals(-1, playlist.getCurrentIndex());
            assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
            // Collects each item's type so that every AudioItem.Type must occur in every screen's
            // arrays.
            EnumSet<AudioItem.Type> types = EnumSet.noneOf(AudioItem.Type.class);
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                assertNotNull(item.title);
                types.add(item.type);
                if (item.isAsset()) {
                    try (AssetFileDescriptor fd = context.getAssets().openFd(playlist.folder + "/" + item.uri)) {
                        assertTrue(fd.getLength() > 0);
                    }
                } else {
                    assertTrue(item.uri, item.uri.startsWith("http://127.0.0.1:8765/"));
                }
            }
            assertEquals(EnumSet.allOf(AudioItem.Type.class), types);
            assertTrue(Playlist.isExpandable(context, res(context, screen, "types"), res(context, screen, "files")));
        }
        // A pair of arrays that is not a screen's types and files is not expandable.
        assertFalse(Playlist.isExpandable(context, R.array.activity_000_classes, R.array.activity_000_classes));
    }

    @Test
    public void movesThroughAScreenPlaylist() {
        Playlist playlist = screenPlaylist(context, "Audio38670");
        // From -1, the first MANUAL advance selects 0; one more MANUAL and one TRACK_ENDED advance
        // reach 2; previous then returns to 1.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(playlist.getItem(2), playlist.getCurrentItem());
        playlist.previous();
        assertTrue(playlist.isCurrentIndex(1));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an advance because the track ended keeps index 1.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void savesToJsonAndLoadsBackEqual() throws Exception {
        Playlist playlist = screenPlaylist(context, "Audio38729");
        // Index, both modes, a shuffled order and one item's artist are set, so the round trip
        // must carry order, modes and item fields.
        playlist.setCurrentIndex(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.getItem(0).artist = "Someone";
        // Taken before the save so the stored timestamp can be bounded by it and by the time after
        // loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(context, "Audio38729_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "Audio38729_playlist.json");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist loaded = file.toPlaylist(context);
        Playlist.resetMatching();
        assertTrue(loaded.matches(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(playlist.id, loaded.id);
        assertEquals("Audio38729", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
        assertEquals("Someone", loaded.getItem(0).artist);
        // Album was never set on the item, so it must load back as null.
        assertNull(loaded.getItem(0).album);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = loaded.getItem(i);
            assertEquals(playlist.getItem(i).type, item.type);
            assertEquals(playlist.getItem(i).title, item.title);
            assertEquals(playlist.getItem(i).description, item.description);
        }
    }

    @Test
    public void expandsFeedEntriesFromTheContentServer() throws Exception {
        // Port 0 lets the server pick a free port, which is read back for the base URL.
        ContentServer server = ContentServer.start(0);
        try {
            String base = "http://127.0.0.1:" + server.getPort() + "/";
            // The folder is taken from the id's part after the colon and before the slash.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner:Audio38670/playlist_1", null);
            builder.author = "Kept";
            // The type strings differ in case (asset, FEED, Stream), so they must be read without
            // regard to case; the feed entry is the second of three.
            Playlist playlist = builder.addTracks(new String[] { "track1.ogg", base + "feed.xml", base + "stream" },
                    new String[] { "A", "Feed", "Live" }, new String[] { "a", "f", "l" },
                    new String[] { "asset", "FEED", "Stream" }).build();
            // Three entries become four: the asset at 0, the feed's two episodes at 1 and 2 in its
            // place, and the stream at 3.
            assertEquals(4, playlist.size());
            assertEquals("Audio38670", playlist.folder);
            // Title, category and artwork come from the feed, while the author set on the builder
            // is kept.
            assertEquals("Sample Feed", playlist.title);
            assertEquals("Kept", playlist.author);
            assertEquals("Education", playlist.category);
            assertEquals(base + "files/cover.png", playlist.artwork);
            assertTrue(playlist.getItem(0).isAsset());
            assertTrue(playlist.getItem(3).type.isLiveStream());
            AudioItem episode = playlist.getItem(1);
            assertEquals("Episode One", episode.title);
            assertEquals(AudioItem.Type.FILE, episode.type);
            assertTrue(episode.isCacheable() && episode.hasShareableUri());
            assertEquals(base + "files/episode2.wav", playlist.getUri(2));
        } finally {
            server.stop();
        }
    }
}
