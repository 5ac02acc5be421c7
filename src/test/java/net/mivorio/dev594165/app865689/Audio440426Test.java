/*
 * Robolectric tests that drive the Audio440426 screen the way a user would, through list rows,
 * transport buttons, options and row context menus, dialogs and share intents, and then check the
 * outcome on the AudioService and AudioCacheService returned by Device.service. Broadcasts are
 * captured with Device.listen, and toasts, dialogs and started activities are read through
 * Robolectric shadows. Most tests open the screen with Screens.start, act, and then call
 * Device.run or Screens.await before asserting, so that queued work and broadcasts have landed
 * first. Rows are addressed by position: 0 and 1 are the episodes, 2 is "Quiet start" and 3 is
 * "Live radio".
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
public class Audio440426Test {

    /**
     * Prefix of the playlist manager's broadcast actions; a suffix such as PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED completes the action name that Device.listen subscribes to.
     */
    private static final String PM = "net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.";
    /**
     * Cache key of row 0, used with isCached, getPath and getItem; its downloaded file must be
     * 8044 bytes, the size shown in the first entry of ROWS.
     */
    private static final String EPISODE = "http://localhost:8089/audio/episode1.wav";
    /**
     * Cache key of the live stream in row 3, whose cache state the sync test follows from NONE to
     * STREAMING.
     */
    private static final String STREAM = "http://localhost:8089/stream";
    /**
     * The expected rows in display order, each as "title — description", where the episodes'
     * descriptions carry their byte sizes; tests compare Screens.rows against this whole list, so
     * order matters.
     */
    private static final List<String> ROWS = Arrays.asList("episode1.wav — episode1.wav, 8044 bytes",
            "episode2.wav — episode2.wav, 12044 bytes", "Quiet start — A second of silence from the app",
            "Live radio — The station live stream");

    /**
     * Looked up on every call rather than kept in a field, so assertions made after a recreate
     * reach whatever Device.service returns at that moment.
     */
    private static AudioService player() {
        return Device.service(AudioService.class);
    }

    /**
     * Searches from the window's decor view, so a control is found wherever it sits in the
     * activity's window.
     */
    private static boolean shows(Activity a, int id) {
        return Screens.shows(a.getWindow().getDecorView(), id);
    }

    /**
     * Each call takes the next started activity off the shadow's queue, so it must follow exactly
     * one share action; if nothing was started, send is null and the test fails at getAction.
     */
    private static String shared(Activity a) {
        final Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The user's answer on the system's "modify system settings" screen. */
    private static void writeSettings(Activity a, int mode) {
        // Sets the write-settings app op for this process's uid and package on the shadow service;
        // the ringtone test passes MODE_ERRORED before asking and MODE_ALLOWED before handing back
        // the settings result.
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), mode);
    }

    /**
     * Polls until the latest dialog is a showing AlertDialog whose title text starts with the
     * given title, which keeps an earlier dialog that is still the latest from being taken; it
     * uses startsWith because the stream's title text continues with more text after the track
     * title.
     */
    private static AlertDialog awaitInfo(String title) {
        Screens.await("track info of " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && Screens.text(Screens.view(ShadowDialog.getLatestDialog()), R.id.title_text).startsWith(title));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsFeedExpandedSavedThenLoadedAndIdleControls() {
        // The first launch expands the feed and stores the playlist, which the SAVED status shows.
        final ActivityController<Audio440426> first = Screens.start(Audio440426.class);
        assertEquals(ROWS, Screens.rows(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audio440426_PlaylistManager.readStatus(first.get()));
        // The first activity is torn down and its pending work drained before listening, so the
        // broadcasts of the first launch are not counted below.
        first.pause().stop().destroy();
        Device.run();
        // Registered before the second launch; exactly one broadcast, PLAYLIST_LOADED, must
        // arrive, meaning the saved playlist is loaded and not expanded again.
        final List<Intent> heard = Device.listen(PM + "PLAYLIST_LOADED", PM + "PLAYLIST_EXPANDED");
        final Audio440426 a = Robolectric.buildActivity(Audio440426.class, Screens.launcher(Audio440426.class))
                .setup().get();
        // Waits for the list because the load finishes after setup returns.
        Screens.awaitList(a);
        assertEquals(1, heard.size());
        assertEquals(PM + "PLAYLIST_LOADED", heard.get(0).getAction());
        assertEquals("Audio 440426", String.valueOf(a.getSupportActionBar().getTitle()));
        assertEquals(ROWS, Screens.rows(a));
        // The idle controls: no track, both times at zero, play shown and pause hidden.
        assertEquals("No track", Screens.text(a, R.id.track_title));
        assertEquals("0:00", Screens.text(a, R.id.time_current));
        assertEquals("0:00", Screens.text(a, R.id.time_total));
        assertTrue(shows(a, R.id.play));
        assertFalse(shows(a, R.id.pause));
    }

    @Test
    public void autoPlayTrackOfTheLaunchStartsThatTrackOnceTheListIsThere() {
        // Both run before the activity is built, since this test builds it directly instead of
        // going through Screens.start.
        StandInServer.start();
        Device.install();
        // The AutoPlayTrack extra 2 picks row 2, which is why the title then reads "Quiet start".
        final ActivityController<Audio440426> controller = Robolectric.buildActivity(Audio440426.class,
                Screens.launcher(Audio440426.class).putExtra("AutoPlayTrack", 2)).setup();
        Screens.awaitList(controller.get());
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Quiet start", Screens.text(controller.get(), R.id.track_title));

        // Stopped, then remade (as on rotation): the launch's track does not start again.
        Screens.clickOption(controller.get(), R.id.stop);
        // The remade activity gets the same launch intent with the extra, yet the player stays
        // Stopped.
        controller.recreate();
        Screens.awaitList(controller.get());
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
    }

    @Test
    public void playsARowThenPausesResumesStepsAndStopsFromTheMenu() {
        final Audio440426 a = Screens.start(Audio440426.class).get();
        // Row 0 plays episode1.wav, whose total time reads 0:01, and the play button is swapped
        // for pause.
        Screens.clickRow(a, 0);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("episode1.wav", Screens.text(a, R.id.track_title));
        assertEquals("0:01", Screens.text(a, R.id.time_total));
        assertTrue(shows(a, R.id.pause));
        assertFalse(shows(a, R.id.play));

        Screens.click(a, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        assertTrue(shows(a, R.id.play));
        Screens.click(a, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertTrue(shows(a, R.id.pause));

        // Next and prev step through list order: row 0, then 1, then back to 0.
        Screens.click(a, R.id.next);
        assertEquals("episode2.wav", Screens.text(a, R.id.track_title));
        Screens.click(a, R.id.prev);
        assertEquals("episode1.wav", Screens.text(a, R.id.track_title));

        // Stop from the options menu also resets the elapsed time to 0:00.
        Screens.clickOption(a, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertTrue(shows(a, R.id.play));
        assertEquals("0:00", Screens.text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptWhenRemade() {
        final ActivityController<Audio440426> controller = Screens.start(Audio440426.class);
        final Audio440426 a = controller.get();
        // Toggles shuffle until the shown order differs, so the checks below do not pass on an
        // unchanged order by chance.
        Screens.shuffleUntilReordered(a);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The visible rows must equal the first rows of the full list, so Screens.rows reports the
        // shuffled order and not the stored one.
        final List<String> shown = Screens.shownRows(a);
        assertEquals(Screens.rows(a).subList(0, shown.size()), shown);
        Screens.clickRow(a, 0);
        // Clicking the first shown row plays the track whose title begins that row.
        assertTrue(shown.get(0), shown.get(0).startsWith(Screens.text(a, R.id.track_title) + " — "));
        // One press of the repeat indicator selects single-track repeat, and the menu then
        // switches it to all tracks.
        Screens.click(controller.get(), R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        Screens.clickOption(controller.get(), R.id.repeat_mode_all);

        // After the recreate, both the checked menu items and the service's modes must still be
        // SHUFFLE and ALL_TRACKS.
        controller.recreate();
        Screens.awaitList(controller.get());
        Menu menu = Screens.options(controller.get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // Turning shuffle off from the menu updates the checked item and the service to
        // SEQUENTIAL.
        Screens.clickOption(controller.get(), R.id.shuffle_mode_off);
        assertTrue(Screens.options(controller.get()).findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void trackInfoOfTheStreamAndTheAssetHidesEmptySections() {
        final Audio440426 a = Screens.start(Audio440426.class).get();
        // Row 3 is the live stream; its dialog is opened from the row's context menu.
        Screens.clickRowMenu(a, 3, "Track info");
        View info = Screens.view(awaitInfo("Live radio"));
        assertTrue(Screens.text(info, R.id.title_text).endsWith("episode1.wav"));
        // Only the start and the end of the status are fixed, because the listener count in
        // between varies.
        final String status = Screens.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: "));
        assertTrue(status, status.endsWith("\nMax listeners: 32\nBitrate: 64 kbps"));
        assertEquals("The station live stream", Screens.text(info, R.id.description_text));
        // Sections with no data are hidden: no artist heading, album or year line.
        assertFalse(Screens.shows(info, R.id.artist_heading));
        assertFalse(Screens.shows(info, R.id.album_text));
        assertFalse(Screens.shows(info, R.id.year_line));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closes the dialog and lets its dismissal settle before the next one is awaited.
        Device.run();

        // The asset in row 2 has no stream status, so its shoutcast section is hidden while the
        // description shows.
        Screens.clickRowMenu(a, 2, "Track info");
        info = Screens.view(awaitInfo("Quiet start"));
        assertEquals("Quiet start", Screens.text(info, R.id.title_text));
        assertFalse(Screens.shows(info, R.id.shoutcast_heading));
        assertFalse(Screens.shows(info, R.id.artist_text));
        assertTrue(Screens.shows(info, R.id.description_text));
    }

    @Test
    public void sharesFromTheMenuAndFromTheRowMenu() {
        final Audio440426 a = Screens.start(Audio440426.class).get();
        // With no track chosen, the share text carries no track name.
        Screens.clickOption(a, R.id.share);
        assertEquals("Listening to Audio", shared(a));
        // Sharing the asset adds no URL, while sharing the playing live stream appends its
        // address.
        Screens.clickRowMenu(a, 2, "Share");
        assertEquals("Listening to Quiet start", shared(a));
        Screens.clickRow(a, 3);
        Screens.clickOption(a, R.id.share);
        assertEquals("Listening to Live radio http://localhost:8089/stream", shared(a));
    }

    @Test
    public void setsARingtoneAfterThePermissionStepsAndRefusesALiveStream() {
        // External storage is reported as mounted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Audio440426 a = Screens.start(Audio440426.class).get();
        // Denied first, so the row action shows the explanation dialog instead of setting the
        // sound.
        writeSettings(a, AppOpsManager.MODE_ERRORED);
        Screens.clickRowMenu(a, 2, "Set as ringtone");
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission to modify system settings is needed to set the sound.",
                Screens.text(Screens.view(ask), android.R.id.message));
        // The dialog's positive button opens the system's manage-write-settings screen for a
        // result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run();
        final ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        writeSettings(a, AppOpsManager.MODE_ALLOWED);
        // Permission is granted before the result returns, so the activity moves on to request
        // storage access.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Device.run();
        final ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(storage.requestedPermissions));
        // No ringtone exists until storage is granted.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        // The shadow only records the request, so the test grants the permission and delivers the
        // answer to the activity itself.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Device.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

        // The stream in row 3 is refused with a toast, and the notification sound stays unset.
        Screens.clickRowMenu(a, 3, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refreshShowsTheSpinnerExpandsTheListAndHidesTheSpinner() {
        final Audio440426 a = Screens.start(Audio440426.class).get();
        // Registered before the refresh, so exactly the one expansion it causes is counted.
        final List<Intent> expanded = Device.listen(PM + "PLAYLIST_EXPANDED");
        final MenuItem refresh = Screens.options(a).findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        // Selected directly through onMenuItemSelected; the item's action view becomes a
        // ProgressBar until Device.run lets the expansion finish and remove it.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        Device.run();
        assertEquals(1, expanded.size());
        assertEquals(ROWS, Screens.rows(a));
        assertNull(refresh.getActionView());
    }

    /** A reload that puts an episode before the playing one keeps the playing one current. */
    @Test
    public void refreshWhileAnEpisodePlaysKeepsItCurrentAndThenPlaysTheNextTrack() throws IOException {
        final Audio440426 a = Screens.start(Audio440426.class).get();
        // Row 1 plays episode2.wav; once the reload adds an episode before it, its index becomes
        // 2.
        Screens.clickRow(a, 1);
        Screens.refreshWithAnEpisodeFirst(a);
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        assertEquals("episode2.wav", player().getCurrentItem().title);
        // 2000 ms of playback lets episode2.wav end, and play moves on to the track after it.
        Device.advance(2000);
        assertEquals("Quiet start", Screens.text(a, R.id.track_title));
    }

    @Test
    public void downloadsDeletesDownloadsAndPlaysAndCancelsTheRemoteTrack() {
        final Audio440426 a = Screens.start(Audio440426.class).get();
        final AudioCacheService cache = Device.service(AudioCacheService.class);
        // The file written for row 0 must be 8044 bytes long, and deleting the download removes it
        // from disk.
        Screens.clickRowMenu(a, 0, "Download");
        Screens.await("the download", () -> cache.isCached(EPISODE));
        final File file = new File(cache.getPath(EPISODE));
        assertEquals(8044, file.length());
        Screens.clickRowMenu(a, 0, "Delete download");
        Screens.await("the delete", () -> !cache.isCached(EPISODE));
        assertFalse(file.exists());

        // Download and play plays from the cache, so isStreaming is false.
        Screens.clickRowMenu(a, 0, "Download and play");
        Screens.await("playing the download", () -> player().isPlaying());
        assertTrue(cache.isCached(EPISODE));
        assertFalse(player().isStreaming());
        assertEquals("episode1.wav", Screens.text(a, R.id.track_title));

        Screens.clickRowMenu(a, 0, "Delete download");
        Screens.await("the delete", () -> !cache.isCached(EPISODE));
        // Both items are selected with no queued work run in between, so the cancel can meet the
        // download before it starts.
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, Screens.rowMenuItem(a, 0, "Download"));
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, Screens.rowMenuItem(a, 0, "Cancel download"));
        // The downloader is busy with a job ahead, so the cancel meets the download still queued.
        Device.runQueued(FileDownloader.class);
        Screens.await("the cancel", () -> cache.getItem(EPISODE).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void cacheSyncMarksThePlayingStreamWhenTheScreenComesBack() {
        final ActivityController<Audio440426> controller = Screens.start(Audio440426.class);
        final AudioCacheService cache = Device.service(AudioCacheService.class);
        // Playing the stream in row 3 leaves its cache state at NONE while the screen stays up.
        Screens.clickRow(controller.get(), 3);
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(STREAM).state);
        // The screen is hidden and pending work is drained; coming back runs the sync that marks
        // the stream STREAMING.
        controller.pause().stop();
        Device.run();
        controller.restart().start().resume();
        Screens.await("the cache sync", () -> cache.getItem(STREAM).state == CacheItem.CacheState.STREAMING);
    }

    @Test
    public void rowMenuPlaysPausesRestartsAndStopsItsTrack() {
        final Audio440426 a = Screens.start(Audio440426.class).get();
        // An idle row's menu has no Pause; once row 2 plays, its menu gains Pause, Stop and
        // Restart, while row 3's menu does not.
        assertFalse(Screens.rowMenu(a, 2).contains("Pause"));
        Screens.clickRowMenu(a, 2, "Play");
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Quiet start", Screens.text(a, R.id.track_title));
        assertTrue(Screens.rowMenu(a, 2).containsAll(Arrays.asList("Pause", "Stop", "Restart")));
        assertFalse(Screens.rowMenu(a, 3).contains("Pause"));

        // After 400 ms of playback, pausing keeps a position of at least 400, and Restart returns
        // it to 0.
        Device.advance(400);
        Screens.clickRowMenu(a, 2, "Pause");
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        assertTrue(player().getPosition() >= 400);
        Screens.clickRowMenu(a, 2, "Restart");
        assertEquals(0, player().getPosition());
        Screens.clickRowMenu(a, 2, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertTrue(shows(a, R.id.play));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        final Audio440426 a = Screens.start(Audio440426.class).get();
        // With nothing played yet, this option only shows a toast.
        Screens.clickOption(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
