/*
 * Stand-in for the remote host of the sample catalogue, which cannot be reached from here: a small
 * HTTP server on the loopback interface (JDK com.sun.net.httpserver) that serves what the catalogue's
 * remote entries point at:
 *   /files/<name>  the short audio files of stubs/contentserver/files (read from the working directory)
 *   /stream        an endless live stream (8 kHz 8-bit mono WAV silence, chunked), counting its listeners
 *   /7.html        the stream's Shoutcast-v1-style status page, computed from the stream's own state:
 *                  CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *   /feed.xml      an RSS 2.0 podcast feed whose episodes are files of /files on the host and port asked
 * Start it with: java -cp target/classes contentserver.ContentServer [port]   (default 8765)
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentServer {
    public static final int DEFAULT_PORT = 8765;

    private static final File FILES = new File("stubs/contentserver/files");
    /**
     * Only reported as MAXLISTENERS; serveStream never turns a listener away past it, unlike a
     * Shoutcast server, which refuses connections at its limit.
     */
    private static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    private static final long TITLE_MILLIS = 20000;
    private static final String[] SONG_TITLES = { "Morning Programme", "News, Weather and Travel", "Evening Music" };
    private static final String[][] EPISODES = {
            { "episode1.ogg", "Episode One", "The first short silent episode." },
            { "episode2.wav", "Episode Two", "The second short silent episode." } };

    private final HttpServer server;
    private final ExecutorService executor;
    private final long startMillis = System.currentTimeMillis();
    private volatile boolean onAir = true;
    /** Open /stream connections per client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    private ContentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.createContext("/feed.xml", this::serveFeed);
    }

    /** Starts a server on 127.0.0.1 at the port (0 = a free one). */
    public static ContentServer start(int port) throws IOException {
        ContentServer contentServer = new ContentServer(port);
        contentServer.server.start();
        return contentServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops serving; open streams end. */
    public void stop() {
        onAir = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ContentServer contentServer = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Content server on http://127.0.0.1:" + contentServer.getPort()
                + "/ (files " + Arrays.toString(FILES.list()) + ", /stream, /7.html, /feed.xml)");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(FILES, name);
        if (!file.isFile()) {
            reply(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listeners.merge(client, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            // Always silence (0x80 is the 8-bit PCM midpoint), 2000 bytes every 250 ms, so 8000
            // bytes a second; real audio never flows.
            byte[] quarterSecond = new byte[SAMPLE_RATE / 4];
            Arrays.fill(quarterSecond, (byte) 0x80);
            while (onAir) {
                out.write(quarterSecond);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stopped
        } finally {
            synchronized (listeners) {
                currentListeners--;
                listeners.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            // The title rotates on a fixed clock rather than coming from a source: 45 s after
            // start, 45000 / 20000 = 2 gives "Evening Music", and it wraps every 60 s.
            String title = SONG_TITLES[(int) ((System.currentTimeMillis() - startMillis) / TITLE_MILLIS % SONG_TITLES.length)];
            line = currentListeners + "," + (onAir ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listeners.size() + "," + BITRATE_KBPS + "," + title;
        }
        reply(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Sample Feed</title>\n<link>" + base + "</link>\n"
                + "<description>Short silent episodes served by the local content server.</description>\n"
                + "<itunes:author>Local Content Server</itunes:author>\n"
                + "<itunes:category text=\"Education\"/>\n"
                + "<itunes:image href=\"" + base + "files/cover.png\"/>\n");
        for (String[] episode : EPISODES) {
            xml.append("<item>\n<title>").append(episode[1]).append("</title>\n<description>").append(episode[2])
                    .append("</description>\n<enclosure url=\"").append(base).append("files/").append(episode[0])
                    .append("\" type=\"").append(contentType(episode[0])).append("\" length=\"")
                    .append(new File(FILES, episode[0]).length()).append("\"/>\n<guid>").append(base)
                    .append("files/").append(episode[0]).append("</guid>\n</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        reply(exchange, 200, "application/rss+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    /** A WAV header for endless 8-bit mono PCM: the sizes are the largest a header can hold. */
    private static byte[] wavHeader() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }
}
