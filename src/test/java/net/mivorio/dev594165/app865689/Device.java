/*
 * Mimics, for Robolectric tests, what the Android system does between an app and its services: it
 * delivers started intents, lets IntentService workers run, idles the main looper and tells
 * MediaPlayer how long each source plays. install() resets the static maps and Robolectric hooks,
 * and must come before any other call in a test. run() and its variants then repeat a round of
 * deliverStarted, awaitWorker and a looper idle until a round finds nothing to do. The maps
 * services, startIds and assets hold state across calls within one test. Durations come from WAV
 * headers read by info(), eagerly for assets in describeAssets and on demand through describe().
 */
package net.mivorio.dev594165.app865689;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part under Robolectric, which runs no service and decodes no media by itself. Every
 * test and the run command use it; all calls are on the test (main) thread.
 * <ul>
 * <li>{@link #install()}: call first in each test ({@code @Before}). Forgets the services of the
 * last test, creates the bound services (AudioCacheService, then AudioService, which binds it) and
 * registers their onBind binders for each intent the app binds them with, so bindService connects
 * with the real {@link ServiceBinder} (Robolectric looks the binder up when bind is called).
 * Another bind gets a null binder. Tells ShadowMediaPlayer how long each source plays: every
 * stored asset (both by AssetFileDescriptor and, through DataSource.setFileDescriptorTransform,
 * by its FileDescriptor and offset), http(s) URLs by asking the server (2xx with an audio/ type;
 * no length = a live stream that never ends; the test starts StandInServer itself), and files
 * that exist (cached downloads). Durations come from the WAV header. Anything else makes
 * setDataSource throw, as a broken source would. Points
 * java.io.tmpdir at the app's cache folder, as Android does (the download cache lives there), and
 * empties AudioCacheService's static registry of cache maps.</li>
 * <li>{@link #run()}: does the device's work until nothing is left: hands every started intent
 * (startService, PendingIntent) to onStartCommand of its service, created on first use and kept
 * (one per class), waits until every IntentService worker has handled its queue, and idles the
 * main looper (LocalBroadcastManager delivery, MediaPlayer callbacks, service connections).
 * Robolectric records each bindService intent as started too; install() keeps those out, as a
 * device starts no service for a bind.</li>
 * <li>{@link #runQueued(Class)}: run(), but the intents started so far reach their services
 * while the worker of that IntentService is busy (as behind a long job), so all of them are in
 * its queue before it takes the first (e.g. a cancel meets its download still queued).</li>
 * <li>{@link #runUntil(BooleanSupplier, long)}: run() until a condition holds, letting real
 * background threads (AsyncTask, network) work in between; false on timeout.</li>
 * <li>{@link #advance(long)}: moves the main looper clock by that many ms (e.g. to the end of a
 * track), then run().</li>
 * <li>{@link #service(Class)}: the kept instance of a service class, created on first use.</li>
 * <li>{@link #listen(String...)}: records the local broadcasts of these actions, in order.</li>
 * </ul>
 */
public final class Device {

    /**
     * One instance per service class, made on first use by service(). The LinkedHashMap keeps
     * creation order, so run() waits on workers in that order and install() quits them in that
     * order.
     */
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Last start id given to each service class, so deliver() can hand out ids that grow per class
     * as on a device.
     */
    private static final Map<Class<?>, Integer> startIds = new HashMap<>();
    // The length of each stored asset, by its offset in the resource APK.
    private static final Map<Long, Long> assets = new HashMap<>();

    private Device() {
    }

    public static void install() {
        for (Service s : services.values()) {
            if (s instanceof IntentService) {
                // quitSafely lets the worker finish the messages already due, then ends its
                // thread, so a finished test leaves no looper behind for the next one.
                worker(s).quitSafely();
            }
        }
        services.clear();
        startIds.clear();
        assets.clear();
        // The support library keeps one LocalBroadcastManager for the process: drop the last
        // test's receivers with it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        final Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // Robolectric records bindService intents in this same list. This subclass refuses those
        // adds, so getNextStartedService, and therefore run(), never hands a bind intent to
        // onStartCommand.
        ReflectionHelpers.setField(instrumentation, "startedServices", Collections.synchronizedList(
                new ArrayList<Intent.FilterComparison>() {
                    @Override
                    public boolean add(Intent.FilterComparison intent) {
                        // A fresh stack trace on every add shows whether
                        // ShadowInstrumentation.bindService is a caller. Returning false drops the
                        // intent without an error.
                        for (StackTraceElement e : new Throwable().getStackTrace()) {
                            if ("bindService".equals(e.getMethodName())
                                    && e.getClassName().endsWith("ShadowInstrumentation")) {
                                return false;
                            }
                        }
                        return super.add(intent);
                    }
                }));
        final Application app = RuntimeEnvironment.getApplication();
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // A new process starts with no cache maps registered.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
        // Walks the whole asset tree from the root before any player sets a source, so every
        // asset's offset and duration are known in advance.
        describeAssets(app.getAssets(), "");
        // Assets stored uncompressed share the APK's file descriptor, so only the offset tells
        // them apart. A known offset becomes a key built from that offset and the stored length.
        // Any other descriptor gets its own text plus the offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> assets.containsKey(offset)
                ? "AssetFileDescriptor" + offset + assets.get(offset) : fd.toString() + offset);
        // For a source with no registered info, passes the source's dataSource string to
        // describe(). A null answer is what makes setDataSource fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> describe(ReflectionHelpers.getField(source, "dataSource")));
        // Robolectric keeps one default binder for every component (the last set) and otherwise
        // answers by the bind intent (action and component): register each intent the app binds
        // with. The cache service comes first, since AudioService binds it in onCreate.
        bindAs(app, AudioCacheService.class, null, "net.mivorio.dev594165.app865689.AudioCache.action.START");
        bindAs(app, AudioService.class, null, "net.mivorio.dev594165.app865689.audio.action.START",
                "net.mivorio.dev594165.app865689.audio.action.PLAY");
    }

    /**
     * Builds, for each action, the exact intent the app binds with (the action, no data, an
     * explicit component) and registers the binder from onBind of the kept instance. On the first
     * action, service(cls) creates that instance, so its onCreate runs here.
     */
    private static void bindAs(Application app, Class<? extends Service> cls, String... actions) {
        for (String action : actions) {
            final Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    service(cls).onBind(intent));
        }
    }

    /**
     * Builds the service with Robolectric and runs onCreate once. Later calls get the same object
     * until install() clears the map. The unchecked cast holds because each entry is keyed by its
     * own class.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
        }
        return (T) s;
    }

    /**
     * Each round delivers pending starts, drains every IntentService worker, then idles the main
     * looper. A round that delivered nothing and found the looper idle ends the call. Waiting on
     * workers does not set busy by itself.
     */
    public static void run() {
        for (int round = 0; round < 10000; round++) {
            boolean busy = deliverStarted();
            for (Service s : new ArrayList<>(services.values())) {
                if (s instanceof IntentService) {
                    awaitWorker(worker(s));
                }
            }
            // idle() runs the main-looper tasks that are due, including ones they post, without
            // moving the clock. Delayed messages therefore wait for advance().
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!busy) {
                return;
            }
        }
        // Reached only after 10000 busy rounds in a row, so work that keeps scheduling more work
        // fails the test instead of hanging it.
        throw new AssertionError("the device never became idle");
    }

    /**
     * Blocks the worker on a latch first, so the onStartCommand calls in deliverStarted only
     * enqueue their intents. Example: a download and then its cancel, both started before this
     * call, are both in the queue when the worker takes the download.
     */
    public static void runQueued(Class<? extends IntentService> cls) {
        final CountDownLatch busy = new CountDownLatch(1);
        // service(cls) creates the service if needed, so its worker looper exists before the task
        // is posted.
        new Handler(worker(service(cls))).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        deliverStarted();
        // Opens the worker only after every start so far has reached its queue. run() then waits
        // until the worker has handled them in order.
        busy.countDown();
        run();
    }

    /**
     * The condition is checked after each run(), and the clock after the condition, so even a
     * timeoutMs of 0 gets one check. The 10 ms sleep gives AsyncTask and network threads time to
     * make progress. An interrupt ends the wait with false.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * The first run() settles the work due now, so it is not skipped past. idleFor then runs the
     * main-looper tasks due within ms, and the last run() delivers whatever those tasks started.
     */
    public static void advance(long ms) {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    /**
     * The receiver sits on the process-wide LocalBroadcastManager, which install() replaces, so a
     * listener lasts only for the current test. The list fills while run() idles the looper.
     */
    public static List<Intent> listen(String... actions) {
        final List<Intent> heard = Collections.synchronizedList(new ArrayList<>());
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches only if it holds every category of the intent. Adding CATEGORY_DEFAULT
        // lets broadcasts that carry it match too, and intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** Hands every started intent to its service; false if there was none. */
    private static boolean deliverStarted() {
        boolean any = false;
        Intent intent;
        // getNextStartedService removes the intent it returns, so each start is delivered once.
        // Starts made during a delivery are picked up by the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            any = true;
            deliver(intent);
        }
        return any;
    }

    private static void deliver(Intent intent) {
        final ComponentName component = intent.getComponent();
        // An implicit intent names no service class and is skipped.
        if (component == null) {
            return;
        }
        final Class<? extends Service> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no service " + component, e);
        }
        // merge with sum starts each class at 1 and adds one per start: starts of A, A, B give ids
        // 1, 2 and 1.
        final int startId = startIds.merge(cls, 1, Integer::sum);
        service(cls).onStartCommand(intent, 0, startId);
    }

    private static Looper worker(Service s) {
        // IntentService creates this looper in onCreate, so the service must already be created.
        return ReflectionHelpers.getField(s, "mServiceLooper");
    }

    private static void awaitWorker(Looper looper) {
        // The worker handles its messages in order: when this one runs, the earlier ones are done.
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(looper).post(done::countDown);
        try {
            // The 60 s limit turns a hung worker into a failure rather than a test that never
            // ends. An interrupt ends the wait but keeps the thread's interrupt flag set.
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("IntentService worker still busy after 60 s");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Depth-first walk over the assets. Each entry is first tried as a file; if openFd fails, it
     * is listed as a folder. A file whose header is no WAV gets no entry, so no duration is known
     * for it.
     */
    private static void describeAssets(AssetManager am, String dir) {
        final String[] names;
        try {
            names = am.list(dir);
        } catch (IOException e) {
            return;
        }
        for (String name : names) {
            // Root entries get no leading slash: the root "" with "a.wav" gives "a.wav", while
            // "music" with "a.wav" gives "music/a.wav".
            final String path = dir.isEmpty() ? name : dir + "/" + name;
            try (AssetFileDescriptor afd = am.openFd(path); InputStream in = am.open(path)) {
                // The header is read through open(); the descriptor's length limits the chunk
                // walk.
                final ShadowMediaPlayer.MediaInfo info = info(in, afd.getLength());
                if (info != null) {
                    // This is the key the descriptor transform in install() looks up.
                    assets.put(afd.getStartOffset(), afd.getLength());
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), info);
                }
            } catch (IOException e) {
                // A folder, or an asset stored compressed: no file descriptor on a device either.
                describeAssets(am, path);
            }
        }
    }

    private static ShadowMediaPlayer.MediaInfo describe(String source) {
        try {
            // http(s) sources are checked first, then local paths. Any other kind of source, and
            // any I/O failure, gives null.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                final HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
                // Both 5 s limits make a silent server fail its source instead of stalling the
                // test.
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                try {
                    final String type = c.getContentType();
                    // getContentType() sends the request, so the code checked next belongs to the
                    // same response. Example: a 404 gives 4 and then null; a 200 with text/html
                    // also gives null.
                    if (c.getResponseCode() / 100 != 2 || type == null || !type.startsWith("audio/")) {
                        return null;
                    }
                    final long length = c.getContentLengthLong();
                    // A missing Content-Length reads as -1 and is reported as a source lasting
                    // Integer.MAX_VALUE ms.
                    if (length < 0) {
                        return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
                    }
                    // Only the header is read from the body; the response length limits the chunk
                    // walk.
                    return info(c.getInputStream(), length);
                } finally {
                    // Runs on every way out, including the early nulls above.
                    c.disconnect();
                }
            }
            final File file = new File(source);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    return info(in, file.length());
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** A RIFF WAVE file's duration, from its header; null if it is no WAV. */
    private static ShadowMediaPlayer.MediaInfo info(InputStream stream, long length) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        final byte[] head = new byte[12];
        // A source shorter than 12 bytes makes readFully throw EOFException, which reaches the
        // caller as an IOException.
        in.readFully(head);
        if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
            return null;
        }
        long byteRate = 0;
        long pos = 12;
        // Chunks follow the 12-byte RIFF header. Each has a 4-byte id and a 4-byte little-endian
        // size, hence reverseBytes on DataInputStream's big-endian readInt. pos counts the bytes
        // consumed, so the loop stops before passing length.
        while (pos + 8 <= length) {
            final byte[] id = new byte[4];
            in.readFully(id);
            final int size = Integer.reverseBytes(in.readInt());
            final String chunk = new String(id, "US-ASCII");
            if ("data".equals(chunk)) {
                // Duration in ms is data size times 1000 over byte rate: 88200 bytes at 44100
                // bytes/s give 2000. A data chunk seen before any fmt chunk gives null. The 1000L
                // makes the product a long.
                return byteRate > 0 ? new ShadowMediaPlayer.MediaInfo((int) (size * 1000L / byteRate), 0) : null;
            }
            // Chunk bodies are padded to an even length, so a size of 7 reads 8 bytes.
            final byte[] body = new byte[size + (size & 1)];
            in.readFully(body);
            if ("fmt ".equals(chunk)) {
                // The byte rate sits at offset 8 of the fmt body. The mask reads it as unsigned.
                byteRate = le(body, 8) & 0xffffffffL;
            }
            pos += 8 + body.length;
        }
        return null;
    }

    /**
     * Builds a 32-bit int from four little-endian bytes starting at i: 0x44, 0xAC, 0x00, 0x00 give
     * 44100.
     */
    private static int le(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }
}
