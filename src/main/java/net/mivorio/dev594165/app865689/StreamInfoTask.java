/*
 * Runs MediaMetadataRetriever on a background thread for the URL given to execute. It then
 * delivers the outcome on the main thread to whichever callback the constructor received.
 */
package net.mivorio.dev594165.app865689;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year from an audio file at a URL (a remote track, not a live stream).
 */
final class StreamInfoTask extends AsyncTask<String, Void, ExpandResult> implements CancellableTask {

    private final TrackInfoCallback trackInfoCallback;
    private final ExpandCallback expandCallback;

    /**
     * Each constructor sets exactly one callback, and onPostExecute uses it to pick the delivery
     * form.
     */
    StreamInfoTask(TrackInfoCallback cb) {
        trackInfoCallback = cb;
        expandCallback = null;
    }

    StreamInfoTask(ExpandCallback cb) {
        trackInfoCallback = null;
        expandCallback = cb;
    }

    @Override
    protected ExpandResult doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // HTTP and HTTPS URLs use the network overload with an empty header map; anything else
            // is read as a local path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return ExpandResult.read(retriever);
        } catch (RuntimeException e) {
            // A failed read gives null, which reaches either callback as failure.
            return null;
        } finally {
            try {
                // release runs after success and failure alike.
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    /** A file has no stream status, so the TrackInfoCallback form gets the empty result. */
    @Override
    protected void onPostExecute(ExpandResult result) {
        if (expandCallback != null) {
            expandCallback.onExpanded(result);
        } else {
            trackInfoCallback.onTrackInfo(result == null ? null : FetchResult.empty());
        }
    }
}
