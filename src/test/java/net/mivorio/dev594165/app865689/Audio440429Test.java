/*
 * Robolectric tests for the Audio440429 screen, which lists three fixed tracks and has no refresh
 * item. Each test opens it with Screens.start, drives rows, buttons, options, row menus and
 * dialogs, and checks the AudioService and AudioCacheService from Device.service together with the
 * shadows' toasts, dialogs, intents and permission requests. Rows are addressed by position: 0 is
 * "Quiet start", 1 is "Episode two" and 2 is "Live radio". Work started by a click is finished
 * with Device.run, Device.runQueued or Screens.await before anything is asserted.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio440429Test {

    /**
     * Cache key of "Episode two" in row 1; its downloaded file must be 12044 bytes.
     */
    private static final String EPISODE = "http://localhost:8089/audio/episode2.wav";

    @Test
    public void opensWithItsTracksAndIdleControls() {
        Audio440429 a = Screens.start(Audio440429.class).get();
        assertEquals("Audio 440429", String.valueOf(a.getSupportActionBar().getTitle()));
        assertEquals(Arrays.asList("Quiet start — A second of silence from the app",
                "Episode two — Downloaded from the podcast host", "Live radio — The station live stream"),
                Screens.rows(a));
        // This screen has no refresh option, so the menu lookup returns null.
        assertNull(Screens.options(a).findItem(R.id.refresh));
        assertEquals("No track", Screens.text(a, R.id.track_title));
        assertEquals("0:00", Screens.text(a, R.id.time_current));
        assertEquals("0:00", Screens.text(a, R.id.time_total));
        assertTrue(Screens.shows(a.getWindow().getDecorView(), R.id.play));
        assertFalse(Screens.shows(a.getWindow().getDecorView(), R.id.pause));
    }

    @Test
    public void playsARowPausesResumesStopsAndSteps() {
        Audio440429 a = Screens.start(Audio440429.class).get();
        View screen = a.getWindow().getDecorView();
        // Fetched once and kept for the whole test, unlike the per-call lookups elsewhere.
        AudioService service = Device.service(AudioService.class);
        Screens.clickRow(a, 0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Quiet start", Screens.text(a, R.id.track_title));
        assertEquals("0:01", Screens.text(a, R.id.time_total));
        assertTrue(Screens.shows(screen, R.id.pause));
        assertFalse(Screens.shows(screen, R.id.play));

        Screens.click(a, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(Screens.shows(screen, R.id.play));
        Screens.click(a, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(Screens.shows(screen, R.id.pause));

        // After stop, the track title is empty, not the "No track" text shown at launch.
        Screens.clickOption(a, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(Screens.shows(screen, R.id.play));
        assertEquals("", Screens.text(a, R.id.track_title));

        // Next after a stop moves from index 0 to 1, and prev then returns to 0 with the player
        // Playing.
        Screens.click(a, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Episode two", Screens.text(a, R.id.track_title));
        Screens.click(a, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Quiet start", Screens.text(a, R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuOutliveTheScreen() {
        ActivityController<Audio440429> controller = Screens.start(Audio440429.class);
        Audio440429 a = controller.get();
        // Shuffle is toggled until the order changes, so the first shown row differs from the
        // stored order.
        Screens.shuffleUntilReordered(a);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        final List<String> shown = Screens.shownRows(a);
        assertEquals(Screens.rows(a).subList(0, shown.size()), shown);
        Screens.clickRow(a, 0);
        assertTrue(shown.get(0), shown.get(0).startsWith(Screens.text(a, R.id.track_title) + " — "));
        assertTrue(Screens.options(a).findItem(R.id.shuffle_mode_on).isChecked());
        // The shuffle indicator turns shuffle off again.
        Screens.click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The repeat indicator cycles single, then all, then off, and the off item becomes the
        // checked one in the menu.
        Screens.click(a, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        Screens.click(a, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        Screens.click(a, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.options(a).findItem(R.id.repeat_mode_off).isChecked());

        // Shuffle on and single repeat set from the menu reach the service once a row is played.
        Screens.clickOption(a, R.id.shuffle_mode_on);
        Screens.clickOption(a, R.id.repeat_mode_single);
        Screens.clickRow(a, 0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Device.service(AudioService.class).getRepeatMode());
        // The recreate makes a new activity, so a is fetched again, and Device.run lets it restore
        // its state.
        controller.recreate();
        a = controller.get();
        Device.run();
        Menu menu = Screens.options(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The indicator continues its cycle from the restored single mode, so the next press gives
        // all-songs repeat.
        Screens.click(a, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheStreamAndOfTheAssetHidesEmptySections() {
        Audio440429 a = Screens.start(Audio440429.class).get();
        Screens.clickRowMenu(a, 2, "Track info");
        // For the stream, the title text holds the row title, a blank line, then the title of the
        // stream's current item.
        View info = infoDialog("Live radio\n\nepisode1.wav");
        // The counts are matched as digits, since they vary from run to run.
        assertTrue(Screens.text(info, R.id.shoutcast_text).matches("Stream is online\nListeners: \\d+ \\(\\d+ unique\\)\n"
                + "Peak listeners: \\d+\nMax listeners: 32\nBitrate: 64 kbps"));
        assertEquals("The station live stream", Screens.text(info, R.id.description_text));
        assertFalse(Screens.shows(info, R.id.artist_heading));
        assertFalse(Screens.shows(info, R.id.year_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.clickRowMenu(a, 0, "Track info");
        info = infoDialog("Quiet start");
        assertEquals("A second of silence from the app", Screens.text(info, R.id.description_text));
        assertTrue(Screens.shows(info, R.id.description_heading));
        assertFalse(Screens.shows(info, R.id.shoutcast_heading));
        assertFalse(Screens.shows(info, R.id.shoutcast_text));
        assertFalse(Screens.shows(info, R.id.album_line));
    }

    /**
     * Waits for a showing AlertDialog whose title text equals the given title exactly, which also
     * keeps the dialog just closed from being returned.
     */
    private static View infoDialog(String title) {
        Screens.await("track info " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(Screens.text(Screens.view(ShadowDialog.getLatestDialog()), R.id.title_text)));
        return Screens.view(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sharesFromTheMenuAndFromTheRowMenu() {
        Audio440429 a = Screens.start(Audio440429.class).get();
        Screens.clickOption(a, R.id.share);
        assertEquals("Listening to Audio", shared(a));
        Screens.clickRowMenu(a, 1, "Share");
        // Sharing the episode appends its remote address, while sharing the asset in row 0 adds
        // none; with row 1 playing, the menu's share gives the same text as the row menu.
        assertEquals("Listening to Episode two http://localhost:8089/audio/episode2.wav", shared(a));
        Screens.clickRowMenu(a, 0, "Share");
        assertEquals("Listening to Quiet start", shared(a));
        Screens.clickRow(a, 1);
        Screens.clickOption(a, R.id.share);
        assertEquals("Listening to Episode two http://localhost:8089/audio/episode2.wav", shared(a));
    }

    private static String shared(Activity a) {
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share intent must be plain text.
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void setsARingtoneAfterBothPermissionStepsAndRefusesTheStream() {
        Audio440429 a = Screens.start(Audio440429.class).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The switch is off first, so the row action shows the explanation dialog.
        mayWriteSettings(a, false);
        // Registered before the request; the count is 0 after the settings step, 1 after storage
        // is granted, and still 1 after the stream is refused.
        List<Intent> set = Device.listen("net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_SET");
        Screens.clickRowMenu(a, 0, "Set as ringtone");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission to modify system settings is needed to set the sound.",
                Screens.text(Screens.view(ask), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());

        mayWriteSettings(a, true);
        // Allowed before the result comes back, so the activity goes on to request storage access.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Device.run();
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        assertTrue(set.isEmpty());
        // The shadow only records the request, so the test grants it and hands the answer to the
        // activity itself.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Device.run();
        assertEquals(1, set.size());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

        // The live stream in row 2 is refused with a toast and sends no further broadcast.
        Screens.clickRowMenu(a, 2, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, set.size());
    }

    /** The device's "modify system settings" switch for the app. */
    private static void mayWriteSettings(Activity a, boolean allowed) {
        // MODE_ALLOWED for true and MODE_ERRORED for false.
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void cancelsDownloadsDeletesAndPlaysTheDownloadOfTheRemoteTrack() {
        Audio440429 a = Screens.start(Audio440429.class).get();
        AudioCacheService cache = Device.service(AudioCacheService.class);
        AudioService player = Device.service(AudioService.class);
        // Both items are selected with no queued work run in between; runQueued then runs the
        // downloader's queue, and the episode ends CANCELLED and not cached.
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, Screens.rowMenuItem(a, 1, "Download"));
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, Screens.rowMenuItem(a, 1, "Cancel download"));
        // The downloader is busy with a job ahead, so the cancel meets the download still queued.
        Device.runQueued(FileDownloader.class);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(EPISODE).state);
        assertFalse(cache.isCached(EPISODE));

        // A full download writes 12044 bytes, and deleting it removes the file from disk.
        Screens.clickRowMenu(a, 1, "Download");
        Screens.await("the download", () -> cache.isCached(EPISODE));
        File file = new File(cache.getPath(EPISODE));
        assertEquals(12044, file.length());
        Screens.clickRowMenu(a, 1, "Delete download");
        Screens.await("the delete", () -> !cache.isCached(EPISODE));
        assertFalse(file.exists());

        // Download and play plays from the cache, so isStreaming is false.
        Screens.clickRowMenu(a, 1, "Download and play");
        Screens.await("playing the download", () -> player.isPlaying());
        assertTrue(cache.isCached(EPISODE));
        assertFalse(player.isStreaming());
        assertEquals("Episode two", Screens.text(a, R.id.track_title));
    }

    @Test
    public void rowMenuPlaysPausesRestartsAndStopsItsTrack() {
        Audio440429 a = Screens.start(Audio440429.class).get();
        AudioService player = Device.service(AudioService.class);
        // Row 1's menu offers Pause only while its own track plays, and row 0's menu still lacks
        // it.
        assertFalse(Screens.rowMenu(a, 1).contains("Pause"));
        Screens.clickRowMenu(a, 1, "Play");
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals("Episode two", Screens.text(a, R.id.track_title));
        assertTrue(Screens.rowMenu(a, 1).containsAll(Arrays.asList("Pause", "Stop", "Restart")));
        assertFalse(Screens.rowMenu(a, 0).contains("Pause"));

        // 1100 ms of playback shows as 0:01 once paused, since the display counts whole seconds.
        Device.advance(1100);
        Screens.clickRowMenu(a, 1, "Pause");
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertEquals("0:01", Screens.text(a, R.id.time_current));
        // Restart returns the position to 0 and the display to 0:00, and Stop brings back the play
        // button.
        Screens.clickRowMenu(a, 1, "Restart");
        assertEquals(0, player.getPosition());
        assertEquals("0:00", Screens.text(a, R.id.time_current));
        Screens.clickRowMenu(a, 1, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertTrue(Screens.shows(a.getWindow().getDecorView(), R.id.play));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Audio440429 a = Screens.start(Audio440429.class).get();
        // With no track ever played, this option only shows a toast.
        Screens.clickOption(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
