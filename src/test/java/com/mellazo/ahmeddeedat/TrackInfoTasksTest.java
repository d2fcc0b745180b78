/*
 * Robolectric tests for the background tasks that produce TrackInfo: MetadataTask for live
 * streams, AssetInfoTask for bundled assets and InfoFetchTask for remote files. Results arrive
 * through either a TrackInfoListener or a TrackInfoDownloader.DownloadListener, and both append to
 * one list that awaitResults polls while idling the main looper. Stream tests use a ContentServer
 * or a bare HttpServer that answers only /7.html beside the stream URL. Tag tests seed
 * Robolectric's ShadowMediaMetadataRetriever with values keyed by data source. stopServers shuts
 * down whichever servers the test started.
 */
package com.mellazo.ahmeddeedat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private ContentServer contentServer;
    private HttpServer server;
    /**
     * Holds TrackInfo objects, "url code" strings from onFailed, and nulls, in arrival order.
     */
    private final List<Object> results = new ArrayList<>();

    /** A stream whose server answers /7.html with the page (with 404 when null). */
    private String streamWithStatusPage(String page) throws Exception {
        // Port 0 picks a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a null page no context is created, so the JDK server answers /7.html with 404.
        if (page != null) {
            server.createContext("/7.html", exchange -> {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        // Nothing serves /stream here; the stream tests pass only if the task reads its status
        // from /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServers() {
        if (server != null) {
            server.stop(0);
        }
        if (contentServer != null) {
            contentServer.stop();
        }
    }

    /**
     * Both listeners write into results, so a test can count what arrived whichever listener the
     * task was given.
     */
    private final TrackInfoListener infoListener = info -> results.add(info);
    private final TrackInfoDownloader.DownloadListener downloadListener = new TrackInfoDownloader.DownloadListener() {
        @Override
        public void onDownloaded(TrackInfo info) {
            results.add(info);
        }

        @Override
        public void onFailed(String url, int code) {
            results.add(url + " " + code);
        }
    };

    private void awaitResults(int count) throws InterruptedException {
        // Up to 1000 waits of 10 ms; the assertion message prints the list, so a wrong count shows
        // what did arrive.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(results.toString(), count, results.size());
    }

    @Test
    public void liveStreamStatusIsReadFromItsStatusPage() throws Exception {
        contentServer = ContentServer.start(0);
        // ContentServer reports STREAMSTATUS 1 while on air and a title that changes over time, so
        // only a nonempty title is checked.
        new MetadataTask(infoListener).execute(new String[]{"http://127.0.0.1:" + contentServer.getPort() + "/stream"});
        awaitResults(1);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(1, info.status);
        assertTrue(info.getStreamTitle(), info.getStreamTitle().length() > 0);
    }

    @Test
    public void offlineStreamIsAStatusNotAFailure() throws Exception {
        // Fields: 0 current, status 0, 0 peak, 32 max, 0 unique, bitrate 0, then the title; the
        // title keeps its commas, so it is everything after the sixth comma, and &amp; must come
        // back as &.
        String stream = streamWithStatusPage("<html><body>0,0,0,32,0,0,Song, with &amp; commas</body></html>");
        new MetadataTask(downloadListener).execute(stream);
        awaitResults(1);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(0, info.status);
        assertEquals(32, info.maxListeners);
        assertEquals("Song, with & commas", info.getStreamTitle());
    }

    @Test
    public void badStreamIsReportedByUrlAndCodeThenNull() throws Exception {
        // A page without the comma fields is expected as code -3 and then a null result.
        String stream = streamWithStatusPage("<html><body>Not a status page</body></html>");
        new MetadataTask(downloadListener).execute(stream);
        awaitResults(2);
        assertEquals(stream + " -3", results.get(0));
        assertNull(results.get(1));

        // Stopped here because streamWithStatusPage replaces the field, and stopServers only stops
        // the last server.
        server.stop(0);
        // The 404 from the missing page is expected as code -1, again followed by null.
        String missing = streamWithStatusPage(null);
        results.clear();
        new MetadataTask(downloadListener).execute(missing);
        awaitResults(2);
        assertEquals(missing + " -1", results.get(0));
        assertNull(results.get(1));

        results.clear();
        // With the plain listener only the null arrives, since it has no failure callback.
        new MetadataTask(infoListener).execute(missing);
        awaitResults(1);
        assertNull(results.get(0));
    }

    @Test
    public void assetTagsAreReadFromItsDescriptor() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio38670/track1.ogg");
        // This source must equal the one AssetInfoTask passes to the retriever (same descriptor,
        // offset and length), or the seeded tags would not match.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        new AssetInfoTask(infoListener).execute(new AssetFileDescriptor[]{fd});
        awaitResults(1);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Title", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        // An unseeded year reads as "" rather than null; getStreamTitle joins artist and title
        // with " – ".
        assertEquals("", info.year);
        assertEquals("Artist – Title", info.getStreamTitle());
    }

    @Test
    public void remoteFileTagsAreReadFromItsUrlAndUnreadableOnesGiveNull() throws Exception {
        // Port 1 is never contacted: the shadow retriever answers from metadata seeded for this
        // exact URL.
        String url = "http://127.0.0.1:1/files/track.ogg";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        new InfoFetchTask(infoListener).execute(url);
        awaitResults(1);
        TrackInfo info = (TrackInfo) results.get(0);
        // With no artist seeded, the stream title is the title alone.
        assertEquals("Title", info.getStreamTitle());
        assertEquals("2001", info.year);
        assertEquals("", info.artist);

        String missing = "http://127.0.0.1:1/files/missing.ogg";
        // The shadow's setDataSource throws for this source, and the task is expected to report
        // null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        results.clear();
        new InfoFetchTask(infoListener).execute(missing);
        awaitResults(1);
        assertNull(results.get(0));
    }
}
