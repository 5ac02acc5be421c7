/*
 * Tests AudioService by sending commands as started intents and reading back the local broadcasts
 * it sends. list() builds a Playlist from asset and remote entries and sets it on the service.
 * send() starts one command and runs Device until the work settles. heard() turns the captured
 * broadcasts into a short string and clears them, so each assertion covers only what happened
 * since the last call. Time in playback moves only through Device.advance.
 */
package net.mivorio.dev594165.app865689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AudioService through the device's part: commands as started intents, results as the local
 * broadcasts the screens hear. Asset, stand-in http and broken sources.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.mivorio.dev594165.app865689.";
    private static final String ASSET = "silence.wav";
    private static final String EPISODE = "http://localhost:8089/audio/episode1.wav";
    private static final String MISSING = "http://localhost:8089/audio/missing.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private List<Intent> heard;

    @Before
    public void setUp() {
        StandInServer.start();
        Device.install();
        service = Device.service(AudioService.class);
        heard = Device.listen(P + "broadcast.STATE_CHANGED", P + "broadcast.TRACK_CHANGED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.ERROR", P + "broadcast.POSITION_CHANGED");
    }

    /**
     * Each entry is typed "remote" or "asset" by its "http" prefix. Titles are given by position,
     * so the first entry is always titled "Quiet" and the second "Episode one", whatever the files
     * are.
     */
    private Playlist list(String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio440421/playlist_865689_594165_440421";
        expander.id = P + "Audio440421";
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            types[i] = files[i].startsWith("http") ? "remote" : "asset";
        }
        Playlist playlist = expander.expand(files, new String[] {"Quiet", "Episode one"}, new String[0], types).getPlaylist();
        service.setPlaylist(playlist);
        return playlist;
    }

    /**
     * A negative index sends the command with no TRACK_INDEX extra.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        app.startService(index < 0 ? intent : intent.putExtra(P + "extra.TRACK_INDEX", index));
        Device.run();
    }

    /** The broadcasts heard since the last call, e.g. STATE_CHANGED(Playing). */
    private String heard() {
        List<String> out = new ArrayList<>();
        for (Intent i : heard) {
            // The extras are checked in a fixed order: state, now-playing text, seek position,
            // then error message, which is shown only as "!".
            String extra = i.hasExtra(P + "extra.STATE") ? i.getStringExtra(P + "extra.STATE")
                    : i.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? i.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                    : i.hasExtra(P + "extra.SEEK_POSITION") ? "" + i.getIntExtra(P + "extra.SEEK_POSITION", -1)
                    : i.hasExtra(P + "extra.ERROR_MESSAGE") ? "!" : null;
            // The added 10 characters drop "broadcast." from the action. For example, a
            // STATE_CHANGED broadcast with state Playing becomes "STATE_CHANGED(Playing)".
            out.add(i.getAction().substring(P.length() + 10) + (extra == null ? "" : "(" + extra + ")"));
        }
        heard.clear();
        return String.join(" ", out);
    }

    @Test
    public void playReachesPlayingForAnAssetAndARemoteTrack() {
        list(ASSET, EPISODE);
        send("PLAY", 0);
        assertEquals("TRACK_CHANGED STATE_CHANGED(Preparing) NOW_PLAYING_TEXT_CHANGED(Quiet) STATE_CHANGED(Playing)", heard());
        // The asset does not count as streaming and the remote track does. The remote track
        // reports a duration of 1000 ms.
        assertFalse(service.isStreaming());
        send("PLAY", 1);
        assertEquals("TRACK_CHANGED STATE_CHANGED(Preparing) NOW_PLAYING_TEXT_CHANGED(Episode one) STATE_CHANGED(Playing)", heard());
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pauseResumeNextPreviousStop() {
        Playlist playlist = list(ASSET, EPISODE);
        send("PLAY", 0);
        heard();
        send("PAUSE", -1);
        send("PLAY", -1);
        assertEquals("STATE_CHANGED(Paused) STATE_CHANGED(Playing)", heard());
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        // NEXT on the last track sends no broadcast and does not move the index, so the only track
        // changes heard come from the first NEXT and from PREVIOUS.
        send("NEXT", -1);
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("TRACK_CHANGED STATE_CHANGED(Preparing) NOW_PLAYING_TEXT_CHANGED(Episode one) STATE_CHANGED(Playing) "
                + "TRACK_CHANGED STATE_CHANGED(Preparing) NOW_PLAYING_TEXT_CHANGED(Quiet) STATE_CHANGED(Playing)", heard());
        send("STOP", -1);
        assertEquals("STATE_CHANGED(Stopped)", heard());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        // After STOP, the playlist's state is Stopped and the service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist playlist = list(ASSET, EPISODE);
        send("PLAY", 1);
        // With the default repeat mode, the end of the last track stops playback and leaves the
        // index at 1.
        Device.advance(1000);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        // With ALL_TRACKS, the end of the last track wraps around to index 0 and keeps playing.
        Device.advance(1000);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        heard();
        // With ONE_TRACK, the end of the track brings only a seek to 0, with no track change.
        Device.advance(1000);
        assertEquals("POSITION_CHANGED(0)", heard());
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void failingTracksAreSkippedThenPlaybackGivesUp() {
        Playlist playlist = list(MISSING, ASSET);
        send("PLAY", 0);
        // The missing file at row 0 raises ERROR and playback moves on to row 1. Row 0 still shows
        // "Quiet" because titles are given by position.
        assertEquals("TRACK_CHANGED STATE_CHANGED(Preparing) NOW_PLAYING_TEXT_CHANGED(Quiet) ERROR(!) "
                + "TRACK_CHANGED STATE_CHANGED(Preparing) NOW_PLAYING_TEXT_CHANGED(Episode one) STATE_CHANGED(Playing)", heard());

        playlist = list(MISSING, MISSING);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.startIndex = 0;
        send("PLAY", 0);
        // With every entry failing under ALL_TRACKS, the service stops after an error instead of
        // looping.
        assertTrue(heard().endsWith("ERROR(!) TRACK_CHANGED STATE_CHANGED(Preparing) NOW_PLAYING_TEXT_CHANGED(Episode one) "
                + "STATE_CHANGED(Stopped) ERROR(!)"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playAfterDownloadLoadsTheListThenStarts() throws Exception {
        Playlist saved = list(ASSET, EPISODE);
        // The playlist is saved to a file and removed from the service, so the play command has to
        // load it back first.
        new Playlist.PlaylistLoader(saved).save(app, "pending.json");
        service.setPlaylist(null);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio440421_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio440421_PlaylistManager.createLoadIntent(app, "pending.json"), 0));
        // The command is sent through a PendingIntent, just as a download's autoplay would send
        // it. The service loads the list with the given load intent, then plays index 1.
        PendingIntent.getService(app, 2, play, 0).send();
        Device.run();
        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Episode one", service.getNowPlayingText());
    }
}
