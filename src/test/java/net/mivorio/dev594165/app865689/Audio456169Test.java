/*
 * Robolectric tests that drive the Audio456169 screen the way a user would and check what it
 * shows, using Screens helpers for clicks, menus, rows and waits, and Device helpers for services,
 * queued work, the clock and local broadcasts. Each test launches the activity, which fetches and
 * expands its playlist from the HTTP server that StandInServer starts, then plays row 0.
 * Assertions read views, toasts, dialogs, started intents and the AudioService instance that
 * Device holds. After any click that hands work to a service, Device.run has to be called before
 * asserting, or the state checked is the one from before the click.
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
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio456169Test {

    /**
     * Prefix of the playlist manager's broadcast actions: a name such as PLAYLIST_LOADED is
     * appended to it and the result is passed to Device.listen.
     */
    private static final String PM = "net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.broadcast.";
    /**
     * URI of row 0. It is also the AudioCacheService key in the download test, and the text the
     * share action appends for this row.
     */
    private static final String EPISODE = "http://localhost:8089/audio/episode1.wav";
    /**
     * Expected rows in list order, each as "title — description": two remote episodes, an asset
     * row and the live stream row. The 8044 bytes of episode1 are also the file length the
     * download test checks.
     */
    private static final List<String> ROWS = Arrays.asList("episode1.wav — episode1.wav, 8044 bytes",
            "episode2.wav — episode2.wav, 12044 bytes", "Quiet start — A second of silence from the app",
            "Live radio — The station live stream");

    /**
     * Returns the AudioService that Device runs, so tests can check player state directly instead
     * of through the views.
     */
    private static AudioService player() {
        return Device.service(AudioService.class);
    }

    /**
     * True when the view with this id is shown anywhere under the activity's decor view.
     */
    private static boolean shows(Activity a, int id) {
        return Screens.shows(a.getWindow().getDecorView(), id);
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call checks exactly one
     * share. It asserts the intent is ACTION_SEND and returns its text extra.
     */
    private static String shared(Activity a) {
        final Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** What the user chose on the system's "modify system settings" screen. */
    private static void canWrite(Activity a, boolean allowed) {
        // Sets the WRITE_SETTINGS app-op on the AppOpsManager shadow; Settings.System.canWrite
        // reads this mode, so MODE_ERRORED makes the screen treat the permission as refused.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Confirms that the shadow's mode actually reached canWrite before the test relies on it.
        assertEquals(allowed, Settings.System.canWrite(a));
    }

    private static View awaitInfo(String title) {
        // Waits until the latest dialog is a showing AlertDialog whose title text starts with the
        // given title. startsWith is used because the title text can run on over more lines, such
        // as "Live radio\n\nepisode1.wav".
        Screens.await("track info of " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && Screens.text(Screens.view(ShadowDialog.getLatestDialog()), R.id.title_text).startsWith(title));
        return Screens.view(ShadowDialog.getLatestDialog());
    }

    /** A fresh launch with the player stopped: controls idle until the list comes, then row 0 plays. */
    @Test
    public void opensIdleExpandsSavesThenLoadsItsFeedAndPlaysTheFirstRow() {
        StandInServer.start();
        Device.install();
        ActivityController<Audio456169> c = Robolectric.buildActivity(Audio456169.class,
                Screens.launcher(Audio456169.class)).setup();
        Audio456169 a = c.get();
        assertEquals("Audio 456169", String.valueOf(a.getSupportActionBar().getTitle()));
        // These checks run before the list has arrived, so no track is set yet and the play button
        // is shown.
        assertEquals("No track", Screens.text(a, R.id.track_title));
        assertEquals("0:00", Screens.text(a, R.id.time_current));
        assertEquals("0:00", Screens.text(a, R.id.time_total));
        assertTrue(shows(a, R.id.play));
        assertFalse(shows(a, R.id.pause));
        Screens.awaitList(a);
        assertEquals(ROWS, Screens.rows(a));
        // Once the list is shown, the expanded playlist has already been written and its status
        // reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio456169_PlaylistManager.readStatus(a));
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("episode1.wav", Screens.text(a, R.id.track_title));
        assertTrue(shows(a, R.id.pause));

        // The first activity is torn down, and Device.run then lets any remaining service work
        // finish before the second launch.
        c.pause().stop().destroy();
        Device.run();
        // The listener is registered before the second launch so it catches that launch's
        // broadcasts.
        final List<Intent> heard = Device.listen(PM + "PLAYLIST_LOADED", PM + "PLAYLIST_EXPANDED");
        a = Robolectric.buildActivity(Audio456169.class, Screens.launcher(Audio456169.class)).setup().get();
        Screens.awaitList(a);
        // Only PLAYLIST_LOADED is heard and no PLAYLIST_EXPANDED, so the second launch reads the
        // saved list and does not expand the feed again.
        assertEquals(1, heard.size());
        assertEquals(PM + "PLAYLIST_LOADED", heard.get(0).getAction());
        assertEquals(ROWS, Screens.rows(a));
        assertEquals("episode1.wav", Screens.text(a, R.id.track_title));
    }

    @Test
    public void playsARowThenPausesResumesStepsAndStopsFromTheMenu() {
        final Audio456169 a = Screens.start(Audio456169.class).get();
        // Row 1 is episode2.wav; clicking it switches playback to that row.
        Screens.clickRow(a, 1);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("episode2.wav", Screens.text(a, R.id.track_title));
        // The total time is shown as minutes and seconds, so this track's length shows as 0:01.
        assertEquals("0:01", Screens.text(a, R.id.time_total));
        assertTrue(shows(a, R.id.pause));
        assertFalse(shows(a, R.id.play));

        // Pause and play swap which of the two buttons is visible, and the service state follows
        // each click.
        Screens.click(a, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        assertTrue(shows(a, R.id.play));
        Screens.click(a, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertTrue(shows(a, R.id.pause));

        // Next moves from row 1 to row 2 ("Quiet start"), and prev moves back to row 1.
        Screens.click(a, R.id.next);
        assertEquals("Quiet start", Screens.text(a, R.id.track_title));
        Screens.click(a, R.id.prev);
        assertEquals("episode2.wav", Screens.text(a, R.id.track_title));

        // Stop comes from the options menu. It also resets the current time display to 0:00.
        Screens.clickOption(a, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertTrue(shows(a, R.id.play));
        assertEquals("0:00", Screens.text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptWhenRemade() {
        final ActivityController<Audio456169> controller = Screens.start(Audio456169.class);
        final Audio456169 a = controller.get();
        Screens.clickOption(a, R.id.stop);
        Screens.shuffleUntilReordered(a);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The visible rows must be the first rows of the full, now shuffled list, so the screen
        // and the list agree on order.
        final List<String> shown = Screens.shownRows(a);
        assertEquals(Screens.rows(a).subList(0, shown.size()), shown);
        Screens.clickRow(a, 0);
        // Row 0 of the shuffled list must be the track that starts, which is shown by its text
        // beginning with the playing title followed by " — ".
        assertTrue(shown.get(0), shown.get(0).startsWith(Screens.text(a, R.id.track_title) + " — "));
        // A click on the repeat indicator sets ONE_TRACK; the options menu then switches the mode
        // to ALL_TRACKS.
        Screens.click(controller.get(), R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        Screens.clickOption(controller.get(), R.id.repeat_mode_all);

        // recreate() rebuilds the activity; the menu check marks and the service's modes must both
        // survive it.
        controller.recreate();
        Screens.awaitList(controller.get());
        final Menu menu = Screens.options(controller.get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        Screens.clickOption(controller.get(), R.id.shuffle_mode_off);
        assertTrue(Screens.options(controller.get()).findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void trackInfoOfTheStreamAndTheAssetHidesEmptySections() {
        final Audio456169 a = Screens.start(Audio456169.class).get();
        // Row 3 is the live stream; its row context menu opens the track info dialog.
        Screens.clickRowMenu(a, 3, "Track info");
        View info = awaitInfo("Live radio");
        assertEquals("Live radio\n\nepisode1.wav", Screens.text(info, R.id.title_text));
        final String status = Screens.text(info, R.id.shoutcast_text);
        // The listener count changes, so only the text around it is checked.
        assertTrue(status, status.startsWith("Stream is online\nListeners: "));
        assertTrue(status, status.endsWith("\nMax listeners: 32\nBitrate: 64 kbps"));
        assertEquals("The station live stream", Screens.text(info, R.id.description_text));
        // Artist, album and year have no values for the stream, so their whole sections are
        // hidden.
        assertFalse(Screens.shows(info, R.id.artist_heading));
        assertFalse(Screens.shows(info, R.id.album_text));
        assertFalse(Screens.shows(info, R.id.year_line));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK click so the dialog has closed before the next check.
        Device.run();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Screens.clickRowMenu(a, 2, "Track info");
        info = awaitInfo("Quiet start");
        assertEquals("Quiet start", Screens.text(info, R.id.title_text));
        // The asset row has no stream status, so the stream status section is hidden along with
        // the empty artist section.
        assertFalse(Screens.shows(info, R.id.shoutcast_heading));
        assertFalse(Screens.shows(info, R.id.artist_text));
        assertEquals("A second of silence from the app", Screens.text(info, R.id.description_text));
    }

    @Test
    public void sharesFromTheMenuAndFromTheRowMenu() {
        final Audio456169 a = Screens.start(Audio456169.class).get();
        Screens.clickOption(a, R.id.share);
        // The options-menu share uses the current track, which is row 0 after launch, and appends
        // its URI.
        assertEquals("Listening to episode1.wav " + EPISODE, shared(a));
        Screens.clickRowMenu(a, 2, "Share");
        // The asset row's share text has no URI after the title.
        assertEquals("Listening to Quiet start", shared(a));
        Screens.clickRowMenu(a, 3, "Share");
        // The stream row's share text ends with the stream's URL.
        assertEquals("Listening to Live radio http://localhost:8089/stream", shared(a));
    }

    @Test
    public void setsARingtoneAfterThePermissionStepsAndRefusesALiveStream() {
        // External storage is reported as mounted before launch, so the ringtone flow can reach
        // its storage permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Audio456169 a = Screens.start(Audio456169.class).get();
        // Write-settings access starts out refused, so choosing the ringtone action first shows
        // the explanation dialog.
        canWrite(a, false);
        Screens.clickRowMenu(a, 2, "Set as ringtone");
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission to modify system settings is needed to set the sound.",
                Screens.text(Screens.view(ask), android.R.id.message));
        // The positive button opens the system's manage-write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run();
        final ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Access is granted before the result is delivered, as if the user had allowed it on that
        // screen. The activity then moves on to request storage permission.
        canWrite(a, true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Device.run();
        final ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(storage.requestedPermissions));
        // No ringtone has been written yet, because storage permission is still pending.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        // Robolectric never answers a permission request on its own, so the grant is made on the
        // shadow and the result is delivered to the activity by hand.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Device.run();
        // With both permissions in place, the default ringtone URI is now set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

        Screens.clickRowMenu(a, 3, "Set as alarm sound");
        // A live stream is refused with a toast, and the alarm URI stays unset.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refreshShowsTheSpinnerExpandsTheListAndHidesTheSpinner() {
        final Audio456169 a = Screens.start(Audio456169.class).get();
        // The listener is registered before the refresh so its PLAYLIST_EXPANDED broadcast is
        // caught.
        final List<Intent> expanded = Device.listen(PM + "PLAYLIST_EXPANDED");
        final MenuItem refresh = Screens.options(a).findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        // The item is selected directly through onMenuItemSelected, which makes the activity swap
        // in a ProgressBar as the action view while the list reloads.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        Device.run();
        // Exactly one expansion is heard, the rows are unchanged, and the spinner is removed again
        // afterwards.
        assertEquals(1, expanded.size());
        assertEquals(ROWS, Screens.rows(a));
        assertNull(refresh.getActionView());
    }

    /** A reload that puts an episode before the playing one keeps the playing one current. */
    @Test
    public void refreshWhileAnEpisodePlaysKeepsItCurrentAndThenPlaysTheNextTrack() throws IOException {
        final Audio456169 a = Screens.start(Audio456169.class).get();
        Screens.clickRow(a, 1);
        // The reload inserts an episode before the playing one, so the current index moves from 1
        // to 2 and still points at episode2.wav.
        Screens.refreshWithAnEpisodeFirst(a);
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        assertEquals("episode2.wav", player().getCurrentItem().title);
        // Advancing 2000 ms runs past the end of episode2 (shown as 0:01). Playback then moves to
        // the next row, which is now "Quiet start".
        Device.advance(2000);
        assertEquals("Quiet start", Screens.text(a, R.id.track_title));
    }

    @Test
    public void downloadsDeletesDownloadsAndPlaysAndCancelsTheRemoteTrack() {
        final Audio456169 a = Screens.start(Audio456169.class).get();
        final AudioCacheService cache = Device.service(AudioCacheService.class);
        // Playback is stopped first. The row menu actions are then checked on their own, without a
        // track already playing.
        Screens.clickOption(a, R.id.stop);
        Screens.clickRowMenu(a, 0, "Download");
        Screens.await("the download", () -> cache.isCached(EPISODE));
        final File file = new File(cache.getPath(EPISODE));
        // 8044 bytes matches the size listed for this episode in ROWS.
        assertEquals(8044, file.length());
        Screens.clickRowMenu(a, 0, "Delete download");
        Screens.await("the delete", () -> !cache.isCached(EPISODE));
        assertFalse(file.exists());

        // "Download and play" ends with the track playing from the cached file rather than as a
        // stream.
        Screens.clickRowMenu(a, 0, "Download and play");
        Screens.await("playing the download", () -> player().isPlaying());
        assertTrue(cache.isCached(EPISODE));
        assertFalse(player().isStreaming());
        assertEquals("episode1.wav", Screens.text(a, R.id.track_title));

        // The file is deleted again so that "Download" queues a new job.
        Screens.clickRowMenu(a, 0, "Delete download");
        Screens.await("the delete", () -> !cache.isCached(EPISODE));
        // Cancelled while it waits behind a job that keeps the downloader busy (a small file from
        // localhost is done before a cancel could catch it running).
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, Screens.rowMenuItem(a, 0, "Download"));
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, Screens.rowMenuItem(a, 0, "Cancel download"));
        // Runs the FileDownloader's queued commands. The cancel is handled before the download
        // job's work starts, so the item ends CANCELLED and no file is written.
        Device.runQueued(FileDownloader.class);
        Screens.await("the cancel", () -> cache.getItem(EPISODE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(file.exists());
    }

    @Test
    public void rowMenuPlaysPausesRestartsAndStopsItsTrack() {
        final Audio456169 a = Screens.start(Audio456169.class).get();
        // Before the row plays, its menu offers no Pause.
        assertFalse(Screens.rowMenu(a, 2).contains("Pause"));
        Screens.clickRowMenu(a, 2, "Play");
        assertEquals("Quiet start", Screens.text(a, R.id.track_title));
        // Once row 2 plays, only its own menu gains Pause, Stop and Restart; row 0's menu does
        // not.
        assertTrue(Screens.rowMenu(a, 2).containsAll(Arrays.asList("Pause", "Stop", "Restart")));
        assertFalse(Screens.rowMenu(a, 0).contains("Pause"));

        // The clock moves 400 ms, so the pause position is at least 400 and below 1000, the row's
        // one second of length.
        Device.advance(400);
        Screens.clickRowMenu(a, 2, "Pause");
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        final int at = player().getPosition();
        assertTrue(String.valueOf(at), at >= 400 && at < 1000);
        // While paused, moving the clock another 300 ms leaves the position unchanged.
        Device.advance(300);
        assertEquals(at, player().getPosition());
        Screens.clickRowMenu(a, 2, "Restart");
        // Restart seeks back to 0. Stop then leaves the service stopped with the play button
        // shown.
        assertEquals(0, player().getPosition());
        Screens.clickRowMenu(a, 2, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertTrue(shows(a, R.id.play));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        final Audio456169 a = Screens.start(Audio456169.class).get();
        // The only effect checked is the toast saying there is no current track.
        Screens.clickOption(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
