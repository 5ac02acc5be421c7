/*
 * Checks Playlist and its helper classes without Device. PlaylistExpander builds lists from file
 * and type arrays, replaces a feed entry with the episodes fetched for it, and can be cancelled
 * while it waits. PlaylistLoader saves a list to a file and reads it back. The Playlist itself
 * moves between tracks, shuffles and tells whether resource arrays need expanding. Feed tests need
 * the HTTP server started by StandInServer.start(); the rest run on local data.
 */
package net.mivorio.dev594165.app865689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The local server's address; the Audio440421 arrays name the same host.
     */
    private static final String HOST = "http://localhost:8089";

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Splits alternating file and type pairs: "a", "asset", "b", "feed" give files [a, b] and
     * types [asset, feed]. Titles are always T0, T1, T2 and there are no descriptions.
     */
    private static Playlist expand(Playlist.PlaylistExpander expander, String... filesAndTypes) {
        String[] files = new String[filesAndTypes.length / 2];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
        }
        return expander.expand(files, new String[] {"T0", "T1", "T2"}, new String[0], types).getPlaylist();
    }

    @Test
    public void feedEntryExpandsInPlaceIntoItsAudioEpisodes() {
        StandInServer.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.path = "Audio440426/folder";
        expander.scheduleEnd = 7;
        // The feed at index 1 is replaced by its two episodes, which moves the stream to index 3;
        // the stream keeps its own title, T2.
        Playlist p = expand(expander, "a.wav", "asset", HOST + "/feed.xml", "feed", HOST + "/stream", "stream");

        assertEquals(4, p.size());
        assertEquals("a.wav", p.getItem(0).uri);
        assertEquals(HOST + "/audio/episode1.wav", p.getItem(1).uri);
        assertEquals(HOST + "/audio/episode2.wav", p.getItem(2).uri);
        assertEquals(HOST + "/stream", p.getItem(3).uri);
        for (int i = 1; i <= 2; i++) {
            AudioItem episode = p.getItem(i);
            assertSame(TrackType.REMOTE, episode.type);
            assertEquals("episode" + i + ".wav", episode.title);
            assertEquals("Stand-in podcast", episode.album);
            // Only the form of the year is checked: four digits.
            assertTrue(episode.year.matches("\\d{4}"));
        }
        assertEquals("T2", p.getItem(3).title);
        assertEquals("Audio440426/folder", p.folder);
        assertEquals(7, p.scheduleEnd);
        assertEquals("id", p.id);
        // A freshly expanded list has no current item.
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void feedThatCannotBeFetchedFailsTheWholeExpansion() {
        StandInServer.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        // A feed that cannot be fetched makes the whole result null, not a list without the feed.
        // The expander then reports neither cancelled nor running.
        assertNull(expand(expander, "a.wav", "asset", HOST + "/missing.xml", "feed"));
        assertFalse(expander.isCancelled());
        assertFalse(expander.isRunning());
    }

    @Test
    public void cancelStopsAnExpansionWaitingForTheFeed() throws Exception {
        // A host that accepts the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0)) {
            // accept() gives up after 30 s, so a worker that never connects cannot hang the test.
            silent.setSoTimeout(30000);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
            AtomicReference<Playlist> result = new AtomicReference<>();
            Thread worker = new Thread(() -> result.set(
                    expand(expander, "http://localhost:" + silent.getLocalPort() + "/feed.xml", "feed")));
            assertTrue(expander.isPending());
            worker.start();
            // Cancelling only after the accept means the worker is already inside the feed
            // request; join then allows it 5 s to give up.
            try (Socket connection = silent.accept()) {
                expander.cancel();
                worker.join(5000);
            }
            assertFalse("expand() still waits for the feed", worker.isAlive());
            assertTrue(expander.isCancelled());
            assertNull(result.get());
        }
    }

    @Test
    public void saveThenLoadKeepsTheList() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("net.x.Screen", "Mine");
        expander.path = "Audio440421/playlist";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.scheduleStart = 11;
        expander.scheduleInterval = 12;
        expander.scheduleEnd = 13;
        expander.scheduleMode = 2;
        Playlist p = expander.addTracks(ctx, R.array.Audio440421_track_files, R.array.Audio440421_track_titles,
                R.array.Audio440421_track_descriptions, R.array.Audio440421_track_types).build();
        p.setCurrentIndex(2);
        // The remote episode is found by its URL from the arrays, and its year is set so the save
        // must carry a field edited after the build.
        p.getItem(p.indexOfUrl(HOST + "/audio/episode1.wav")).year = "2023";
        // A fixed timestamp lets the loader's value be compared exactly.
        p.timestamp = 1700000000000L;

        new Playlist.PlaylistLoader(p).save(ctx, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "test_playlist.json");
        Playlist q = loader.getPlaylist(ctx);

        assertEquals(1700000000000L, loader.timestamp);
        assertTrue(q.matches(p));
        assertTrue(q.hasSameOrder(p));
        assertEquals("Mine", q.name);
        assertEquals("Audio440421/playlist", q.folder);
        assertEquals(2, q.getCurrentIndex());
        assertSame(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        // 11 + 12 + 13 = 36.
        assertEquals(11 + 12 + 13, q.scheduleStart + q.scheduleInterval + q.scheduleEnd);
        assertEquals(2, q.scheduleMode);
        int episode = q.indexOfUrl(HOST + "/audio/episode1.wav");
        // Title and description come from the Audio440421 arrays, the year from the edit above.
        assertEquals("Episode one", q.getItem(episode).title);
        assertEquals("Downloaded from the podcast host", q.getItem(episode).description);
        assertEquals("2023", q.getItem(episode).year);
    }

    @Test
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(ctx, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            // A failed load leaves the loader with no playlist.
            assertNull(loader.getPlaylist(ctx));
        }
    }

    private static Playlist threeTracks(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "");
        expander.repeatMode = mode;
        // Three asset tracks a, b and c, so index moves are easy to follow.
        return expand(expander, "a", "asset", "b", "asset", "c", "asset");
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat OFF, next at the last index and previous at the first return false and leave
        // the index unchanged.
        assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps around: next goes from 2 to 0, previous from 0 back to 2.
        assertTrue(all.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF);
        // Twenty rounds cycle the current index over 0, 1 and 2, so each position is shuffled from
        // several times.
        for (int i = 0; i < 20; i++) {
            p.setCurrentIndex(i % 3);
            AudioItem current = p.getCurrentItem();
            p.shuffle();
            assertSame(current, p.getCurrentItem());
            assertEquals(3, p.size());
        }
    }

    @Test
    public void onlyAFeedEntryMakesTheListExpandable() {
        // The Audio440426 arrays hold a feed entry; the Audio440421 arrays hold none.
        assertTrue(Playlist.isExpandable(ctx, R.array.Audio440426_track_types, R.array.Audio440426_track_files));
        assertFalse(Playlist.isExpandable(ctx, R.array.Audio440421_track_types, R.array.Audio440421_track_files));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTrackTypeIsRefused() {
        // "podcast" is no known track type, so expand throws IllegalArgumentException.
        expand(new Playlist.PlaylistExpander(ctx), "a", "asset", "b", "podcast");
    }
}
