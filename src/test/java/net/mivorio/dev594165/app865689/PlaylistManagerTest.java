/*
 * Runs each module's playlist manager through its whole life with Device. A PLAY to AudioService
 * first makes it fire the manager's LOAD, which finds no file. EXPAND then builds and saves the
 * list and lets the waiting play start. A second LOAD reads the saved file back. Last, a backdated
 * file gives STALE. Broadcasts are collected with Device.listen and read back by index, and every
 * step is followed by Device.run so the manager's IntentService worker and the broadcasts have
 * finished.
 */
package net.mivorio.dev594165.app865689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each playlist manager: LOAD without a file, EXPAND with save, LOAD of the saved file, LOAD of an
 * old file, through the device's part (its IntentService worker and local broadcasts).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix of every action and extra name.
     */
    private static final String P = "net.mivorio.dev594165.app865689.";
    /**
     * Extras carry the same names for every manager; only the actions differ per module.
     */
    private static final String X = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInServer.start();
        Device.install();
    }

    @Test
    public void manager440421() throws Exception {
        check(Audio440421_PlaylistManager.class, Audio440421_PlaylistManager::setCurrentPlaylist,
                Audio440421_PlaylistManager::getCurrentPlaylist, 3);
    }

    @Test
    public void manager440426() throws Exception {
        // The feed's two episodes replace the feed entry.
        check(Audio440426_PlaylistManager.class, Audio440426_PlaylistManager::setCurrentPlaylist,
                Audio440426_PlaylistManager::getCurrentPlaylist, 4);
    }

    @Test
    public void manager440429() throws Exception {
        check(Audio440429_PlaylistManager.class, Audio440429_PlaylistManager::setCurrentPlaylist,
                Audio440429_PlaylistManager::getCurrentPlaylist, 3);
    }

    @Test
    public void manager456169() throws Exception {
        check(Audio456169_PlaylistManager.class, Audio456169_PlaylistManager::setCurrentPlaylist,
                Audio456169_PlaylistManager::getCurrentPlaylist, 4);
    }

    private void check(Class<?> manager, Consumer<Playlist> setCurrent, Supplier<Playlist> current, int size)
            throws Exception {
        // Example: Audio440426_PlaylistManager gives module Audio440426, action prefix P +
        // "Audio440426.PlaylistManager." and file Audio440426_test.json.
        final String module = manager.getSimpleName().replace("_PlaylistManager", "");
        final String prefix = P + module + ".PlaylistManager.";
        final String file = module + "_test.json";
        // Broadcasts are kept in order, so heard.get(n) is the n-th broadcast of this test.
        final List<Intent> heard = Device.listen(prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED");
        // Without the MAX_AGE extra a load allows a day.
        final Intent load = new Intent(prefix + "action.LOAD", null, app, manager).putExtra(X + "FILENAME", file);

        // A play after a download waits for the list and has its manager load it.
        final AudioService service = Device.service(AudioService.class);
        // The PendingIntent wraps the LOAD, and AudioService fires it for the playlist id it does
        // not have; Device.run delivers it like any other start.
        app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYLIST_ID", P + module)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        Device.run();
        // No file has been saved yet, so the load reports NOT_FOUND.
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", heard.get(0).getAction());
        assertEquals("NOT_FOUND", heard.get(0).getStringExtra(X + "STATUS"));

        final Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        // Example: module Audio440426 gives substring(5) "440426", so the path is
        // Audio440426/playlist_865689_594165_440426.
        shell.path = module + "/playlist_865689_594165_" + module.substring(5);
        shell.id = P + module;
        // SHUFFLE is set on the empty list, so the later load can show that the mode survived
        // expanding and saving.
        shell.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setCurrent.accept(shell.build());
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Example: TITLES gives Audio440421_track_titles. TRACK_TYPES lowercases to
            // track_types, loses its "track_" and gives Audio440421_track_types.
            String name = module + "_track_" + array.toLowerCase().replace("track_", "");
            expand.putExtra(X + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        app.startService(expand);
        Device.run();
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", heard.get(1).getAction());
        assertEquals(shell.id, heard.get(1).getStringExtra(X + "PLAYLIST_ID"));
        // The expanded list, not the empty one before it, starts the waiting play.
        assertEquals(size, service.getPlaylist().size());
        final File saved = new File(app.getFilesDir(), file);
        assertTrue(saved.exists());

        // Clearing the current list means the size and fields checked next can only come from the
        // file the load reads.
        setCurrent.accept(null);
        app.startService(load);
        Device.run();
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", heard.get(2).getAction());
        assertEquals(size, current.get().size());
        // The asset folder and the shuffle mode survive the expansion.
        assertEquals(shell.path, current.get().folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, current.get().shuffleMode);

        final JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 25 hours, past the day a load allows, so the same LOAD
        // now answers STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        app.startService(load);
        Device.run();
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", heard.get(3).getAction());
        assertEquals("STALE", heard.get(3).getStringExtra(X + "STATUS"));
    }
}
