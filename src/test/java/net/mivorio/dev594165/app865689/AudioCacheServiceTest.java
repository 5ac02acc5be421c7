/*
 * Robolectric tests of the download cache. AudioCacheService queues jobs for the FileDownloader
 * service, records a CacheItem state for each URI and saves its map to a named file. setUp starts
 * the HTTP server, installs Device, takes the cache service, switches it to CACHE_FILE and runs
 * pending work, so each test starts from a loaded map. Tests register for local broadcasts with
 * Device.listen, start work, then poll with Device.runUntil for up to 10 seconds before checking
 * files, states and the foreground notification. Broadcast actions and extras are all P plus a
 * suffix.
 */
package net.mivorio.dev594165.app865689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.mivorio.dev594165.app865689.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download cache through AudioCacheService, FileDownloader and the cache helper services,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action and extra name in these tests; actions() strips it
     * off.
     */
    private static final String P = "net.mivorio.dev594165.app865689.";
    private static final String EPISODE1 = "http://localhost:8089/audio/episode1.wav";
    private static final String EPISODE2 = "http://localhost:8089/audio/episode2.wav";
    /**
     * Name of the file the cache map is saved to and read back from.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private Application app;
    private AudioCacheService acs;

    @Before
    public void setUp() {
        StandInServer.start();
        Device.install();
        app = RuntimeEnvironment.getApplication();
        acs = Device.service(AudioCacheService.class);
        acs.switchFile(CACHE_FILE);
        // Runs the work switchFile queued, so the map is loaded before the test begins.
        Device.run();
    }

    /**
     * Removes the prefix from each action. For example, P + "AudioCache.broadcast.SAVED" becomes
     * "AudioCache.broadcast.SAVED". Every action passed in must start with P.
     */
    private static List<String> actions(List<Intent> intents) {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }

    @Test
    public void downloadIsSavedAndReadBackByAFreshService() {
        final List<Intent> heard = Device.listen(P + "FileDownloader.broadcast.DOWNLOADING",
                P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.SAVED");
        // downloadFile returns true once the job is queued; the download itself happens later, in
        // FileDownloader.
        assertTrue(acs.downloadFile(EPISODE1));
        assertTrue(Device.runUntil(() -> heard.size() >= 4, 10000));
        // A single PROGRESS is expected for this small file. The cache saves its map only after
        // DOWNLOADED.
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"), actions(heard));
        final File file = new File(acs.getPath(EPISODE1));
        // Downloads are stored in an "audio" folder inside the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "audio").getAbsoluteFile(), file.getParentFile());
        assertEquals(8044, file.length());
        assertEquals(CacheState.DOWNLOADED, acs.getItem(EPISODE1).state);

        // A new process: nothing registered, the map comes from the saved file.
        acs.onDestroy();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        // The service is built directly with Robolectric, so it starts with no map in memory.
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchFile(CACHE_FILE);
        // Loading the map from the file is queued work: isCached stays false until Device.run lets
        // the load run.
        assertFalse(fresh.isCached(EPISODE1));
        Device.run();
        assertTrue(fresh.isCached(EPISODE1));
        assertEquals(file.getPath(), fresh.getPath(EPISODE1));
        assertEquals(CacheState.DOWNLOADED, fresh.getItem(EPISODE1).state);
    }

    @Test
    public void downloadAndPlayFiresPlayOnceTheFileIsThere() {
        final String play = P + "audio.action.PLAY";
        // The PendingIntent starts AudioService with the play action. It is handed to download as
        // the action to fire once the file is ready.
        final PendingIntent autoplay = PendingIntent.getService(app, 0, new Intent(play, null, app, AudioService.class), 0);
        // What was started when the downloader's DOWNLOADED had reached the service, and the file.
        final List<String> seen = new ArrayList<>();
        // An intent matches a filter only if every category it carries is listed in the filter, so
        // CATEGORY_DEFAULT is added here.
        final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // peek does not remove the intent from the queue, so later checks can still see
                // it.
                final Intent started = shadowOf(app).peekNextStartedService();
                seen.add((started == null ? null : started.getAction()) + " " + new File(acs.getPath(EPISODE2)).isFile());
            }
        }, filter);
        assertTrue(acs.download(EPISODE2, false, true, autoplay));
        assertTrue(Device.runUntil(() -> !seen.isEmpty(), 10000));
        // The play intent had already been started when DOWNLOADED arrived, and the file was
        // complete by then.
        assertEquals(Arrays.asList(play + " true"), seen);

        // Again, now that it is downloaded: played at once, and no download notification stays.
        assertTrue(acs.download(EPISODE2, false, true, autoplay));
        // With the file already cached, download fires the play intent straight away and ends
        // foreground mode.
        assertEquals(play, shadowOf(app).peekNextStartedService().getAction());
        assertTrue(shadowOf(acs).isForegroundStopped());

        // The next download's notification starts without the last one's progress bar.
        assertTrue(acs.downloadFile(EPISODE1));
        // A progress maximum of 0 means the new notification shows no progress bar carried over
        // from the last download.
        assertEquals(0, shadowOf(acs).getLastForegroundNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        Device.run();
    }

    @Test
    public void cancelStopsTheRunningOrTheQueuedDownloadOnly() throws Exception {
        // A hold on the way to the stand-in: the download is running (connected, request sent)
        // until the test lets the answer through.
        final ServerSocket hold = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        // requested opens once the request headers have been read. release holds back the reply
        // until the test has cancelled.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final Thread relay = new Thread(() -> {
            try (ServerSocket server = hold; Socket socket = server.accept()) {
                final BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.US_ASCII));
                // Reads header lines up to the blank line that ends them. If the stream ends
                // early, readLine returns null and the resulting exception lands in the catch.
                while (!request.readLine().isEmpty()) {
                    // the request's header lines
                }
                requested.countDown();
                release.await();
                // Fetches the real body from the HTTP server and sends it back as a plain HTTP/1.0
                // answer with its Content-Length.
                final HttpURLConnection c = (HttpURLConnection) new URL(EPISODE1).openConnection();
                final byte[] body = c.getInputStream().readAllBytes();
                final OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + c.getContentType() + "\r\nContent-Length: "
                        + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
            } catch (Exception e) {
                // Any failure still opens requested, so the test's wait returns instead of running
                // to its timeout.
                requested.countDown();
            }
        });
        relay.start();
        // Same path as EPISODE1, but on the relay's port, so this download blocks until release.
        final String held = "http://localhost:" + hold.getLocalPort() + "/audio/episode1.wav";
        final List<Intent> cancelled = Device.listen(P + "FileDownloader.broadcast.CANCELLED");
        final List<Intent> downloaded = Device.listen(P + "FileDownloader.broadcast.DOWNLOADED");

        assertTrue(acs.downloadFile(held));
        assertTrue(acs.downloadFile(EPISODE2));
        // Handed over by hand: Device.run() would wait for the held worker.
        final FileDownloader downloader = Device.service(FileDownloader.class);
        // The first two started commands are handed to the downloader by hand, with start ids 1
        // and 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Once the request is in, the held download is known to be running, and the cancel below
        // meets a running job.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        acs.cancelDownload(held);
        // The cancel command goes in as start id 3, while the held job is still running.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        release.countDown();
        relay.join(10000);

        // DOWNLOADED for EPISODE2 shows the queued job ran after the cancel. Device.run then lets
        // the remaining work finish.
        assertTrue(Device.runUntil(() -> !downloaded.isEmpty(), 10000));
        Device.run();
        // Only the held download was cancelled. Neither its file nor its ".part" file is left
        // behind.
        assertEquals(1, cancelled.size());
        assertEquals(CacheState.CANCELLED, acs.getItem(held).state);
        assertFalse(new File(acs.getPath(held)).exists());
        assertFalse(new File(acs.getPath(held) + ".part").exists());
        assertEquals(1, downloaded.size());
        assertEquals(EPISODE2, downloaded.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(acs.isCached(EPISODE2));
        assertTrue(shadowOf(acs).isForegroundStopped());

        // A queued download of the URI the downloader ran last, cancelled while its worker is busy.
        assertTrue(acs.deleteFile(EPISODE2));
        assertTrue(Device.runUntil(() -> !acs.isCached(EPISODE2), 10000));
        assertTrue(acs.downloadFile(EPISODE2));
        acs.cancelDownload(EPISODE2);
        Device.runQueued(FileDownloader.class);
        // The queued job is reported cancelled, and the DOWNLOADED count stays at 1.
        assertEquals(2, cancelled.size());
        assertEquals(CacheState.CANCELLED, acs.getItem(EPISODE2).state);
        assertFalse(new File(acs.getPath(EPISODE2)).exists());
        assertEquals(1, downloaded.size());
        assertTrue(shadowOf(acs).isForegroundStopped());

        // A cancel with no extras, for whatever runs, is reported too.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        Device.run();
        assertEquals(3, cancelled.size());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        final List<Intent> deleted = Device.listen(P + "AudioCache.broadcast.DELETED");
        assertTrue(acs.downloadFile(EPISODE1));
        assertTrue(Device.runUntil(() -> acs.isCached(EPISODE1), 10000));
        final File file = new File(acs.getPath(EPISODE1));
        assertTrue(file.isFile());

        assertTrue(acs.deleteFile(EPISODE1));
        assertTrue(Device.runUntil(() -> !deleted.isEmpty(), 10000));
        // The DELETED broadcast carries the removed file's path in its TO_PATH extra.
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(acs.isCached(EPISODE1));
        // After a delete the item stays in the map with state READY rather than being removed.
        assertEquals(CacheState.READY, acs.getItem(EPISODE1).state);
    }

    @Test
    public void htmlAnswerAndMissingFileEndInErrorWithAMessage() {
        final List<Intent> errors = Device.listen(P + "FileDownloader.broadcast.ERROR");
        final String html = "http://localhost:8089/7.html";
        final String missing = "http://localhost:8089/audio/missing.wav";
        assertTrue(acs.downloadFile(html));
        assertTrue(acs.downloadFile(missing));
        assertTrue(Device.runUntil(() -> errors.size() >= 2, 10000));

        // The errors arrive in queue order: the HTML answer is rejected for its content type, and
        // the missing file for its 404 status.
        assertEquals("Unacceptable content type text/html", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("HTTP 404 Not Found", errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        for (String url : Arrays.asList(html, missing)) {
            // Both items end in ERROR with no file written, and foreground mode ends afterwards.
            assertEquals(CacheState.ERROR, acs.getItem(url).state);
            assertFalse(new File(acs.getPath(url)).exists());
        }
        assertTrue(shadowOf(acs).isForegroundStopped());
    }
}
