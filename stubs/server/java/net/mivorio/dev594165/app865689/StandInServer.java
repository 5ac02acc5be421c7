// Stand-in for the podcast host and the radio station the app talks to: a small HTTP server
// (JDK only) on localhost, port 8089 unless the system property "standin.port" says otherwise.
//   /audio/<file>  the audio files of its folder (stubs/server/audio, or the property "standin.audio")
//   /feed.xml      an RSS 2.0 feed made from that folder, one <item> with an <enclosure> per file
//   /stream        a live stream: the first file's audio bytes, over and over, until the client goes
//   /7.html        the station's SHOUTcast-style status line, with the real stream connection counts
package net.mivorio.dev594165.app865689;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    private static StandInServer running;

    private final int port;
    private final File folder;
    private final int maxListeners = Integer.getInteger("standin.maxListeners", 32);
    private final Map<String, Integer> listeners = new ConcurrentHashMap<>();
    private int current;
    private int peak;
    private volatile HttpServer server;

    private StandInServer(final int port, final File folder) {
        this.port = port;
        this.folder = folder;
    }

    /**
     * Starts the stand-in once per JVM and returns it. When another process already serves the
     * port as a stand-in, that one answers, and this one takes the port over once it is free.
     */
    public static synchronized StandInServer start() {
        if (running == null) {
            final StandInServer s = new StandInServer(Integer.getInteger("standin.port", 8089),
                    new File(System.getProperty("standin.audio", "stubs/server/audio")).getAbsoluteFile());
            if (!s.bind()) {
                if (!s.othersAnswer()) {
                    throw new UncheckedIOException(new BindException("Port " + s.port + " is taken"));
                }
                final Thread watcher = new Thread(() -> {
                    while (s.server == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                        s.bind();
                    }
                }, "StandInServer-watch");
                watcher.setDaemon(true);
                watcher.start();
            }
            running = s;
        }
        return running;
    }

    private synchronized boolean bind() {
        try {
            final HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 50);
            final ExecutorService executor = Executors.newCachedThreadPool(r -> {
                final Thread t = new Thread(r, "StandInServer");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(executor);
            http.createContext("/", this::handle);
            http.start();
            server = http;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean othersAnswer() {
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/7.html").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try {
                return c.getResponseCode() == 200;
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(final String[] args) throws InterruptedException {
        final StandInServer s = start();
        System.out.println("Stand-in server on http://localhost:" + s.port + "/ serving " + s.folder);
        Thread.currentThread().join();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/audio/")) {
                sendFile(exchange, path.substring("/audio/".length()));
            } else if (path.equals("/feed.xml")) {
                send(exchange, 200, "application/rss+xml; charset=UTF-8", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html; charset=UTF-8", status().getBytes(StandardCharsets.UTF_8));
            } else {
                notFound(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private List<File> audioFiles() {
        final List<File> files = new ArrayList<>();
        final File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (final File f : all) {
                if (f.isFile() && mimeType(f.getName()) != null) {
                    files.add(f);
                }
            }
        }
        return files;
    }

    private static String mimeType(final String name) {
        final String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return null;
    }

    private void sendFile(final HttpExchange exchange, final String name) throws IOException {
        for (final File f : audioFiles()) {
            if (f.getName().equals(name)) {
                send(exchange, 200, mimeType(name), Files.readAllBytes(f.toPath()));
                return;
            }
        }
        notFound(exchange);
    }

    private String feed() {
        final SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\">\n<channel>\n<title>Stand-in podcast</title>\n")
                .append("<link>http://localhost:").append(port).append("/</link>\n")
                .append("<description>The audio files of ").append(escape(folder.getName())).append("</description>\n");
        for (final File f : audioFiles()) {
            final String name = escape(f.getName());
            xml.append("<item>\n<title>").append(name).append("</title>\n")
                    .append("<description>").append(name).append(", ").append(f.length()).append(" bytes</description>\n")
                    .append("<pubDate>").append(rfc822.format(new Date(f.lastModified()))).append("</pubDate>\n")
                    .append("<enclosure url=\"http://localhost:").append(port).append("/audio/").append(name)
                    .append("\" length=\"").append(f.length()).append("\" type=\"").append(mimeType(f.getName())).append("\"/>\n")
                    .append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private File streamedFile() {
        final List<File> files = audioFiles();
        return files.isEmpty() ? null : files.get(0);
    }

    /** Bytes per second of a WAV file (its header's byte rate), else 16000 (128 kbit/s). */
    private static int byteRate(final byte[] bytes) {
        if (bytes.length >= 44 && new String(bytes, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            return (bytes[28] & 0xff) | (bytes[29] & 0xff) << 8 | (bytes[30] & 0xff) << 16 | (bytes[31] & 0xff) << 24;
        }
        return 16000;
    }

    private void stream(final HttpExchange exchange) throws IOException {
        final File f = streamedFile();
        if (f == null) {
            notFound(exchange);
            return;
        }
        final String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (current >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            current++;
            peak = Math.max(peak, current);
            listeners.merge(client, 1, Integer::sum);
        }
        try {
            final byte[] bytes = Files.readAllBytes(f.toPath());
            final int rate = Math.max(1, byteRate(bytes));
            exchange.getResponseHeaders().set("Content-Type", mimeType(f.getName()));
            exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(rate * 8 / 1000));
            // The stream headers carry no icy-metaint, and a client's Icy-MetaData request header
            // is ignored, so no title metadata is ever mixed into the audio; SHOUTcast interleaves
            // such metadata blocks when a client asks for them.
            exchange.sendResponseHeaders(200, 0);
            // Paced at the audio's own rate, a tenth of a second at a time.
            final int chunk = Math.max(1, rate / 10);
            final OutputStream out = exchange.getResponseBody();
            // Every listener starts at the first byte of the file, which includes a WAV header,
            // and wraps back to byte 0 at the end, so that header recurs inside the stream; a live
            // station joins each listener at the current point of one shared broadcast.
            for (int pos = 0; ; pos = (pos + chunk) % bytes.length) {
                out.write(bytes, pos, Math.min(chunk, bytes.length - pos));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        } finally {
            synchronized (this) {
                current--;
                listeners.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    private String status() {
        final File f = streamedFile();
        int rate = 0;
        try {
            rate = f == null ? 0 : byteRate(readHeader(f)) * 8 / 1000;
        } catch (IOException e) {
            // No bitrate then.
        }
        synchronized (this) {
            // The fields follow the SHOUTcast 7.html order (current, status, peak, max, unique,
            // bitrate, title), but the status field here is 1 whenever an audio file exists rather
            // than whether a source is connected, and the title is always the first file's name.
            return "<html><body>" + current + "," + (f != null ? 1 : 0) + "," + peak + "," + maxListeners + ","
                    + listeners.size() + "," + rate + "," + (f != null ? escape(f.getName()) : "") + "</body></html>";
        }
    }

    private static byte[] readHeader(final File f) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            return in.readNBytes(44);
        }
    }

    private static String escape(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void notFound(final HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/html; charset=UTF-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
