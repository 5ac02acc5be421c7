/*
 * Turns a stream URL into its status page URL, reads at most MAX_BYTES of that page off the main
 * thread and parses the comma-separated line in its body into a FetchResult. doInBackground stores
 * the page text and a code in fields, and onPostExecute hands them on the main thread to the one
 * callback the constructor received. A track info caller gets only the result; a fetch caller gets
 * the raw page and code first. Every failure ends as a null result, never an exception.
 */
package net.mivorio.dev594165.app865689;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a stream station's status page (the root path /7.html of the stream's host and port)
 * and reads its status line.
 */
final class HtmlFetchTask extends AsyncTask<String, Void, FetchResult> implements CancellableTask {

    /** Receives the page with its code (200, -1 no usable page, -3 not a status line), then the result. */
    interface FetchCallback {
        void onResponse(String html, int code);

        void onResult(FetchResult result);
    }

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 8192;

    private final TrackInfoCallback trackInfoCallback;
    private final FetchCallback fetchCallback;
    private String html;
    /**
     * Stays -1 unless a 200 page was read; it becomes 200 when that page parsed and -3 when it did
     * not.
     */
    private int code = -1;

    HtmlFetchTask(TrackInfoCallback cb) {
        trackInfoCallback = cb;
        fetchCallback = null;
    }

    HtmlFetchTask(FetchCallback cb) {
        trackInfoCallback = null;
        fetchCallback = cb;
    }

    @Override
    protected FetchResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // Keeps the scheme, host and port, and replaces the path and query. getPort is -1 for
            // a URL with no explicit port, and the URL constructor takes -1 as the scheme's
            // default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // The station serves the status page, not the stream, to a browser agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                html = read(connection.getErrorStream(), connection.getContentType());
                // An error answer still records its body for a fetch caller, but the code stays
                // -1.
                return null;
            }
            html = read(connection.getInputStream(), connection.getContentType());
            FetchResult result = parse(html);
            code = result != null ? 200 : -3;
            return result;
        } catch (IOException | RuntimeException e) {
            // A bad URL, a timeout, an unknown charset or any runtime failure leaves the html and
            // code fields as they were and gives a null result.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (fetchCallback != null) {
            fetchCallback.onResponse(html, code);
            fetchCallback.onResult(result);
        } else {
            trackInfoCallback.onTrackInfo(result);
        }
    }

    /** At most MAX_BYTES of the body in the Content-Type's charset (else ISO-8859-1); null without a body. */
    private static String read(InputStream in, String contentType) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[MAX_BYTES];
            int n;
            // The read length shrinks as the buffer fills, so the total never passes MAX_BYTES. A
            // longer page is cut there, which can drop its closing body tag.
            while (out.size() < MAX_BYTES
                    && (n = in.read(buffer, 0, MAX_BYTES - out.size())) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        String charset = "ISO-8859-1";
        if (contentType != null) {
            int i = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (i >= 0) {
                // For text/html; charset="UTF-8" this takes UTF-8: the text after charset=, up to
                // the next semicolon, trimmed and with quotes removed.
                charset = contentType.substring(i + 8).split(";")[0].trim().replace("\"", "");
            }
        }
        return out.toString(charset);
    }

    /**
     * The body "current,status,peak,max,unique,bitrate,title" (the title may hold commas), or null
     * when the page is not such a line.
     */
    private static FetchResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps every comma after the sixth inside the title. For example,
        // 12,1,40,100,9,128,A, B gives the title "A, B".
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        @SuppressWarnings("deprecation")
        String title = Html.fromHtml(fields[6]).toString().trim();
        return new FetchResult(values[0], values[1], values[2], values[3], values[4], values[5], title);
    }
}
