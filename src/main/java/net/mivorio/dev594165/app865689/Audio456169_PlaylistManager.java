/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from resource string arrays, and saving it. Each outcome is
 * reported through local broadcasts. Every step records a status in both a volatile field and
 * SharedPreferences, so static helpers such as isExpanding can read it from any context without a
 * service instance. A loaded or expanded playlist becomes the static current playlist, which later
 * expand and save jobs read, and it is also handed to AudioService. A cancel intent is caught in
 * onStartCommand before it is queued, and it flags the active loader and expander so the running
 * job ends as cancelled.
 */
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
 * Jobs arrive as intents built with the ACTION_* strings. Results leave as local broadcasts built
 * with the BROADCAST_* strings, carrying EXTRA_* values.
 */
public class Audio456169_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names carry the audio id segment, while extras use the shorter
     * EXTRA_PREFIX, so one extra key works across audio ids.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev594165.app865689.Audio456169.PlaylistManager";

    // Extras use a prefix without the audio id
    private static final String EXTRA_PREFIX = "net.mivorio.dev594165.app865689.PlaylistManager";

    /**
     * The trailing dot lets receivers recognise every action and broadcast of this service by
     * prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * The status store is named after the action prefix, so each audio id keeps its own status.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX;

    private static final String STATUS_KEY = "STATUS";

    /**
     * Copy of the last status held by this instance; onDestroy and the broadcasts read it, while
     * other components use readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only from the main thread in onStartCommand and read by the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * Loader and expander of the job in progress, replaced by each new job, so cancel and
     * onDestroy act on the latest ones.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Process-wide playlist: the expand and save jobs read it, and the loaded and expanded
     * broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    static Playlist getCurrentPlaylist() {
        return Audio456169_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio456169_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, not the field, so it works from
     * activities and other services.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started here never
     * reports STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio456169_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Audio456169_PlaylistManager() {
        super("Audio456169_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once here, because every broadcast method sends through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService queues intents and runs them in turn, so a queued CANCEL would only run after
     * the job it should stop. It is therefore handled here on the main thread before being passed
     * on to the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels whatever loader or expander is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        boolean saving = (status == PlaylistStatus.SAVING);
        // While saving, the loader is the one writing the file, so it is left alone and not marked
        // cancelled.
        if (!saving && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action. Each branch sets a working status first, then a final status, and
     * then broadcasts; the CANCEL intent reaches here too but does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A null or empty filename skips loading and ends as ERROR_LOADING, with an error
                // broadcast that carries no filename when it is null.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel flag wins over the result, so a playlist loaded just before a
                    // cancel is dropped and not broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on whatever an earlier load or expand made current; without one
                // it fails at once.
                Playlist inputPlaylist = getCurrentPlaylist();
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the cancel and error broadcasts below can name the source playlist.
                String currentPlaylistId = inputPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename; a null filename still passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else {
                    Resources rsc = getResources();
                    if (rsc != null) {
                        // Stored in the field at once, so a CANCEL arriving during expand can
                        // reach it.
                        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if (expander != null) {
                            this.expander = expander;
                            final String[] files = rsc.getStringArray(filesResId);
                            final String[] titles = rsc.getStringArray(titlesResId);
                            final String[] descriptions = rsc.getStringArray(descriptionsResId);
                            final String[] trackTypes = rsc.getStringArray(trackTypesResId);
                            // The schedule, play modes and folder of the source are copied, so the
                            // expanded playlist keeps them.
                            expander.scheduleStart = inputPlaylist.scheduleStart;
                            expander.scheduleInterval = inputPlaylist.scheduleInterval;
                            expander.scheduleEnd = inputPlaylist.scheduleEnd;
                            expander.scheduleMode = inputPlaylist.scheduleMode;
                            // The play modes too, so a shuffled source comes out shuffled.
                            expander.shuffleMode = inputPlaylist.shuffleMode;
                            expander.repeatMode = inputPlaylist.repeatMode;
                            expander.path = inputPlaylist.folder;
                            // The four arrays are passed in their resource order; expand
                            // presumably pairs entries by index, and the shown code does not check
                            // their lengths.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                // This checks the field assigned above, so it only sees an expander created during
                // this job, or one left from an earlier job if none was created.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast below
                        // makes it the current one.
                        AudioService.onPlaylistExpanded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    // Saving runs after the expanded broadcast, so receivers see EXPANDED before
                    // SAVING or SAVED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist as it is; with no current playlist, savePlaylist ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for a cancelled, failed, stale or missing file; the status set here tells the
     * cases apart for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            this.loader = loader;
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long dataAgeMillis = (currentTimeMillis - loader.timestamp);
                    // A negative age, meaning a timestamp in the future, also counts as stale. For
                    // example, with a max age of 86,400,000 ms and data 90,000,000 ms old, this
                    // sets STALE and returns null, and the caller then sends not-loaded with that
                    // status.
                    if (maxAgeMillisecs > 0 && ((dataAgeMillis < 0 || (dataAgeMillis > maxAgeMillisecs)))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService gets the playlist here, before the loaded broadcast makes it
                    // current.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than a load error, since
                // FileNotFoundException is caught before the general IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path ends in exactly one broadcast: saved on success, otherwise an error with
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename all skip straight to the error at
        // the end.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                this.loader = loader;
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both when the inputs are rejected and when save throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the instance field and the persisted status together, so both views stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so a static reader sees the new status as soon as
                // this returns.
                edit.commit();
            }
        }
    }

    /**
     * The status name tells receivers which job failed and why; the filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the id goes into the intent; receivers fetch the playlist object through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, so a receiver that calls getCurrentPlaylist gets this
            // playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the status, such as STALE or NOT_FOUND, so receivers can tell why nothing was
     * loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, this makes the playlist current before receivers hear of it.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries only the filename; the saved playlist is the current one.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
