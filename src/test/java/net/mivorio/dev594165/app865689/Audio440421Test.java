/*
 * Drives the Audio440421 screen end to end under Robolectric. Each test starts it fresh through
 * Screens, then taps rows, row menus, options and controls, and lets queued work run through
 * Device. It then checks visible text, toasts, dialogs, started intents and the state of
 * AudioService and AudioCacheService. The three rows are an asset, a remote episode at EPISODE and
 * a live stream, in that order, so row indexes 0, 1 and 2 pick those kinds throughout.
 */
package net.mivorio.dev594165.app865689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio440421 as its launcher starts it, with the device's part and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Audio440421Test {

    /**
     * URL of row 1's remote track; it keys the cache and appears in share text.
     */
    private static final String EPISODE = "http://localhost:8089/audio/episode1.wav";

    private ActivityController<Audio440421> controller;
    private Audio440421 a;

    /**
     * Runs before each test, so every test gets a new controller and activity.
     */
    @Before
    public void start() {
        controller = Screens.start(Audio440421.class);
        a = controller.get();
    }

    /**
     * True when the view with this id is shown in the activity's window.
     */
    private boolean shows(int id) {
        return Screens.shows(a.getWindow().getDecorView(), id);
    }

    private static AudioService player() {
        return Device.service(AudioService.class);
    }

    private static AudioCacheService cache() {
        return Device.service(AudioCacheService.class);
    }

    /**
     * Pops the next started activity, so each call reads one share and successive calls read
     * successive shares; it fails unless that intent is ACTION_SEND.
     */
    private String shared() {
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsTracksAndIdleControls() {
        assertEquals("Audio 440421", String.valueOf(a.getSupportActionBar().getTitle()));
        // Rows read "title — description" in list order: asset, remote episode, live stream.
        assertEquals(Arrays.asList("Quiet start — A second of silence from the app",
                "Episode one — Downloaded from the podcast host", "Live radio — The station live stream"),
                Screens.rows(a));
        assertNull(Screens.options(a).findItem(R.id.refresh));
        // Before anything plays, both times read 0:00, which is TimeFormat's text for 0 ms, and
        // only the play button is shown.
        assertEquals("No track", Screens.text(a, R.id.track_title));
        assertEquals("0:00", Screens.text(a, R.id.time_current));
        assertEquals("0:00", Screens.text(a, R.id.time_total));
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
    }

    @Test
    public void playsARowPausesResumesStopsAndSteps() {
        Screens.clickRow(a, 1);
        assertEquals("Episode one", Screens.text(a, R.id.track_title));
        // 0:01 means a duration from 1000 to 1999 ms, since TimeFormat drops the remainder.
        assertEquals("0:01", Screens.text(a, R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));

        Screens.click(a, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        assertTrue(shows(R.id.play));
        Screens.click(a, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertTrue(shows(R.id.pause));

        // Next from row 1 moves to row 2, and prev comes back, following list order.
        Screens.click(a, R.id.next);
        assertEquals("Live radio", Screens.text(a, R.id.track_title));
        Screens.click(a, R.id.prev);
        assertEquals("Episode one", Screens.text(a, R.id.track_title));

        Screens.clickOption(a, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        // After stop the title is empty, unlike the "No track" shown at start.
        assertEquals("", Screens.text(a, R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuOutliveTheScreen() {
        Screens.shuffleUntilReordered(a);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        final List<String> shown = Screens.shownRows(a);
        // The rows on screen must match the first rows of the list, in the same order.
        assertEquals(Screens.rows(a).subList(0, shown.size()), shown);
        Screens.clickRow(a, 0);
        // Clicking the first shown row plays it, so its text starts with the playing title plus "
        // — ".
        assertTrue(shown.get(0), shown.get(0).startsWith(Screens.text(a, R.id.track_title) + " — "));
        // A tap on the repeat indicator switches to repeating the current song; the menu then
        // picks all tracks.
        Screens.click(a, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        Screens.clickOption(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // The recreated activity must still show both modes checked, so they are kept beyond one
        // activity instance.
        a = controller.recreate().get();
        Device.run();
        Menu menu = Screens.options(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        Screens.clickOption(a, R.id.shuffle_mode_off);
        assertTrue(Screens.options(a).findItem(R.id.shuffle_mode_off).isChecked());
        // From ALL_TRACKS, a tap on the indicator turns repeat off.
        Screens.click(a, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
    }

    /**
     * Waits until a showing AlertDialog's title starts with the given title, so a dialog left from
     * an earlier row doesn't count.
     */
    private View trackInfo(int row, String title) {
        Screens.clickRowMenu(a, row, "Track info");
        Screens.await("track info of " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && dialog().isShowing() && Screens.text(Screens.view(dialog()), R.id.title_text).startsWith(title));
        return Screens.view(dialog());
    }

    @Test
    public void showsTrackInfoOfTheStreamAndOfTheAssetWithEmptySectionsHidden() {
        View info = trackInfo(2, "Live radio");
        assertEquals("Live radio\n\nepisode1.wav", Screens.text(info, R.id.title_text));
        // The listener count varies, so only the fixed start and end of the stream status are
        // compared.
        String status = Screens.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: "));
        assertTrue(status, status.endsWith("\nMax listeners: 32\nBitrate: 64 kbps"));
        // Artist, album and year stay hidden for the stream.
        assertFalse(Screens.shows(info, R.id.artist_text));
        assertFalse(Screens.shows(info, R.id.album_heading));
        assertFalse(Screens.shows(info, R.id.year_line));
        assertEquals("The station live stream", Screens.text(info, R.id.description_text));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run();
        assertFalse(dialog().isShowing());

        info = trackInfo(0, "Quiet start");
        assertEquals("Quiet start", Screens.text(info, R.id.title_text));
        // The asset shows neither stream status nor artist, while its description is shown.
        assertFalse(Screens.shows(info, R.id.shoutcast_heading));
        assertFalse(Screens.shows(info, R.id.artist_heading));
        assertEquals("A second of silence from the app", Screens.text(info, R.id.description_text));
        assertTrue(Screens.shows(info, R.id.description_text));
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        Screens.clickOption(a, R.id.share);
        // With nothing playing, the menu share carries neither a track title nor a URL.
        assertEquals("Listening to Audio", shared());
        Screens.clickRowMenu(a, 2, "Share");
        // A row share names that row's track and its URL even though it isn't playing.
        assertEquals("Listening to Live radio http://localhost:8089/stream", shared());
        Screens.clickRow(a, 1);
        Screens.clickOption(a, R.id.share);
        // Once row 1 plays, the menu share uses the current track and EPISODE.
        assertEquals("Listening to Episode one " + EPISODE, shared());
    }

    @Test
    public void setsARingtoneAfterBothPermissionStepsAndRefusesTheStream() {
        // Mounted storage lets the service write the file; the errored WRITE_SETTINGS op makes the
        // screen ask for settings access first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = a.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Collects every RINGTONE_SET broadcast, used below as a count of successful sets.
        List<Intent> set = Device.listen("net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_SET");

        Screens.clickRowMenu(a, 0, "Set as ringtone");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run();
        // Without settings access, the screen opens the system's manage write settings screen for
        // a result.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result arrives, so the screen moves on to the storage
        // permission request.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Device.run();

        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        // No set may happen while the storage permission is still pending.
        assertTrue(set.isEmpty());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting and delivering the result lets the service run, which gives exactly one
        // broadcast and a default ringtone.
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Device.run();
        assertEquals(1, set.size());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

        // The stream is refused on the screen with a toast, and no further RINGTONE_SET arrives.
        Screens.clickRowMenu(a, 2, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, set.size());
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsAndPlaysTheRemoteTrack() {
        // Both items are picked back to back through onMenuItemSelected, so the cancel is handled
        // before the download has run.
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, Screens.rowMenuItem(a, 1, "Download"));
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, Screens.rowMenuItem(a, 1, "Cancel download"));
        // The downloader is busy with a job ahead, so the download waits in its queue when the
        // cancel comes.
        Device.runQueued(FileDownloader.class);
        // After the queued downloader work runs, the item is CANCELLED and no file is cached.
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(EPISODE).state);
        assertFalse(cache().isCached(EPISODE));

        Screens.clickRowMenu(a, 1, "Download");
        // The file path comes from the cache service; 8044 is the byte count the test expects for
        // the downloaded episode.
        File file = new File(cache().getPath(EPISODE));
        assertTrue(cache().isCached(EPISODE));
        assertEquals(8044, file.length());
        Screens.clickRowMenu(a, 1, "Delete download");
        // Deletion is awaited instead of checked at once, and the cache then reports the track as
        // not cached.
        Screens.await("the file deleted", () -> !file.exists());
        assertFalse(cache().isCached(EPISODE));

        // Download and play leaves the track cached and playing, with its title shown.
        Screens.clickRowMenu(a, 1, "Download and play");
        assertTrue(cache().isCached(EPISODE));
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Episode one", Screens.text(a, R.id.track_title));
    }

    @Test
    public void rowMenuPlaysPausesRestartsAndStopsItsTrack() {
        // The idle asset row offers exactly these items, in this order, with Play last.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Play"), Screens.rowMenu(a, 0));
        Screens.clickRowMenu(a, 0, "Play");
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Quiet start", Screens.text(a, R.id.track_title));
        // Advancing the clock 500 ms while playing means the paused position must be at least 500.
        Device.advance(500);
        Screens.clickRowMenu(a, 0, "Pause");
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        assertTrue(player().getPosition() >= 500);
        Screens.clickRowMenu(a, 0, "Restart");
        assertEquals(0, player().getPosition());
        Screens.clickRowMenu(a, 0, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // With nothing playing, the option only shows a toast.
        Screens.clickOption(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
