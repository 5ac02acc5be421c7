/*
 * Tests SetRingtoneService end to end. setUp starts StandInServer, installs Device, subscribes to
 * the service's two result broadcasts and builds the Audio440421 playlist from its resource
 * arrays. Each test starts the service for one track index and sound type, runs the device and
 * expects exactly one broadcast. On success it checks the MediaStore row of the new default sound
 * and compares that file's bytes with the source. Going by the test names, tracks 0, 1 and 2 are
 * an asset, a remote file and a live stream.
 */
package net.mivorio.dev594165.app865689;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService as the Audio440421 screen starts it, run by the device's part. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extras and broadcast actions; set() strips it, returning e.g.
     * "RINGTONE_SET".
     */
    private static final String P = "net.mivorio.dev594165.app865689.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private List<Intent> heard;

    @Before
    public void setUp() {
        StandInServer.start();
        Device.install();
        // Subscribed before any service starts, so the broadcast of the test's single call lands
        // in heard.
        heard = Device.listen(P + "RINGTONE_SET", P + "ERROR");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio440421/playlist_865689_594165_440421";
        playlist = expander.addTracks(app, R.array.Audio440421_track_files, R.array.Audio440421_track_titles,
                R.array.Audio440421_track_descriptions, R.array.Audio440421_track_types).build();
    }

    /** Sets track index as the type's sound; the one broadcast heard. */
    private String set(int index, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", playlist.getItem(index))
                .putExtra(P + "AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "RINGTONE_TYPE", type));
        // Runs the device so the service's work and its broadcast are done before the count is
        // checked.
        Device.run();
        // Exactly one broadcast, so neither silence nor both a result and an error passes.
        assertEquals(1, heard.size());
        return heard.get(0).getAction().substring(P.length());
    }

    /** The bytes of the sound the type's default points at, whose MediaStore row has only that type's flag. */
    private byte[] defaultSound(int type, String flag) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flag,
                MediaStore.Audio.AudioColumns.IS_MUSIC}, null, null, null)) {
            // Column 0 is DATA, the stored file's path; column 1 is the type's own flag and must
            // be 1; column 2 is IS_MUSIC and must be 0.
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
            return Files.readAllBytes(new File(row.getString(0)).toPath());
        }
    }

    @Test
    public void anAssetTrackBecomesTheRingtone() throws Exception {
        assertEquals("RINGTONE_SET", set(0, RingtoneManager.TYPE_RINGTONE));
        // The expected content is silence.wav in the playlist's asset folder.
        try (InputStream in = app.getAssets().open(playlist.folder + "/silence.wav")) {
            assertArrayEquals(in.readAllBytes(), defaultSound(RingtoneManager.TYPE_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE));
        }
    }

    @Test
    public void aRemoteTrackIsDownloadedAndBecomesTheNotificationSound() throws Exception {
        assertEquals("RINGTONE_SET", set(1, RingtoneManager.TYPE_NOTIFICATION));
        // The expected bytes come straight from the file in stubs/server/audio, the folder
        // StandInServer's audio comes from.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/audio/episode1.wav").toPath()),
                defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsRefused() {
        assertEquals("ERROR", set(2, RingtoneManager.TYPE_ALARM));
        // A refused track leaves no alarm default, so the lookup gives null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
