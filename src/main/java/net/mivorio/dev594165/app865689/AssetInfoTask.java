/*
 * Reads the metadata of an audio file packed in the app on a background thread, then hands it to
 * one of two callbacks on the main thread. The constructor used decides which callback that is:
 * the other field stays null, and onPostExecute picks whichever one is set.
 */
package net.mivorio.dev594165.app865689;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads artist, album and year from an audio file packed in the app.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, ExpandResult> implements CancellableTask {

    private final TrackInfoCallback trackInfoCallback;
    private final ExpandCallback expandCallback;

    AssetInfoTask(TrackInfoCallback cb) {
        trackInfoCallback = cb;
        expandCallback = null;
    }

    AssetInfoTask(ExpandCallback cb) {
        trackInfoCallback = null;
        expandCallback = cb;
    }

    @Override
    protected ExpandResult doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset lives inside the package file, so the descriptor, the offset and the
            // length together are needed to pick out its bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return ExpandResult.read(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read gives a null result, which both callback forms
            // receive as no information.
            return null;
        } finally {
            try {
                // Runs on success and on failure alike; the descriptor is closed here, so the
                // caller must not use it again.
                retriever.release();
                afd.close();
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
            // A null result stays null, so this callback can tell a failed read apart from a file
            // that was read.
            trackInfoCallback.onTrackInfo(result == null ? null : FetchResult.empty());
        }
    }
}
