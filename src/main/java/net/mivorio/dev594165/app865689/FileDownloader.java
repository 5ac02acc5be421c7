/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each step
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED, each carrying
 * the request's own extras. Cancel intents are handled on the main thread in onStartCommand before
 * they are queued. A cancel for the running URI sets the shared volatile flags, which the worker
 * and the progress listener check. A cancel for any other URI is kept in cancelledUris, and the
 * job for that URI is dropped when it comes up. The fields sourceUri and timestamp describe the
 * running job so that onStartCommand can tell which case applies.
 */
package net.mivorio.dev594165.app865689;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Pending cancels for jobs not yet started, keyed by URI, with the cancel's timestamp;
     * concurrent because the main thread writes and the worker removes.
     */
    private final Map<String, Long> cancelledUris = new ConcurrentHashMap<>();
    LocalBroadcastManager broadcastManager;
    BroadcastListener progressListener;


    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are queued too by super.onStartCommand, but their work is already done in
        // onStartCommand.
        if ("net.mivorio.dev594165.app865689.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Reset per job so a cancel of an earlier job does not stop this one.
        cancelled = false;
        try {
            sourceUri = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FROM_URI");
            timestamp = intent.getLongExtra("net.mivorio.dev594165.app865689.extra.TIMESTAMP", 0);
            // Removing consumes the pending cancel, so it stops at most one queued job.
            Long cancelledAt = sourceUri == null ? null : cancelledUris.remove(sourceUri);
            // Example: a cancel stored at 100 drops a job stamped 90 or 100 but not one stamped
            // 150; a zero stamp on either side always matches.
            if (cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || timestamp <= cancelledAt)) { broadcastCancelled(sourceUri, intent); return; }
            String toPath = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.TO_PATH");
            String acceptHeader = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.ACCEPT_HEADER");
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev594165.app865689.extra.UNACCEPTABLE_MIME_TYPES");
            // Without the extra, an existing file is replaced.
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev594165.app865689.extra.OVERWRITE", true);

            if (sourceUri == null || toPath == null) {
                broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
                return;
            }

            File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // CANCELLED was already sent from onStartCommand, so nothing more is reported.
            if (cancelled) {
                return;
            }

            // Null means an error was broadcast or the job was cancelled before transfer.
            if (downloadedFile != null) {
                broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
            }
        } finally {
            // The job is over, so a cancel from now on is for a queued job, even for this URI.
            sourceUri = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev594165.app865689.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("net.mivorio.dev594165.app865689.extra.TIMESTAMP", 0);
                // Example: a running job stamped 200 ignores a cancel stamped 150, which goes to
                // cancelledUris instead; stamp 0 on either side always passes.
                boolean timestampOk = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;
                // A null URI cancels whatever is running; an empty one matches nothing and is not
                // stored.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // sourceUri is null here when no job is running.
                    broadcastCancelled(sourceUri, intent);
                } else if (fromUri.length() > 0) { cancelledUris.put(fromUri, intentTimestamp); }
            }
        }
        // The cancel intent still reaches the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        // A directory target gets a file name guessed from the URL.
        File dest = new File(toPath);
        if (dest.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, fileName);
        }

        // An existing file is returned untouched and so is reported as DOWNLOADED.
        if (!overwrite && dest.exists()) {
            return dest;
        }

        // Hold a Wi-Fi lock while the download runs
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

        boolean ok = false;
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // A cancel that came since the job took its URI has been reported already: no
            // DOWNLOADING, no transfer.
            if (cancelled) {
                return null;
            }
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev594165.app865689.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", fromUri);
            intent.putExtra("net.mivorio.dev594165.app865689.extra.TO_PATH", dest.getAbsolutePath());
            broadcastManager.sendBroadcast(intent);
            // Kept in a field so a cancel on the main thread can flag the running listener; it
            // gets a copy of the original intent.
            progressListener = new BroadcastListener(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, dest, acceptHeader, unacceptableMimeTypes, progressListener);
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message may be null, so ERROR may carry no text.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // Exceptions other than IOException are not caught and leave this method.
        return ok ? dest : null;
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev594165.app865689.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev594165.app865689.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev594165.app865689.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev594165.app865689.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev594165.app865689.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel of whatever is running may come with no extras at all.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns progress callbacks into PROGRESS broadcasts and holds the per-download cancel flag
     * that onStartCommand and onDestroy set.
     */
    private final class BroadcastListener implements HttpDownloader.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        BroadcastListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // A twentieth of the total size, but at least 2 MiB
            int size = (int) (0.05 * totalBytes);
            // Example: 100 MiB total gives 5 MiB chunks, 10 MiB gives 2 MiB; before setTotalBytes
            // is called the total is 0, which also gives 2 MiB.
            return size > 2048 * 1024 ? size : 2048 * 1024;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // After a cancel, no more PROGRESS is sent.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev594165.app865689.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", fromUri);
                intent.putExtra("net.mivorio.dev594165.app865689.extra.PROGRESS_BYTES", bytesRead);
                intent.putExtra("net.mivorio.dev594165.app865689.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returns the flag, so the caller learns of the cancel on its next progress report.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
