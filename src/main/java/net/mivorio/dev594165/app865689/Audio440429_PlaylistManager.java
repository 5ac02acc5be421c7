package net.mivorio.dev594165.app865689;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This [service] manages a single instance of Playlist, known as [currentPlaylist].
 * Loading, saving and expanding the playlist is initiated through this service.
 * <p>
 * The action of each intent received by this service is one of the following:
 * <p>
 * LOAD   - to load a new instance of [currentPlaylist] from the specified filename
 * SAVE   - to save [currentPlaylist] to the specified filename
 * EXPAND - to build a new instance of [currentPlaylist] from string array resources specified
 * by the intent's extra parameters. If specified, the
 * expanded [currentPlaylist] is immediately saved to the
 * specified filename.
 * CANCEL - to cancel any loading or expanding of the [currentPlaylist].
 * <p>
 * The outcome of each action is sent as a local broadcast. Any UI components which display
 * [currentPlaylist] or its contents can register for these broadcast actions.
 */
public class Audio440429_PlaylistManager extends IntentService {

    // Action prefixes for intents that can be sent to this service
    public static final String ACTION_PREFIX = "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.";
    /**
     * Every action shares ACTION_PREFIX, so getActionPrefix() can match any request to this
     * service.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent extras of the requests and of the broadcasts
    public static final String EXTRA_FILENAME = "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME";
    /**
     * Carried by LOADED and EXPANDED broadcasts, and by ERROR broadcasts only when a playlist ID
     * is known.
     */
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev594165.app865689.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev594165.app865689.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "net.mivorio.dev594165.app865689.PlaylistManager.extra.STATUS";

    /**
     * Static method to create an Intent to initiate loading [currentPlaylist].
     * <p>
     * filename               Playlist to load
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {

        Intent load = new Intent(Audio440429_PlaylistManager.ACTION_LOAD, null, context,
                Audio440429_PlaylistManager.class);
        load.putExtra(Audio440429_PlaylistManager.EXTRA_FILENAME, filename);
        // An age limit of 0 turns off the staleness check in loadPlaylist, so this intent loads
        // the file however old it is.
        load.putExtra(Audio440429_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return load;
    }

    /**
     * Return the action prefix for intents sent to this service
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Broadcast Actions
    public static final String BROADCAST_ACTION_PREFIX = "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // SharedPreferences file name where the current status is stored
    public static final String PREFERENCE_FILE_KEY = "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager";

    public Audio440429_PlaylistManager() {
        super("Audio440429_PlaylistManager");
    }

    /*
     * The playlist which manager provides access to
     */
    private static Playlist currentPlaylist = null;

    /*
     * The broadcaster used to signal status to the caller.
     */
    private LocalBroadcastManager broadcaster = null;

    // Dedicated loader to load the playlist file
    private volatile Playlist.PlaylistLoader loader = null;

    // Dedicated expander to load the expanded resources
    private volatile Playlist.PlaylistExpander expander = null;

