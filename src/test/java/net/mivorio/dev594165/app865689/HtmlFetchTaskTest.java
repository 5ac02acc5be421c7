/*
 * Checks how HtmlFetchTask reads a status page and reports it through FetchCallback, against a JDK
 * HttpServer on a free local port. Each test runs the task with execute, blocks on get, then idles
 * the main looper so the callbacks delivered there run. Calls records both callbacks and checks
 * their order, and fetch() requires exactly two calls even when the fetch fails.
 */
package net.mivorio.dev594165.app865689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies AsyncTask and the main Looper the task delivers its callbacks on.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {

    /** What a FetchCallback got, in order. */
    private static final class Calls implements HtmlFetchTask.FetchCallback {
        String html;
        int code;
        FetchResult result;
        /**
         * Number of callbacks received so far; 2 after a complete fetch.
         */
        int calls;

        @Override
        public void onResponse(String html, int code) {
            this.html = html;
            this.code = code;
            calls++;
        }

        @Override
        public void onResult(FetchResult result) {
            // Fails unless exactly one onResponse came before this onResult.
            assertEquals("onResponse comes first", 1, calls);
            this.result = result;
            calls++;
        }
    }

    /**
     * get waits up to 20 s for the background part. The looper idle then runs the delivery of
     * results, after which both callbacks must have arrived.
     */
    private static Calls fetch(String streamUrl) throws Exception {
        Calls calls = new Calls();
        HtmlFetchTask task = new HtmlFetchTask(calls);
        task.execute(streamUrl);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.calls);
        return calls;
    }

    /** A server whose /7.html answers the given body. */
    private static HttpServer page(String body) throws Exception {
        // Port 0 lets the OS pick a free port, which the tests read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // The length is known up front, so the response carries a Content-Length and is not
            // chunked.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void theSongTitleKeepsItsCommasAndOnlyTheRootStatusPageIsRead() throws Exception {
        // The last field, the title, has commas of its own and an &amp; entity. The request names
        // /radio/stream?x=1, but the server answers only /7.html, so a 200 shows that the task
        // reads /7.html at the root. The order is current 3, then 1 (not checked), peak 5, max
        // 100, unique 2, bitrate 128.
        HttpServer server = page("<HTML><BODY>3,1,5,100,2,128,Bach, Air &amp; Gigue, live</BODY></HTML>");
        try {
            Calls calls = fetch("http://localhost:" + server.getAddress().getPort() + "/radio/stream?x=1");
            assertEquals(200, calls.code);
            FetchResult r = calls.result;
            assertEquals(3, r.currentListeners);
            assertEquals(5, r.peakListeners);
            assertEquals(100, r.maxListeners);
            assertEquals(2, r.uniqueListeners);
            assertEquals(128, r.bitrate);
            assertEquals("Bach, Air & Gigue, live", r.getSongTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPageThatIsNoStatusLineGivesMinusThreeAndThePage() throws Exception {
        String body = "<html><body>Welcome, listeners!</body></html>";
        HttpServer server = page(body);
        try {
            Calls calls = fetch("http://localhost:" + server.getAddress().getPort() + "/");
            // The page answers 200 but lacks the comma-separated line, so the code is -3, the page
            // text is passed on and onResult gets null.
            assertEquals(-3, calls.code);
            assertEquals(body, calls.html);
            assertNull(calls.result);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noServerGivesMinusOne() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port nothing listens on, so the
        // connection is refused and the code is -1.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Calls calls = fetch("http://localhost:" + port + "/stream");
        assertEquals(-1, calls.code);
        assertNull(calls.html);
        assertNull(calls.result);
    }
}
