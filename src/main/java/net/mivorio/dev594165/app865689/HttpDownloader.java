/*
 * Streams an HTTP response body into a file and blocks the calling thread until it is done.
 * download opens the connection through connect, rejects a listed MIME type and reports the
 * length. It then copies the body in 8 KB reads and calls the listener at each chunk boundary; the
 * listener's answer can stop the copy. The finally block always disconnects, and it removes the
 * part file unless the rename succeeded, so no part file is left after a failure or a cancel.
 */
package net.mivorio.dev594165.app865689;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a url into a file over HTTP(S). The data goes to dest + ".part" first and is renamed to
 * dest only when complete, so dest never holds a partial download. Every failure is an
 * IOException; a cancel through the listener returns normally and leaves no file.
 */
public final class HttpDownloader {
    public interface DownloadListener {
        int getChunkSize();

        /**
         * Called each time the byte count passes a multiple of the chunk size, and once at the end.
         * Returning true cancels the download.
         */
        boolean onProgress(long bytesRead);

        /**
         * The Content-Length, or 0 when unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    public static void download(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        File part = new File(dest.getPath() + ".part");
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = connect(fromUri, acceptHeader);
            String contentType = connection.getContentType();
            // Only the lowercased type without its parameters is compared; for example,
            // "Text/HTML; charset=utf-8" becomes "text/html".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            long length = connection.getContentLengthLong();
            // A missing length reads as -1 and is reported as 0.
            listener.setTotalBytes(length > 0 ? length : 0);

            File parent = part.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                // A chunk size of 0 or less becomes 1. This keeps the division below from dividing
                // by zero and makes a report follow every read.
                long chunkSize = Math.max(1, listener.getChunkSize());
                long nextReport = chunkSize;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    if (bytesRead >= nextReport) {
                        // Moves the mark to the next multiple above the count. With a chunk of
                        // 1000, a read that reaches 8192 reports once and sets the mark to 9000,
                        // so one large read never reports twice.
                        nextReport = (bytesRead / chunkSize + 1) * chunkSize;
                        cancelled = listener.onProgress(bytesRead);
                    }
                }
                if (!cancelled) {
                    // The final report carries the full count, even when it equals the last chunk
                    // report.
                    cancelled = listener.onProgress(bytesRead);
                }
            }
            if (!cancelled) {
                if (dest.exists() && !dest.delete()) {
                    throw new IOException("Cannot replace " + dest);
                }
                if (!part.renameTo(dest)) {
                    throw new IOException("Cannot rename " + part + " to " + dest);
                }
                done = true;
            }
        } catch (RuntimeException e) {
            // Runtime failures, such as a malformed header, also become IOExceptions, so callers
            // handle a single failure type.
            throw new IOException(String.valueOf(e.getMessage()), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!done) {
                // Runs after an error and after a cancel alike, so no .part file outlives the
                // call.
                part.delete();
            }
        }
    }

    /**
     * Redirects are followed by hand, up to 5, since HttpURLConnection does not follow a redirect
     * between http and https. A non-2xx answer is an IOException.
     */
    private static HttpURLConnection connect(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Each 3xx answer with a Location is followed while fewer than 5 have been followed. A
            // sixth redirect falls through to the status check below and fails as a non-2xx
            // answer.
            if (code >= 300 && code < 400 && location != null && redirects < 5) {
                connection.disconnect();
                // Resolving against the current URL also handles a relative Location value.
                url = new URL(url, location);
                continue;
            }
            if (code < 200 || code >= 300) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + message);
            }
            return connection;
        }
    }
}