    // The current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set by a CANCEL request; a loading or expanding that is still
    // handled afterwards is reported as cancelled.
    private volatile boolean cancelled = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Create the local broadcaster we will use to send results
        // to UI components
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time. CANCEL is acted on
     * earlier, in onStartCommand, because a queued CANCEL would only arrive here after the LOAD or
     * EXPAND it should stop.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        // Check the action on the intent to figure out what to do.
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            // Save the filename of the playlist we're trying to load
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000
            // ms, one day.
            long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    (long) (24 * 60 * 60 * 1000));

            // An ERROR broadcast sent with a null filename carries no FILENAME extra.
            if (null == filename || "".equals(filename)) {
                // Can't load a playlist without a filename!!!
                setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // Load the playlist and see if we succeeded. We may have been
            // cancelled in between.
            Playlist newPlaylist = loadPlaylist(filename, ageLimit);
            // Checked after loading returns. The flags are set from onStartCommand on the main
            // thread, which is why they are volatile. The cancelled flag is only ever set to true
            // here, so it holds for the rest of this instance's life.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {

                // This task was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);

            } else {

                // Null covers not found, stale, I/O error and a stopped or cancelled loader. The
                // status set by loadPlaylist tells receivers which one happened.
                boolean loaded = newPlaylist != null;
                if (loaded) {

                    // SUCCESS: Broadcast LOADED message
                    if (newPlaylist != null) {

                        Intent broadcast = new Intent();
                        broadcast
                                .setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist() already gets the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                } else {

                    // FAILED: Broadcast PLAYLIST_NOT_LOADED with the status.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Typically NOT_FOUND, STALE or ERROR_LOADING. It stays LOADING if the loader
                    // stopped without raising an error.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Kept so the cancel and error broadcasts below can name the playlist that was being
            // expanded.
            String oldPlaylistId = null;

            setStatus(PlaylistStatus.EXPANDING);

            // Get a copy of the current playlist
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                oldPlaylistId = sourcePlaylist.id;
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            // Get the values from the intent extras to pass to the playlist
            // expander
            Playlist expandedPlaylist = null;
            // All four resource IDs default to 0 when missing. 0 is never a valid resource ID, and
            // getStringArray throws Resources.NotFoundException for it.
            int playlistFilesResId = intent.getIntExtra(
                    "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILES_RES_ID", 0);
            int playlistTitlesResId = intent.getIntExtra(
                    "net.mivorio.dev594165.app865689.PlaylistManager.extra.TITLES_RES_ID", 0);
            int playlistDescriptionsResId = intent
                    .getIntExtra(
                            "net.mivorio.dev594165.app865689.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
            int playlistTracksTypeResId = intent.getIntExtra(
                    "net.mivorio.dev594165.app865689.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename does not, and savePlaylist then
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename)
                    ? false
                    : intent.getBooleanExtra(
                    "net.mivorio.dev594165.app865689.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

            // Cancelled before expansion started. The source playlist is left as current.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, sourcePlaylist.id);
                return;

            } else if (sourcePlaylist != null) {

                final Resources resources = this.getResources();
                if (resources != null) {

                    // Create the expander
                    this.expander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id,
                            sourcePlaylist.name);

                    if (this.expander != null) {

                        // Get the arrays from the string resources
                        String[] files = resources
                                .getStringArray(playlistFilesResId);
                        String[] titles = resources
                                .getStringArray(playlistTitlesResId);
                        String[] descriptions = resources
                                .getStringArray(playlistDescriptionsResId);
                        String[] trackTypes = resources
                                .getStringArray(playlistTracksTypeResId);

                        // Copy the schedule settings and the asset folder from the old copy
                        this.expander.scheduleStart = sourcePlaylist.scheduleStart;
                        this.expander.scheduleInterval = sourcePlaylist.scheduleInterval;
                        this.expander.scheduleEnd = sourcePlaylist.scheduleEnd;
                        this.expander.scheduleMode = sourcePlaylist.scheduleMode;
                        // The play modes too, so a shuffled source comes out shuffled.
                        this.expander.shuffleMode = sourcePlaylist.shuffleMode;
                        this.expander.repeatMode = sourcePlaylist.repeatMode;
                        this.expander.path = sourcePlaylist.folder;

                        expandedPlaylist = this.expander
                                .expand(files, titles, descriptions, trackTypes)
                                .getPlaylist();
                    }
                }
            }

            // Cancellation is tested before success, so a cancelled expansion is never published,
            // even if it produced a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, oldPlaylistId);

            } else if (expandedPlaylist != null) {

                this.setStatus(PlaylistStatus.EXPANDED);

                // Let the AudioService know the playlist was expanded.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // SUCCESS: Send status change broadcast
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting so receivers that read getCurrentPlaylist() see the
                    // expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }

                // Now save it if they want us to
                if (saveAfterExpanding) {

                    // This runs after the EXPANDED broadcast. Success leaves the status at SAVED,
                    // and a failure sends its own ERROR broadcast with ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }

            } else {

                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, oldPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Get a copy of the current playlist
            Playlist sourcePlaylist = currentPlaylist;

            // With no current playlist, or a null or empty filename, this reports ERROR_SAVING.
            savePlaylist(sourcePlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Cancel any loading or expanding when the service is stopped.
     */
    @Override
    public void onDestroy() {

        // Don't stop a SAVE operation
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {

            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Returns null on not found, stale, I/O error, or a cancelled or stopped loader. Every case
     * except the last sets a matching status.
     */
    private Playlist loadPlaylist(String playlistFilename, long ageLimit) {

        Playlist loadedPlaylist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {

                // Taken before loading, so the age is measured from when the request started, not
                // from when reading finished.
                long start = System.currentTimeMillis();

                this.loader.load(this, playlistFilename);

                // Only return the loaded playlist if this
                // task wasn't cancelled or stopped
                if (this.loader.isCancelled()
                        || this.loader.hasFailed()) {
                    // Return null so the caller knows the load failed.
                    loadedPlaylist = null;

                } else {

                    // Get how old the playlist is
                    long playlistAge = start - this.loader.timestamp;

                    // If caller specified a non-zero age limit and the
                    // playlist age is either invalid or larger than the
                    // limit, tell them the playlist is stale.
                    if (ageLimit > 0
                            && (playlistAge < 0 || playlistAge > ageLimit)) {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        loadedPlaylist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the AudioService.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // or NOT_FOUND would never be set.
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                loadedPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as each request arrives, before it is queued, so it can
        // reach a load or expand in progress.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;

                // Cancel loading from the file
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                // Cancel expanding resource
                if (this.expander != null)
                    this.expander.cancel();

                // stopSelf() without a start ID ends the service even with other requests still
                // queued. onDestroy then cancels again.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued this way, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Read the status of the current PlaylistManager from its shared
     * preferences. Often times an activity will need to know if the playlist is
     * already loading or saving or expanding before initiating a new task.
     *
     * @param context The context to use to read the shared preferences with
     * @return The current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // The status lives in shared preferences, so other components can read it without binding
        // to this service.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCE_FILE_KEY, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist toSave, String filename) {

        boolean saved = false;

        if (toSave != null && filename != null && !"".equals(filename)) {

            this.setStatus(PlaylistStatus.SAVING);
            // This replaces any earlier loader, so later cancels and onDestroy act on this save.
            this.loader = new Playlist.PlaylistLoader(toSave);

            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);
                saved = true;

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (saved) {

                this.setStatus(PlaylistStatus.SAVED);

                // SUCCESS: Send status change broadcast
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);

            } else {

                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }

        } else {

            // Move the state to ERROR_SAVING and send ERROR broadcast
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    // Set the current status and write it to shared preferences
    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;

        SharedPreferences preferences = this.getSharedPreferences(
                PREFERENCE_FILE_KEY, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a readStatus() right after sees the new value.
                // Blocking is acceptable because this is called from the worker thread.
                editor.commit();
            }
        }
    }


    private void broadcastError(String fileName, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before the call. Filename and playlist ID are optional, so
        // receivers must allow for either to be absent.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Static, so it is shared by all instances and outlives the service while the process lives.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audio440429_PlaylistManager.currentPlaylist = newPlaylist;
    }
}
