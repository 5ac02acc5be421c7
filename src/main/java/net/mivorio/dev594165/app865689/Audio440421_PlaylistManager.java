/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request is acted on in onStartCommand on the main thread, which sets a flag and cancels
 * the current loader or expander. Each step writes a PlaylistStatus both to a field and to a
 * private SharedPreferences file, so the static readStatus, isLoading, isSaving and isExpanding
 * helpers can report progress from any Context. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. Expand and save both work on the static currentPlaylist,
 * which only a successful load, an expand or setCurrentPlaylist fills in.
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
 * Playlist manager service.
 * <p>
 * Helper methods for loading/expanding/saving/cancelling
 * <p>
 */
public class Audio440421_PlaylistManager extends IntentService {
    /**
     * Not final, and returned by getActionPrefix; every action string below begins with this
     * value.
     */
    private static String ACTION_PREFIX = "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.";
    private static final String PLAYLIST_MANAGER = "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager";
    /**
     * Key under which the status name is stored in the preferences file named by PLAYLIST_MANAGER.
     */
    private static final String KEY_STATUS = "STATUS";

    // IN ACTIONS
    private static final String ACTION_LOAD = "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.action.CANCEL";

    // OUT ACTIONS
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.broadcast.ERROR";

    // PARAMETERS
    private static final String EXTRA_FILENAME = "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MSEC = "net.mivorio.dev594165.app865689.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev594165.app865689.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev594165.app865689.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev594165.app865689.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev594165.app865689.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // RETURN DATA
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev594165.app865689.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev594165.app865689.PlaylistManager.extra.STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and cleared nowhere in this class, so once set it affects every
     * later request this service instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; the error and not-loaded broadcasts report this
     * value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which the framework runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public Audio440421_PlaylistManager() {
        super("Audio440421_PlaylistManager");
    }

    /**
     * Create load intent
     *
     * @param context Context
     * @param filename Playlist filename
     * @return Intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
       // A max age of 0 turns off the staleness check in loadPlaylist. An ACTION_LOAD intent
       // without this extra gets one day, 86400000 ms, instead.
       final Intent intent = new Intent(ACTION_LOAD, null, context, Audio440421_PlaylistManager.class);
       intent.putExtra(EXTRA_FILENAME, filename);
       intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);
       return intent;
    }

    /**
     * Action prefix
     *
     * @return String 
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Read saved status
     *
     * @param context Context
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if
        // the stored string is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file and key that setStatus writes, which is how other components see the service's
        // progress.
        final SharedPreferences statePrefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (statePrefs != null) {
            if (statePrefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(statePrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Broadcast error
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Sends the status as it stands now; every caller sets the failure status just before
        // calling this.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Set current playlist
     *
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save playlist
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel arriving now targets the save loader,
            // although onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // Returning here skips the error status and broadcast below; an IOException falls
                // through to them.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save status
     *
     * @param status PlaylistStatus
     */
    private void setStatus(final PlaylistStatus status) {
        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        this.status = status;
        final SharedPreferences statePrefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (statePrefs != null) {
            final SharedPreferences.Editor editor = statePrefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Get current playlist
     *
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Get expanding status
     *
     * @param context Context
     * @return boolean
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get loading status
     *
     * @param context Context
     * @return boolean
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here, and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get saving status
     *
     * @param context Context
     * @return boolean
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled by setting its state directly, unless a save is in progress. The
        // expander is cancelled through cancel().
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isRunning() || loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on cancellation, failure, a stale file, a missing file or an IOException. Only
     * the last three change the status here; cancellation and failure leave it as LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Check age of playlist
                final long age = startTime - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before onHandleIntent stores it as
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of one day when the extra is absent; createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSEC, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a cancel during the load gives CANCELLED_LOADING even
                // if a playlist came back. The expander may be one left over from an earlier
                // expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast loaded intent
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                    // the loader failed or was cancelled.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever currentPlaylist holds, so a playlist must already have been
                // loaded or set.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist destinationPlaylist = null;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // 0 is not a valid resource id, so an intent missing any of these extras makes
                    // getStringArray throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist rejects it later with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion starts ends the request without building
                    // an expander.
                    if (cancelled) {
                        destinationPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                            	// Get source items 
            					final String[] mediaFiles = resources.getStringArray(filesResId);
            					final String[] titles = resources.getStringArray(titlesResId);
            					final String[] descriptions = resources.getStringArray(descriptionsResId);
            					final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            	// Schedule settings and the play modes are copied from the source
                            	// before expanding, so a shuffled source comes out shuffled.
                            	expander.shuffleMode = sourcePlaylist.shuffleMode;
                            	expander.repeatMode = sourcePlaylist.repeatMode;
                            	expander.scheduleStart = sourcePlaylist.scheduleStart;
                            	expander.scheduleInterval = sourcePlaylist.scheduleInterval;
                            	expander.scheduleEnd = sourcePlaylist.scheduleEnd;
                            	expander.scheduleMode = sourcePlaylist.scheduleMode;
                            	expander.path = sourcePlaylist.folder;
                            	// Expand and get destination playlist
                                destinationPlaylist = expander.expand(mediaFiles, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // A cancel during expansion wins over any result and discards the destination
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                    	destinationPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    if (destinationPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist switches
                        // to it.
                        AudioService.onPlaylistExpanded(destinationPlaylist);
                        
                        // Broadcast intent
                        if (destinationPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as currentPlaylist, so a
                            // later ACTION_SAVE writes the expanded one.
                            currentPlaylist = destinationPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, destinationPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Save playlist after expanding?
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast; savePlaylist changes the status
                            // again and sends its own SAVED or error broadcast.
                            savePlaylist(destinationPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist validates its inputs, so a null currentPlaylist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so the flag
                // and cancellations reach work already running on the worker thread.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still running or pending.
                stopSelf();
            }
        }
        // The superclass still queues every intent, including ACTION_CANCEL, which onHandleIntent
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
