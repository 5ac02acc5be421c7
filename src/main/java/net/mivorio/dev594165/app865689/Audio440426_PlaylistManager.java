/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager broadcast carrying the filename, the
 * playlist id or the status. The last loaded or expanded playlist is kept in a static field that
 * expand and save read, so those two need a prior load or a call to setCurrentPlaylist. Each
 * status change is also committed to private SharedPreferences, which the static is* helpers read
 * back. Cancel requests are acted on in onStartCommand on the main thread; they mark the live
 * loader or expander cancelled, and the worker thread checks for that.
 */
package net.mivorio.dev594165.app865689;

import android.app.AlarmManager;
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio440426_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances of the service and by the static accessors; it is replaced only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread and read on the worker thread, hence volatile; nothing here clears
	 * it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio440426_PlaylistManager() {
		super("Audio440426_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is not marked cancelled here; only a pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
			// With a null filename the error broadcast carries no filename extra; with "" it
			// carries the empty string.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
			}
			else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over a result, so a returned playlist is dropped when the
                // service, loader or expander was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
                else {
					// Reached when loadPlaylist returned null, whether the file was stale, missing
					// or unreadable, or the load failed and left the status at LOADING; the status
					// name tells receivers which.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
                }
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist held from the last load or expand; with none it
			// fails with ERROR_EXPANDING and no id.
			Playlist source = currentPlaylist;
			if (source == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
				return;
			}
			Playlist extendedPlaylist = null;
			String id = source.id;
			// Each of the four IDs must name a string-array resource; with the default 0,
			// getStringArray throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so with the flag set savePlaylist
			// still runs and reports ERROR_SAVING; an empty filename skips the save.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(source.id, source.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.scheduleStart = source.scheduleStart;
						expander.scheduleInterval = source.scheduleInterval;
						expander.scheduleEnd = source.scheduleEnd;
						expander.scheduleMode = source.scheduleMode;
						// The play modes too, so a shuffled source comes out shuffled.
						expander.shuffleMode = source.shuffleMode;
						expander.repeatMode = source.repeatMode;
						expander.path = source.folder;
						extendedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
								.getPlaylist();
					}
				}
			}
			// Checked after expand returns, so a cancel that arrives mid-expansion discards the
			// result instead of publishing it.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (extendedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// currentPlaylist is replaced only on this path, so a failed or cancelled
				// expansion keeps the old playlist.
				AudioService.onPlaylistExpanded(extendedPlaylist);

				if (extendedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = extendedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Receivers see PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or PLAYLIST_ERROR.
				if (saveAfterExpanding) {
					savePlaylist(extendedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no playlist held, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * A null playlist, a null or empty filename and an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * The status extra comes from the field, so callers set the status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only for a fresh, successful load; otherwise null, with the status set
	 * to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the loader was cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A max age of 0 or less turns the check off. With one day (86,400,000 ms), a
					// file stamped two days earlier has an age of 172,800,000 ms and is STALE; a
					// future timestamp gives a negative age and is STALE too.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Done here so that it runs on the service's worker thread
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is an IOException subclass, so it must be caught first to
				// get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a cancel reaches the running work at once instead
        // of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio440426_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,	filename);
		// A max age of 0 turns off the staleness check, so a load from this intent is never STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currStatus = readStatus(context);
        return currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currStatus = readStatus(context);
        // EXPANDING counts here as well as in isLoading.
        return currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = readStatus(context);
        return currStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
            currStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return currStatus;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Input params
	 */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev594165.app865689.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev594165.app865689.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev594165.app865689.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev594165.app865689.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev594165.app865689.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day in milliseconds, used when a load intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLIS = AlarmManager.INTERVAL_DAY;
	/**
	 * Output broadcasts
	 */
    public static final String PLAYLIST_LOADED = "net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_ERROR = "net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "net.mivorio.dev594165.app865689.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev594165.app865689.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Actions
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String SHARED_PREFS_NAME = "net.mivorio.dev594165.app865689.Audio440426.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
}
