/*
 * Checks Playlist and its builder and file classes directly, with no service involved. The tests
 * cover how next and previous move the current index in each repeat mode, how shuffle orders
 * playback, what each identity check compares, how saved files fail to load, and when expanding
 * feed tracks or cancelling an expansion yields no playlist. list() builds a playlist in which
 * each uri doubles as its title and description and every type is "file". at() sets a mode and an
 * index, runs one move and reads the index back. Network cases use only loopback sockets: a
 * ContentServer on a free port and a ServerSocket that never answers.
 */
package com.mellazo.ahmeddeedat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import contentserver.ContentServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist jobs rest on: index moves, shuffle, identity, files and expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The builder gets the id and a null second argument.
     */
    private static Playlist list(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        return new Playlist.PlaylistBuilder(id, null).addTracks(uris, uris, uris, types).build();
    }

    /**
     * The result -1 means no item is current.
     */
    private static int at(Playlist p, int index, Playlist.RepeatMode mode, Runnable move) {
        p.repeatMode = mode;
        p.setCurrentIndex(index);
        move.run();
        return p.getCurrentIndex();
    }

    @Test
    public void indexMovesAtBothEndsInEachRepeatMode() {
        Playlist p = list("x", "a", "b", "c");
        Runnable manual = () -> p.next(Playlist.AdvanceReason.MANUAL);
        Runnable ended = () -> p.next(Playlist.AdvanceReason.TRACK_ENDED);
        Runnable back = p::previous;
        Playlist.RepeatMode off = Playlist.RepeatMode.OFF, one = Playlist.RepeatMode.ONE_TRACK,
                all = Playlist.RepeatMode.ALL_TRACKS;
        // at the end
        assertEquals(2, at(p, 2, off, manual));
        // With OFF, a track that ended at the end of the list leaves no current item, while a
        // MANUAL next stays on the last item.
        assertEquals(-1, at(p, 2, off, ended));
        assertEquals(2, at(p, 2, one, manual));
        assertEquals(2, at(p, 2, one, ended));
        // ALL_TRACKS wraps both kinds of advance back to index 0.
        assertEquals(0, at(p, 2, all, manual));
        assertEquals(0, at(p, 2, all, ended));
        // in the middle ONE_TRACK repeats only a track that ended
        assertEquals(2, at(p, 1, one, manual));
        assertEquals(1, at(p, 1, one, ended));
        // at the start, and with no current item
        assertEquals(0, at(p, 0, off, back));
        assertEquals(0, at(p, 0, one, back));
        // previous wraps to the last index only with ALL_TRACKS.
        assertEquals(2, at(p, 0, all, back));
        // From index -1, next and previous alike land on index 0.
        assertEquals(0, at(p, -1, off, manual));
        assertEquals(0, at(p, -1, all, back));
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndPlaysEachTrackOnce() {
        // Six tracks with index 4 current, so shuffle has five others to reorder.
        Playlist p = list("x", "a", "b", "c", "d", "e", "f");
        p.setCurrentIndex(4);
        AudioItem current = p.getCurrentItem();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // An identity check: the current item is the same object after shuffling.
        assertTrue(p.getCurrentItem() == current);
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        // Five TRACK_ENDED advances after the first item reach every index exactly once; one more
        // runs past the end.
        for (int i = 1; i < p.size(); i++) {
            p.next(Playlist.AdvanceReason.TRACK_ENDED);
            played.add(p.getCurrentIndex());
        }
        assertEquals(p.size(), played.size());
        p.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, p.getCurrentIndex());

        Playlist copy = list("x", "a", "b", "c", "d", "e", "f");
        // hasSameOrder compares playing order: the shuffled list differs from an unshuffled copy
        // with the same items until SEQUENTIAL is set again, and a shorter list never matches.
        assertFalse(p.hasSameOrder(copy));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(p.hasSameOrder(copy));
        assertFalse(p.hasSameOrder(list("x", "a", "b", "c", "d", "e")));
    }

    @Test
    public void isSameAsAndMatches() {
        Playlist p = list("owner:Dir/list", "a", "b");
        Playlist reloaded = list("owner:Dir/list", "a", "b");
        Playlist other = list("owner:Dir/other", "a", "b");
        assertFalse(p.isSameAs(null));
        assertFalse(p.isSameAs(other));
        // isSameAs goes by id alone, so a list with the same id and different items is still the
        // same.
        assertTrue(p.isSameAs(list("owner:Dir/list", "c")));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(p.getItem(0), null));
        assertFalse(p.getItem(0).isSameAs(AudioItem.empty()));
        // Two empty items are never the same as each other.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));

        Playlist.resetMatching();
        assertTrue(p.matches(reloaded));
        assertFalse(p.matches(other));
        // matches needs the same id and the same items in the same order; after this, moving the
        // current index to 1 also breaks the match.
        assertFalse(p.matches(list("owner:Dir/list", "b", "a")));
        reloaded.setCurrentIndex(1);
        Playlist.resetMatching();
        assertFalse(p.matches(reloaded));
        // indexOf does not find an equal item from another list, while indexOfUri finds it by its
        // uri.
        assertEquals(-1, reloaded.indexOf(p.getItem(1)));
        assertEquals(1, reloaded.indexOfUri(p.getItem(1).uri));
    }

    @Test
    public void missingStaleOrUnreadableFiles() throws Exception {
        try {
            // A file that was never saved throws FileNotFoundException instead of setting an
            // error.
            new Playlist.PlaylistFile().load(context, "none.json");
            fail("loaded a file that was never saved");
        } catch (FileNotFoundException expected) {
        }
        new Playlist.PlaylistFile(list("x", "a")).save(context, "old.json");
        File saved = new File(context.getFilesDir(), "old.json");
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The load itself does not judge age: the old timestamp is read back as 1000, with no
        // error.
        Files.write(saved.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistFile old = new Playlist.PlaylistFile();
        old.load(context, "old.json");
        assertEquals(1000, old.timestamp);
        assertFalse(old.hasError());

        // Truncated JSON does not throw; load sets hasError, and toPlaylist then returns null.
        Files.write(saved.toPath(), "{\"items\":".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
        broken.load(context, "old.json");
        assertTrue(broken.hasError());
        assertNull(broken.toPlaylist(context));

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile(list("x", "a"));
        // A CANCELLED state makes save throw an IOException.
        cancelled.state = Playlist.PlaylistFile.CancelState.CANCELLED;
        try {
            cancelled.save(context, "old.json");
            fail("a cancelled save wrote its file");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void aFeedThatCannotBeFetchedFailsTheExpansion() throws Exception {
        // Port 0 takes any free port, which is then read back for the urls.
        ContentServer server = ContentServer.start(0);
        int port = server.getPort();
        // One url names a missing file and the other an audio file that is not a feed; each must
        // make build return null.
        String[] urls = { "http://127.0.0.1:" + port + "/files/missing.xml", "http://127.0.0.1:" + port + "/files/sample.ogg" };
        try {
            for (String url : urls) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("x", null);
                builder.addTracks(new String[] { "a.ogg", url }, new String[] { "A", "F" }, new String[] { "", "" },
                        new String[] { "asset", "feed" });
                // A failed fetch is not a cancellation; the url is the assertion message, so a
                // failure names its case.
                assertFalse(builder.isCancelled());
                assertNull(url, builder.build());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancellingStopsAnExpansion() throws Exception {
        Playlist.PlaylistBuilder early = new Playlist.PlaylistBuilder("x", null);
        // Cancelling before any tracks are added leaves the builder cancelled, and build returns
        // null.
        early.cancel();
        early.addTracks(new String[] { "a.ogg" }, new String[] { "A" }, new String[] { "" }, new String[] { "asset" });
        assertTrue(early.isCancelled());
        assertNull(early.build());

        // The socket accepts the connection but never answers, so the expansion stays blocked on
        // its read until it is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("x", null);
            String feed = "http://127.0.0.1:" + silent.getLocalPort() + "/feed.xml";
            Thread expansion = new Thread(() -> builder.addTracks(new String[] { feed }, new String[] { "F" },
                    new String[] { "" }, new String[] { "feed" }));
            expansion.start();
            // The request has come in whole: the builder waits for the answer.
            BufferedReader request = new BufferedReader(new InputStreamReader(silent.accept().getInputStream()));
            // Reads request lines up to the blank line that ends the headers.
            while (!request.readLine().isEmpty()) {
            }
            assertTrue(builder.isRunning());
            builder.cancel();
            // Waits at most five seconds; the thread must have ended because of the cancel.
            expansion.join(5000);
            assertFalse(expansion.isAlive());
            assertTrue(builder.isCancelled());
            assertNull(builder.build());
        }
    }
}
