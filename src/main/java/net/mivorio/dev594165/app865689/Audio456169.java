/*
 * Shows a playlist of audio tracks defined in resource arrays and drives playback through a bound
 * AudioService. The playlist is built directly when it cannot be expanded, or is loaded, expanded
 * and saved by Audio456169_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Playback state flows the other way: AudioService broadcasts reach
 * AudioServiceReceiver, which updates the seek bar, times, title and play/pause buttons. On
 * connect, a bound AudioCacheService is reconciled with the playlist by CacheSyncTask. Shuffle and
 * repeat modes persist in a named SharedPreferences file, and the list scroll position persists in
 * the activity's own preferences. onStart binds services and registers receivers, and onStop saves
 * the playlist, unbinds and unregisters, so the two must stay paired.
 */
package net.mivorio.dev594165.app865689;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.mivorio.dev594165.app865689.AudioService.PlayerState;
import net.mivorio.dev594165.app865689.Playlist.AdvanceReason;
import net.mivorio.dev594165.app865689.Playlist.ExpandMode;
import net.mivorio.dev594165.app865689.Playlist.RepeatMode;
import net.mivorio.dev594165.app865689.Playlist.ShuffleMode;

/**
 * Screen for one audio playlist; it is the click listener for the player controls and receives row
 * clicks and row context-menu requests from PlaylistAdapter.
 */
public class Audio456169 extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Category string returned by getActivityTypeForAnalytics and lowercased by getEventName,
	 * giving "audio_event".
	 */
	private static final String EVENT_TYPE = "Audio";

	/**
	 * File name handed to the playlist manager for load, save and save-after-expand requests, so
	 * all three read and write the same file.
	 */
	private static final String SAVE_FILE = "Audio456169_playlist.json";
	/**
	 * Named preferences file that holds the repeat and shuffle modes; the list index and player
	 * state go instead to getPreferences, the activity-private default file.
	 */
	private static final String PREFS_NAME="net.mivorio.dev594165.app865689.AudioActivity";

	/**
	 * Keys written by savePlaybackState into the activity-private preferences; refreshPlaylistView
	 * reads back the list index to restore the scroll position.
	 */
	private static final String Prefs_LISTINDEX_KEY="listIndex";
	private static final String Prefs_PLAYER_KEY="playerState";
	private static final String Prefs_CURRENT_TRACK="currentTrack";

	/**
	 * Modes are stored as enum constant names and parsed with valueOf, so renaming a RepeatMode or
	 * ShuffleMode constant makes stored values throw IllegalArgumentException on read.
	 */
	private static final String Prefs_REPEAT_MODE="REPEAT_MODE";
	private static final String Prefs_PLAYLIST_MODE="PLAYLIST_MODE";

	/**
	 * Passed to loadPlaylist on a normal start and on restart; onCreate passes 0 instead while a
	 * track info dialog is being restored.
	 */
	private static final long MAX_AGE_MILLISECS=86400000L; // 24 hour max age of saved playlist

	/**
	 * Same path is given to the PlaylistExpander in onCreate and in expandPlaylist, so both ways
	 * of building the playlist use one storage key.
	 */
	private static final String STORAGE_KEY="Audio456169/playlist_865689_594165_456169";

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it, and it is
	 * kept apart from the permission request codes 1 to 3 used for ringtone types.
	 */
	private static final int WRITE_SETTINGS_REQUEST=50;

	// Dialog IDs
	final static int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids for the managed dialog calls; onCreateDialog builds and onPrepareDialog fills the
	 * dialog for each id.
	 */
	final static int SHOW_TRACK_INFO_PROMPT = 3;

	// Context menu group IDs
	static final int SET_RINGTONE_GROUP_ID = 1;
	/**
	 * Group ids pick the action in onContextItemSelected while the item id carries the row
	 * position; onCreateItemContextMenu adds items for TRACK_INFO, ringtone, notification, alarm
	 * and share groups.
	 */
	static final int SET_NOTIFICATION_SOUND_GROUP_ID = 2;
	static final int SET_ALARM_SOUND_GROUP_ID = 3;
	static final int SHARE_GROUP_ID = 4;
	static final int TRACK_INFO_GROUP_ID = 6;
	/**
	 * The download, playback and delete groups from here down are handled by
	 * onContextItemSelected, but this class's own menu builder does not add them.
	 */
	static final int TRY_DOWNLOAD = 11;
	static final int AUTO_DOWNLOAD = 12;
	static final int CANCEL_DOWNLOAD = 13;
	static final int PLAY_TRACK = 14;
	static final int PLAY_ALL_FROM_HERE = 15;
	static final int PAUSE_THIS_TRACK = 16;
	static final int STOP_THIS_TRACK = 17;
	static final int RESTART_THIS_TRACK = 18;
	static final int DELETE_DOWNLOADED_FILE = 19;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private int toolbarColor;
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; until the service
	 * connects it is null, which is why nearly every use is guarded.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from the result of bindService in onStart and again on connect; onStop unbinds
	 * cacheConnection only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A new task is created each time the cache service connects and is cancelled in onStop, so a
	 * stale sync cannot run on after the screen stops.
	 */
	private CacheSyncTask cacheTask;

	// Bound to info dialog
	private View trackInfoView;

	/**
	 * Content of the track info dialog plus its scroll offset; saved and restored in the instance
	 * state so a rotated dialog shows the same text at the same place.
	 */
	int trackInfoScrollY;
	String trackInfoTitle,trackInfoAlbum,trackInfoArtist,trackInfoYear,trackInfoShoutcast,trackInfoDescription;
	/**
	 * Item whose info is being fetched: set before the prompt dialog is shown, read by
	 * onPrepareDialog to start the fetch, cleared by showTrackInfo or on cancel, and parcelled
	 * across recreation.
	 */
	AudioItem pendingItem;

	// Track-getting task
	CancellableTask infoTask;

	/**
	 * URL for which isNotKnownBad answers false so the HTML fetch is skipped; it survives
	 * recreation via the instance state, and volatile makes a write from another thread visible
	 * here.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays; it decides whether
	 * onRestart reloads or re-expands and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification; the first of
	 * refreshPlaylistView or onServiceConnected to see both playlist and service starts track 0
	 * and clears it.
	 */
	private boolean autoPlay;
	/**
	 * Raised when the activity retains state across a configuration change and lowered again in
	 * onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item whose action view becomes a spinner; null before the menu exists or when
	 * the refresh entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Marks a spinner request that could not be shown yet because the menu item did not exist;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh entry; set for expandable playlists and restored
	 * from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should show content; onPrepareDialog fills the dialog only
	 * when it is set, and both dialog buttons clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist; when it matches the service's playlist the service's instance is
	 * adopted, so both then share one object with one current index.
	 */
	private Playlist playlist;
	private CacheEventListener cacheHandle;

	/**
	 * Views are looked up lazily; onStop nulls seekBar and headline so they are found again after
	 * the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView headline;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills it with the app label's resource id.
	 */
	int appId=-1;

	/**
	 * Pending sound request kept across the permission dialogs: the code 1, 2 or 3 for ringtone,
	 * notification or alarm and the row position; -1 means nothing pending.
	 */
	private int permissionRequestCode=-1, permissionItemIndex=-1;

	private PlayerType desiredPlayerType=PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Icon tints used until applyToolbarTheme, called at the end of onCreate and from
	 * onToolbarSwatchReady, replaces them with theme colors.
	 */
	private int primaryIconColor=-536870913, secondaryIconColor=-536870913;

	/**
	 * serviceBound means connected and serviceBinding means a bind was requested; onStart binds
	 * only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the ringtone, notification, alarm and share context-menu entries and their
	 * handlers.
	 */
	private boolean ringtoneEnabled=true,notificationEnabled=true,alarmEnabled=true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	/**
	 * Toggled by the blinker to alternate the current-time label between shown and hidden.
	 */
	private boolean titleVisible=false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from fetch callbacks run
	 * there and may touch dialogs.
	 */
	private final Handler handler=new Handler();

	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation=-1;

	/**
	 * Row index from the launch intent's AutoPlayTrack extra; it takes priority over autoPlay and
	 * is reset to -1 once consumed.
	 */
	private int autoPlayTrack=-1; // no track to autoplay

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; the result may be null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound=true;
			// The UI refresh runs before the playlists are reconciled, so it reflects the service
			// as found on connect.
			refreshPlayerUi();
			// When the service is paused on this screen's playlist, the time label starts blinking
			// as it does after a Paused broadcast.
			if (audioService!=null) {
				if (isPlayingCurrent()) {
					if (audioService.getState()==PlayerState.Paused) {
						if (blinker!=null) {
							blinker.start();
						}
					}
				}
			}
			// A service with no tracks receives this playlist; a service already holding a
			// matching playlist has its instance adopted, and the adapter is pointed at it so both
			// sides show one current index.
			if (playlist!=null && audioService!=null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist==null || audioPlaylist.size()==0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.matches(audioPlaylist)) {
					playlist=audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter!=null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// An explicit track from the launch intent wins over plain autoPlay. Both are
				// cleared after use, so a later reconnect does not start playback again. As in
				// refreshPlaylistView, autoplay never interrupts active playback.
				boolean mayStart = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (mayStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				} else if (autoPlay) {
					if (mayStart) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}
			// Icons follow the stored modes, which getPlaylistMode and getRepeatMode read from
			// preferences before looking at the playlist or service.
			setShuffleIconFor(getPlaylistMode());
			setRepeatIconFor(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound=false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service's active file is switched before this screen's cache file is
			// merged into it, and the sync task runs only after both, so it sees the merged
			// records.
			cacheService=(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound=true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeFile("Audio456169_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio456169.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound=false;
			cacheHandle=null;
		}
	};


	/**
	 * Alternates the current-time label between visible and invisible; it runs while the player is
	 * paused, and stopTitleBlink halts it and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView!=null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible=!titleVisible;
			}
		}
	});


	/**
	 * Reposts itself one second later for as long as the service reports playing, so the seek bar
	 * follows playback and the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater=new Runnable() {
		@Override
		public void run() {
			if (audioService!=null && seekBar!=null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the label then shows 0:00 rather
				// than a formatted time.
				if (position!=-1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};


	/**
	 * Example: EVENT_TYPE "Audio" gives "audio_event".
	 */
	private static String getEventName() {
		return EVENT_TYPE.toLowerCase()+"_event";
	}


	/**
	 * Builds share text from a track. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; album "B" without an artist gives "Song (B)". With no title the URI
	 * is used instead, and the result is wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String title="";
		if (item!=null
				&& item.title!=null
				&& item.title.length()>0) {
			title=item.title;
			String artist=item.artist;
			String album=item.album;
			String year=item.year;

			boolean hasArtist=artist!=null && artist.length()>0;
			boolean hasAlbum=album!=null && album.length()>0;
			boolean hasYear=year!=null && year.length()>0;

			if (hasArtist || hasAlbum || hasYear) {
				title += " (";
				if (hasArtist) {
					title += artist;
					if (hasAlbum) {
						title+=", "+album;
					}
					if (hasYear) {
						title+=", "+year;
					}
				}
				else if (hasAlbum) {
					title+=album;
					if (hasYear) {
						title+=", "+year;
					}
				}
				else if (hasYear) {
					title+=year;
				}
				title+=")";
			}

			// A shareable link is appended after a space, so the shared text can carry the stream
			// address next to its title.
			if (item.isShareableLink()) {
				if (title.length()>0) {
					title+=" ";
				}
				title+=item.uri;
			}
		}
		else if (item!=null
				&& item.uri!=null
				&& item.uri.length()>0) {
			title=item.uri;
		}
		else {
			title="";
		}

		return getString(R.string.listening_to, title);
	}


	/**
	 * Sets a ringtone, notification or alarm sound once storage permission is held. The mode codes
	 * 1, 2 and 3 double as the permission request code, so onRequestPermissionsResult can tell
	 * which sound type to apply; the pending code and position are kept in fields across the
	 * dialog.
	 */
	private void applySoundWithStoragePermission(int mode, int pos) {
		permissionRequestCode=mode;
		permissionItemIndex=pos;

		// Check if we have necessary permission
		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Without permission either a rationale dialog or the system request is shown; the work
		// continues in onRequestPermissionsResult, not here.
		if (hasWriteExternalStoragePermission!=PackageManager.PERMISSION_GRANTED) {
			boolean showRationale= ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (showRationale) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the necessary permission...
								ActivityCompat.requestPermissions(Audio456169.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode=-1;
								permissionItemIndex=-1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							permissionRequestCode=-1;
							permissionItemIndex=-1;
							return;
						}
					}
				);
			}
			else {
				// Request permission directly
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						mode);
				return;
			}
		}
		else {
			// With permission already held the sound is applied at once and the pending state is
			// cleared, as no callback will follow.
			switch (mode) {
				case 1:
					startSetRingtone(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(pos, RingtoneManager.TYPE_ALARM);
					break;
				default:
					// Ignore
			}
			permissionRequestCode=-1;
			permissionItemIndex=-1;
			return;
		}

	}


	/**
	 * One listener serves both buttons and tells them apart by the which argument, so callers must
	 * handle BUTTON_POSITIVE and BUTTON_NEGATIVE in it.
	 */
	private void showPermissionRationale(String message,
									 DialogInterface.OnClickListener positiveListener,
									 DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, positiveListener).
				setNegativeButton(android.R.string.cancel, positiveListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}


	/**
	 * Asks the playlist manager service to load the saved playlist; the outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.action.LOAD", null,
				this, Audio456169_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME",SAVE_FILE);
		intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
		startService(intent);
	}


	// Fills the track info fields from an item and its stream metadata
	private void fillTrackInfo(AudioItem item, FetchResult result) {
		// Metadata counts only when the result differs by reference from what FetchResult.empty()
		// returns; artist, album and year are cleared, so those dialog sections stay hidden.
		String shoutcast;
		if (result!=null && result!=FetchResult.empty()) {
			String newline = System.getProperty("line.separator");
			// A non-empty song title from the stream is shown under the item title after a blank
			// line; otherwise only the item title is used.
			trackInfoTitle = result.getSongTitle().length()>0 ?
					item.title + newline + newline + result.getSongTitle() : item.title;
			// A non-zero status shows the online label; the listener counts and bitrate follow,
			// one per line.
			shoutcast = getString(result.status!=0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}


	/**
	 * Fetch callbacks end here: infoTask and pendingItem are cleared first so a later cancel or
	 * save does not act on a finished fetch, then the prompt is swapped for the info dialog on the
	 * handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final FetchResult result) {
		infoTask=null;
		pendingItem=null;
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(SHOW_TRACK_INFO_PROMPT);
					fillTrackInfo(item, result);
					trackInfoScrollY=0;
					showingTrackInfo=true;
					showDialog(TRACK_INFO_DIALOG);
					isNotKnownBad(item.uri);
				}
			});
		}
	}


	/**
	 * With no telephony manager the device is treated as having phone service; otherwise
	 * PHONE_TYPE_NONE means none, which hides and refuses the ringtone action.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager==null || manager.getPhoneType()!= TelephonyManager.PHONE_TYPE_NONE;
	}


	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}


	/**
	 * The preference read supplies OFF as its default, so a stored or default mode is returned
	 * whenever the preferences exist; the playlist and service are consulted only if no
	 * preferences object was returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode=null;
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			mode=RepeatMode.valueOf(prefs.getString(Prefs_REPEAT_MODE,RepeatMode.OFF.name()));
		}
		if (mode!=null) return mode;

		if (playlist!=null) {
			return playlist.repeatMode;
		}
		if (audioService!=null) {
			return audioService.getRepeatMode();
		}

		return RepeatMode.OFF;
	}


	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode mode=null;
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			mode=ShuffleMode.valueOf(prefs.getString(Prefs_PLAYLIST_MODE,ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode!=null) return mode;

		if (playlist!=null) {
			return playlist.shuffleMode;
		}
		if (audioService!=null) {
			return audioService.getShuffleMode();
		}

		return ShuffleMode.SEQUENTIAL;
	}


	/**
	 * Records the first fully visible row, with -1 (no such row) stored as 0, plus the player
	 * state and current index; commit writes synchronously, so the values exist before a reload
	 * reads them.
	 */
	private void savePlaybackState() {
		if (layoutManager!=null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos==-1) pos=0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor!=null) {
					editor.putInt(Prefs_LISTINDEX_KEY, pos);
					if (playlist != null) {
						editor.putString(Prefs_PLAYER_KEY, playlist.playerState.name());
						editor.putInt(Prefs_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * True when the service is playing from a playlist that matches this screen's; broadcasts and
	 * controls use it to leave alone playback started from elsewhere.
	 */
	private boolean isPlayingCurrent() {
		if (audioService!=null) {

			if (playlist!=null && playlist.matches(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * mode must not be null, as a switch on null throws NullPointerException; SHUFFLE keeps the
	 * current drawable and only changes the tint.
	 */
	private void setShuffleIconFor(ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		int tint;
		if (shuffleView!=null) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = secondaryIconColor;
					break;
				case SHUFFLE:
					tint = primaryIconColor;
					break;
			}
			shuffleView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Applies shuffle to this playlist and the service's, updates the icon, stores the mode and
	 * optionally shows a toast; turning shuffle off only changes the mode field and does not
	 * reorder tracks.
	 */
	private void setShuffleMode(ShuffleMode mode, String announcement) {
		if (playlist!=null) {
			playlist.shuffleMode = mode;
			if (mode==ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		Playlist audioPlaylist = null;
		// Tell live player, if any, what's happening
		if (audioService!=null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist!=null) {
			audioPlaylist.shuffleMode = mode;
			if (mode==ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when its order differs from this one,
				// so a shared playlist object already shuffled above is not shuffled a second
				// time.
				if (playlist==null || !audioPlaylist.hasSameOrder(playlist)) audioPlaylist.shuffle();
			}
		}

		// Update button
		setShuffleIconFor(mode);

		// Remember the mode
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(Prefs_PLAYLIST_MODE,mode.name());
				editor.commit();
			}
		}

		if (announcement!=null && announcement.length()>0) {
			showToast(announcement);
		}
	} // setShuffleMode()


	/**
	 * ONE_TRACK uses the repeat-one icon, and OFF and ALL_TRACKS share the plain icon and are told
	 * apart by tint.
	 */
	private void setRepeatIconFor(RepeatMode mode) {
		int tint;
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView!=null) {
			switch (mode) {
			default:
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = secondaryIconColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = primaryIconColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = primaryIconColor;
				repeatView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				break;
			}
			repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Unlike shuffle, repeat goes to the service through its own setter and to the playlist field,
	 * then is stored as the enum name.
	 */
	private void setRepeatMode(RepeatMode mode, String announcement) {
		if (audioService!=null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist!=null) {
			playlist.repeatMode = mode;
		}
		setRepeatIconFor(mode);

		// Remember the mode
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(Prefs_REPEAT_MODE,mode.name());
				editor.commit();
			}
		}

		if (announcement!=null && announcement.length()>0) {
			showToast(announcement);
		}
	} // setRepeatMode()


	/**
	 * Empty or null text shows nothing; otherwise the shared Toast is given the new text and shown
	 * again.
	 */
	private void showToast(String text) {
		if (text!=null && text.length()>0) {
			if (toast==null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast!=null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	/**
	 * False for a null URL and for the last URL recorded as bad; onPrepareDialog then shows the
	 * dialog without fetching.
	 */
	private boolean isNotKnownBad(String url) {
		return url!=null && !url.equals(lastBadHtml);
	}


	/**
	 * Requires a bound cache service as well as an existing file, so with no service the file
	 * counts as missing.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService!=null && path!=null && path.length()>0
				&& new File(path).exists();
	}


	/**
	 * Play state only counts when the service plays this playlist. Example: isPlaying true but
	 * another playlist in the service shows the play button and hides pause.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying=isPlaying && isPlayingCurrent();
		// Swap Play/Pause
		if (playButton==null) {
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if (playButton!=null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton==null) {
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton!=null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Shows a rationale, then opens the system write-settings screen for this package; the answer
	 * comes to onActivityResult, which continues with the storage check using the saved pending
	 * code and position.
	 */
	private void applySoundWithSettingsPermission(final int mode, final int pos) {
		permissionRequestCode = mode;
		permissionItemIndex = pos;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							startActivityForResult(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS",
									Uri.parse("package:net.mivorio.dev594165.app865689")),
									WRITE_SETTINGS_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					permissionRequestCode = -1;
					permissionItemIndex = -1;
					return;
				}
			}
		);
		return;
	}


	/**
	 * Hands a newly loaded playlist to the service. If the service holds some other playlist that
	 * does not match, it is left alone; if it matches, the playing item's index is carried into
	 * the new list and the player state copied before the swap. A service with no playlist simply
	 * receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService!=null && newPlaylist!=null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist!=null) {
				// Called before the playlist comparisons below.
				Playlist.ensureInitialized();
				// When the service already holds this screen's current playlist object, the index
				// search is skipped and only the state is copied.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if, in newPlaylist, it still points at the item
					// the service is playing. Otherwise the current item is looked up in newPlaylist,
					// first by item and then by URL. Example: after a reload reorders tracks, a stream
					// at index 3 may be found at index 5.
					if (index==-1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current!=null) {
							index = newPlaylist.indexOf(current);
							if (index==-1) {
								index = newPlaylist.indexOfUrl(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// A lookup that found nothing leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	/**
	 * Looks the label up on first use; if the layout has none, the text is dropped.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView==null) {
			totalTimeView=(TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView!=null) {
			totalTimeView.setText(text);
		}
	}


	/**
	 * A headlineColor of -1 means derive the color from the toolbar theme; when that theme is
	 * missing, the previous primary color stays. The secondary color, for shuffle and repeat,
	 * comes from the theme with the primary as fallback, then both are applied to the controls.
	 */
	private void applyToolbarTheme(int headlineColor) {
		if (headlineColor==-1) {
			int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				headlineColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledTheme(this, themeId));
				primaryIconColor = headlineColor;
			}
		} else {
			primaryIconColor = headlineColor;
		}
		secondaryIconColor = primaryIconColor;
		int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryIconColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledTheme(this, themeId), primaryIconColor);
		}

		ImageView button=(ImageView)findViewById(R.id.play);
		if (button!=null) {
			button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		button=(ImageView)findViewById(R.id.pause);
		if (button!=null) {
			button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textview = (TextView)findViewById(R.id.track_title);
		if (textview!=null) {
			textview.setTextColor(primaryIconColor);
		}
		textview = (TextView)findViewById(R.id.time_current);
		if (textview!=null) {
			textview.setTextColor(primaryIconColor);
		}
		button=(ImageView)findViewById(R.id.prev);
		if (button!=null) {
			button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		button=(ImageView)findViewById(R.id.next);
		if (button!=null) {
			button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button!=null) {
			button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button!=null) {
			button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		textview = (TextView)findViewById(R.id.time_total);
		if (textview!=null) {
			textview.setTextColor(primaryIconColor);
		}

	}

	/**
	 * Checks in order that external storage is mounted, a playlist and a valid item exist, the
	 * item is not a live stream, and a ringtone has phone service; the first failure shows a toast
	 * and returns. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void startSetRingtone(int itemIndex, int mode) {

		// Check if we have necessary storage
		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist==null) {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item=null;
		if (playlist.isValidIndex(itemIndex)) {
			item = playlist.getItem(itemIndex);
		}
		if (item==null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs phone service; notification and alarm sounds are still
		// allowed on devices without it.
		if (!hasPhoneService() && mode==RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Start service
		Intent intent = new Intent(this,SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev594165.app865689.SetRingtoneService.AUDIO_ITEM",item);
		intent.putExtra("net.mivorio.dev594165.app865689.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
		intent.putExtra("net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_TYPE",mode);

		startService(intent);
	}


	// @return a user-visible name for a ringtone type
	private String getSoundTypeName(int mode) {
		int resId=0;
		switch (mode) {
		case RingtoneManager.TYPE_RINGTONE:
			resId=R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId=R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId=R.string.alarm_sound;
			break;
		default:
			// Callers must pass the RingtoneManager type constants, not the 1, 2 or 3 request
			// codes; other values throw.
			throw new IllegalArgumentException("Invalid type: "+mode);
		}
		return getString(resId);

	}


	/**
	 * Lazily finds the current-time label; text is dropped if the layout has none.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView==null) {
			currentTimeView=(TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView!=null) {
			currentTimeView.setText(text);
		}
	}


	/**
	 * Resets the bar and the current-time label to zero, looking the bar up first if onStop
	 * cleared it.
	 */
	private void resetProgress() {
		if (seekBar==null) {
			seekBar=(SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar!=null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}


	/**
	 * Player control clicks. Play and the transport buttons go to the service as intents; prev and
	 * next move only the local index when the service is not playing this playlist; shuffle
	 * toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v==null) return;
		switch (v.getId()) {
		case R.id.play:
			if (audioService!=null) {
				// The service gets the current playlist before the play intent so the track index
				// in the intent refers to this list.
				audioService.setPlaylist(playlist); // update playlist before play
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
				intent.putExtra("net.mivorio.dev594165.app865689.extra.TRACK_INDEX",playlist!=null ?
						playlist.getCurrentIndex(): 0);
				intent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYER_TYPE",0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService!=null) {
				startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService!=null) {
				startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
			}
			break;
		case R.id.prev:
			// If the service is playing this playlist the service moves the track; otherwise only
			// the highlighted row changes and nothing starts playing.
			if (isPlayingCurrent()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist!=null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingCurrent()) {
				startService(new Intent(audioService.getNextAction(),null,this,audioService.getClass()));
			}
			else if (playlist!=null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			if (getPlaylistMode()==ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				mode=RepeatMode.ONE_TRACK;
				setRepeatMode(mode,getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				mode=RepeatMode.ALL_TRACKS;
				setRepeatMode(mode,getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				mode=RepeatMode.OFF;
				setRepeatMode(mode,getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}


	/**
	 * statusText is kept even when no view exists, because saved state and the no_track
	 * placeholder checks compare against it.
	 */
	private void setTrackTitle(String text) {
		statusText=text;
		if (headline==null) {
			headline=(TextView)findViewById(R.id.track_title);
		}
		if (headline!=null) {
			headline.setText(text);
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position, set by onCreateItemContextMenu through
		// menu.add(group, pos, ...), and the group id carries the action. An item id of -1 is
		// passed through to the superclass.
		int pos=item.getItemId();
		if (pos==-1) return super.onContextItemSelected(item);
		int groupId=item.getGroupId();
		switch (groupId) {
			// Live streams and other items take the same path here; onPrepareDialog picks the
			// fetch method by item type when the prompt is shown.
			case TRACK_INFO_GROUP_ID: {
				if (playlist!=null) {
					AudioItem playListItem = playlist.getItem(pos);
					if (playListItem!=null) {
						if (playListItem.type.isLiveStream()) {
							pendingItem=playListItem;
							showDialog(SHOW_TRACK_INFO_PROMPT);
						}
						else {
							pendingItem = playListItem;
							showDialog(SHOW_TRACK_INFO_PROMPT);
						}
					}
				}
			} break;
			// With settings access the storage permission is checked next; without it the
			// write-settings screen comes first and then resumes through onActivityResult.
			case SET_RINGTONE_GROUP_ID: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applySoundWithStoragePermission(1, pos);
					}
					else {
						applySoundWithSettingsPermission(1, pos);
					}
				}
			} break;
			case SET_NOTIFICATION_SOUND_GROUP_ID: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundWithStoragePermission(2, pos);
					}
					else {
						applySoundWithSettingsPermission(2, pos);
					}
				}
			} break;
			case SET_ALARM_SOUND_GROUP_ID: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundWithStoragePermission(3, pos);
					}
					else {
						applySoundWithSettingsPermission(3, pos);
					}
				}
			} break;
			case SHARE_GROUP_ID: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem playListItem = playlist.getItem(pos);
						if (playListItem != null) {
							// If the formatted text is empty, the share falls back to a text built
							// from the app name.
							String message = formatNowPlaying(playListItem);
							if (message.length() == 0) {
								message=getString(R.string.listening_to,AppInfo.getAppName(this, appId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			} break;
			// Downloads a cacheable, non-live item and plays it afterwards: a play intent for the
			// row is wrapped in a PendingIntent that the cache service fires when done. Each
			// PendingIntent gets its own request code from RequestCodes.next(), so the play and
			// restore intents do not replace each other.
			case TRY_DOWNLOAD: {
				if (playlist!=null) {
					AudioItem playListItem = playlist.getItem(pos);
					if (playListItem!=null
							&& playListItem.isCacheable()
							&& !playListItem.type.isLiveStream()
							) {
						int requestCode = RequestCodes.next();
						// Set up audio service intent to play after download done
						Playlist playlistCopy = playlist;
						String title = playListItem.title;
						Intent playIntent = new Intent("net.mivorio.dev594165.app865689.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev594165.app865689.extra.TRACK_INDEX", pos);
						playIntent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYER_TYPE", 0);
						if (playlistCopy!=null) {
							playIntent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYLIST_ID",playlistCopy.id);
						}
						playIntent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYLIST_MANAGER_PREFIX", Audio456169_PlaylistManager.getActionPrefix());
						if (title!=null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev594165.app865689.extra.TITLE", title);
						}

						// Send a restore intent, in case we get killed soon
						Intent restoreIntent = Audio456169_PlaylistManager.createLoadIntent(this,SAVE_FILE);
						playIntent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,RequestCodes.next(),
										restoreIntent,0)
						);

						PendingIntent playNow = PendingIntent.getService(this,requestCode,
								playIntent,0);
						if (playNow!=null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent that starts the service.
							if (cacheService!=null) {
								cacheService.download(playListItem.uri,false,true,playNow);
							}
							else {
								Intent saveIntent = new Intent("net.mivorio.dev594165.app865689.AudioCache.action.DOWNLOAD",null,
										getApplicationContext(),AudioCacheService.class);
								saveIntent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI",playListItem.uri);
								saveIntent.putExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY",true);
								saveIntent.putExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY_INTENT",playNow);
								startService(saveIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							// Unable to start audio service to play track
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} break;
			// Same checks as TRY_DOWNLOAD, but the file is downloaded without playing it
			// afterwards.
			case AUTO_DOWNLOAD: {
				if (playlist!=null) {
					AudioItem playListItem = playlist.getItem(pos);
					if (playListItem!=null
							&& playListItem.isCacheable()
							&& !playListItem.type.isLiveStream()
							) {
						if (cacheService!=null) {
							cacheService.downloadFile(playListItem.uri);
						}
						else {
							Intent saveIntent = new Intent("net.mivorio.dev594165.app865689.AudioCache.action.DOWNLOAD",null,
									getApplicationContext(),AudioCacheService.class);
							saveIntent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI",playListItem.uri);
							saveIntent.putExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY",false);
							startService(saveIntent);
						}
					}
				}
			} break;
			// Cancelling needs a bound cache service; without one the request is dropped.
			case CANCEL_DOWNLOAD: {
				if (playlist!=null && cacheService!=null) {
					AudioItem playListItem = playlist.getItem(pos);
					if (playListItem!=null) {
						cacheService.cancelDownload(playListItem.uri);
					}
				}
			} break;
			// Both entries start the chosen row through playTrack, which plays from that index on.
			case PLAY_TRACK:
			case PLAY_ALL_FROM_HERE: {
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
			} break;
			// Acts only when the service is playing this playlist and the row is the current
			// track, so pausing another row's entry does nothing.
			case PAUSE_THIS_TRACK:
				if (audioService!=null && playlist!=null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(pos)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(intent);
				}
				break;
			case STOP_THIS_TRACK:
				if (audioService!=null && playlist!=null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(pos)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track, playback seeks to 0 and the saved cache position is reset;
			// for another row only the saved position is reset. The list refreshes only if
			// something changed.
			case RESTART_THIS_TRACK: {
				boolean needRefresh=false;
				if (audioService!=null && playlist!=null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(pos)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService!=null) {
							cacheService.setPosition(playlist.getItemKey(pos),0);
						}
						needRefresh=true;
					}
					else if (cacheService!=null) {
						cacheService.setPosition(playlist.getItemKey(pos),0);
						needRefresh=true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} break;
			// The cached file is deleted through the bound service, or through a DELETE intent
			// when unbound.
			case DELETE_DOWNLOADED_FILE: {
				if (playlist!=null) {
					AudioItem playListItem = playlist.getItem(pos);
					if (playListItem!=null) {
						if (cacheService!=null) {
							cacheService.deleteFile(playListItem.uri);
						}
						else {
							Intent intent = new Intent("net.mivorio.dev594165.app865689.AudioCache.action.DELETE",null,
									getApplicationContext(),AudioCacheService.class);
							intent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI",playListItem.uri);
							startService(intent);
						}
					}
				}
			} break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}


	/**
	 * If the menu item exists the spinner is shown and the pending flag cleared; otherwise the
	 * flag stays set so onCreateOptionsMenu can start it once the item exists.
	 */
	private void startRefreshAnimation() {
		progressRunning = true;
		if (refreshItem!=null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressRunning = false;
		}
	}


	/**
	 * Clears the spinner and any pending request for one.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem!=null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressRunning = false;
	}


	/**
	 * Redraws the player controls. When the service is absent or playing another playlist,
	 * everything resets to a no-track state; otherwise the bar is enabled and filled from the
	 * prepared service, the progress loop starts if playing, and user drags seek.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar!=null) {
			if (audioService == null || !isPlayingCurrent()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown or the no_track
					// placeholder is, so text already set by a broadcast is kept.
					if (headline==null || statusText==null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String formatted;
					if (position!=-1) {
						seekBar.setProgress(position);
						formatted=TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						formatted="0:00";
					}
					setCurrentTime(formatted);
					int duration = audioService.getDuration();
					formatted=duration!=-1 ? TimeFormat.format(duration) : "0:00";
					setTotalTime(formatted);
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater loop, which stops by itself
						// when playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh; fromUser filters out the programmatic
				// setProgress calls, and seeking happens only for this playlist's playback.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService!=null) {
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist is passed through the manager's static setCurrentPlaylist before the SAVE
	 * intent starts the service, so the service finds it when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.action.SAVE", null,
				this, Audio456169_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME",SAVE_FILE);
		Audio456169_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Hands the manager a new playlist carrying the stored modes and this class's name as id, plus
	 * the resource array ids; the manager expands and then saves it, answering with
	 * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio456169_PlaylistManager.class);

		Playlist.PlaylistExpander expander= new Playlist.PlaylistExpander(this);
		expander.path = STORAGE_KEY;
		expander.expandMode = ExpandMode.AUTOMATIC;

		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();

		expander.id = getClass().getName();

		Audio456169_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456169_track_files);
		intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456169_track_titles);
		intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456169_track_descriptions);
		intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456169_track_types);
		intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME",SAVE_FILE);
		intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);

		startRefreshAnimation();
	}


	/**
	 * Binds the adapter to the current playlist, scrolls to the saved row and, if the service is
	 * bound, starts the launch track or track 0 once. Playback starts only when the service is
	 * stopped, or paused on a different playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView==null) {
			return;
		}
		if (recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio456169));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter!=null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs!=null) {
			int pos = prefs.getInt(Prefs_LISTINDEX_KEY, 0);
			if (layoutManager!=null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		if (playlist!=null && audioService!=null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Returning here leaves autoPlay unchanged; it is cleared only after a start was
				// considered.
				if (!autoPlay) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlay = false;
		}
	}


	/**
	 * Reconciles the cache service's records with the playlist on a background thread: missing
	 * files clear the downloaded flag, queued items start downloading when auto-download is on,
	 * and play states follow the service. It returns whether anything changed, and onPostExecute
	 * refreshes the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio456169 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean cacheChanged=false;
			if (activity.playlist!=null && activity.cacheService!=null) {

				boolean keepCache=CacheSettings.isKeepDownloaded();
				boolean autoDownload=CacheSettings.isAutoDownload();
				boolean samePlaylist;
				AudioItem playingItem;

				if (activity.audioService!=null) {
					samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// With another playlist in the service no row can be the playing one, so an
					// empty item is compared against instead.
					playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int pos = 0; pos < size; pos++) {
						if (isCancelled()) {
							break;
						}
						AudioItem playListItem = activity.playlist.getItem(pos);
						if (playListItem!=null) {
							String uri = playListItem.uri;
							boolean thisItemIsPlayingItem = playListItem.isSame(playingItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								boolean fileOK;
								// A record marked downloaded whose file is missing, or kept while
								// keepCache is off, loses the downloaded flag.
								if (item.downloaded) {
									fileOK = keepCache && activity.cacheFileExists(item.filename);
									if (!fileOK) {
										activity.cacheService.setDownloaded(uri, false);
										cacheChanged = true;
									}
								}
								else if (item.state== CacheItem.CacheState.DOWNLOADED) {
									fileOK = keepCache && activity.cacheFileExists(item.filename);
									if (fileOK) {
										activity.cacheService.setDownloaded(uri,true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}

								CacheItem.CacheState state = item.state;
								if (autoDownload && state== CacheItem.CacheState.QUEUED) {
									if (playListItem.isCacheable() && !playListItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(playListItem.uri);
									}
								}
								else if ((state== CacheItem.CacheState.PLAYING ||
										state== CacheItem.CacheState.STREAMING) &&
										(!samePlaylist || !thisItemIsPlayingItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							// The row the service is playing gets STREAMING, PLAYING or PAUSED
							// from the service's live state.
							if (samePlaylist && thisItemIsPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									cacheChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					for (int pos = 0; pos < size; pos++) {
						if (isCancelled()) {
							break;
						}
						AudioItem playListItem = activity.playlist.getItem(pos);
						if (playListItem!=null) {
							String uri = playListItem.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								boolean fileOK;
								if (item.downloaded) {
									fileOK = keepCache && activity.cacheFileExists(item.filename);
									if (!fileOK) {
										activity.cacheService.setDownloaded(uri, false);
										cacheChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									fileOK = keepCache && activity.cacheFileExists(item.filename);
									if (fileOK) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background result is a Boolean; a cancelled task does not touch the list.
			Boolean changed=(Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView!=null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio456169_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_TYPE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Negative positions are ignored; otherwise the row starts playing.
	 */
	@Override
	public void onItemClick(int pos) {
		if (pos<0) return;

		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	} // onItemClick()


	/**
	 * Builds a row's context menu; the row position is the item id for each entry, so
	 * onContextItemSelected can find the track. A null item gets a generic header and no info
	 * entry, and the ringtone entry needs phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu,int pos) {
		if (playlist==null || !playlist.isValidIndex(pos)) return;
		AudioItem item = playlist.getItem(pos);
		if (item==null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		else {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_GROUP_ID, pos, 0, R.string.audio_context_menu_track_info);
		}
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(SET_RINGTONE_GROUP_ID, pos, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(SET_NOTIFICATION_SOUND_GROUP_ID, pos, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(SET_ALARM_SOUND_GROUP_ID, pos, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(SHARE_GROUP_ID, pos, 0, R.string.audio_context_menu_share);
		}
	}


	/**
	 * Before API 23 there is no runtime write-settings check, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}


	/**
	 * After the write-settings screen, a granted permission continues the pending sound request
	 * with the storage check; a refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode==WRITE_SETTINGS_REQUEST) {
			// Test for permission
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemIndex != -1) {
					applySoundWithStoragePermission(permissionRequestCode, permissionItemIndex);
				}
			}
			else {
				// Fail
				permissionRequestCode=-1;
				permissionItemIndex=-1;
			}
		}
		super.onActivityResult(requestCode,resultCode,intent);
	} // onActivityResult()


	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm; a grant applies the sound
	 * to the saved row. The pending request is cleared in every case, including codes passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode=-1;
		permissionItemIndex=-1;
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up controls and the list, restores dialog and menu state, reads the launch intent, and
	 * then builds the playlist directly or asks the manager to load it, unless the manager is
	 * already busy, in which case its broadcast supplies the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio456169_activity_title);

		// The controls stub is inflated before the buttons are looked up, since they live in that
		// layout.
		ViewStub stub= (ViewStub)findViewById(R.id.music_controls);
		if (stub!=null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate()==null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton==null) {
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if (playButton!=null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton==null) {
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton!=null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button!=null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button!=null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button!=null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button!=null) {
			button.setOnClickListener(this);
		}


		recyclerView=(RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its content, so adapter changes do not force a new
		// layout of the RecyclerView itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.appId==-1) {
			this.appId = AppInfo.getAppId(this);
		}

		boolean gettingTrackInfo=false;

		// A pending fetch counts as getting track info even if the dialog was not yet showing;
		// that later picks a zero max age for the load.
		if (savedInstanceState!=null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem!=null) {
				gettingTrackInfo=true;
			}
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);

			statusText=savedInstanceState.getString("StatusText");
			if (statusText!=null) {
				setTrackTitle(statusText);
			}

			progressRunning=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification=false;
		// Read on a fresh launch only: a recreated screen keeps the intent, but its track was
		// asked for once.
		if (intent!=null && savedInstanceState==null) {
			// Are we expected to start playing particular track #?
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
			// Did we come from a notification?
			fromNotification = intent.getBooleanExtra("fromNotification",false);
		}
		// Autoplay applies only to a fresh launch that did not come from a notification, so
		// rotation and returning from a notification do not restart playback.
		autoPlay = savedInstanceState==null && !fromNotification;

		// While the manager is loading or expanding, no second request is made; the screen waits
		// for its broadcast.
		if (!Audio456169_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio456169_track_types, R.array.Audio456169_track_files);
			// Expandable playlists are loaded from the saved file, and a load failure leads to
			// expansion through PLAYLIST_NOT_LOADED.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Try loading from saved version
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : MAX_AGE_MILLISECS);
			} else { // Non-expandable playlist, so no need to load
				// A non-expandable playlist is built here from the resource arrays with the stored
				// modes, and the list is filled at once without the manager.
				Playlist.PlaylistExpander expander= new Playlist.PlaylistExpander(this);
				expander.path = STORAGE_KEY;

				// Expand using the track resource arrays
				expander = expander.addTracks(this,R.array.Audio456169_track_files,
					R.array.Audio456169_track_titles,
					R.array.Audio456169_track_descriptions,
					R.array.Audio456169_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;

				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();

				expander.id = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
		} // !PlaylistManager.isLoadingOrExpanding()
		else {
			// On a fresh launch with the manager busy the expandability is computed here; after
			// recreation the restored value is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio456169_track_types, R.array.Audio456169_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio456169_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null) {
			displayRotation=display.getRotation();
		}

		// -1 asks applyToolbarTheme to take colors from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		this.applyToolbarTheme(-1);
	} // onCreate()

	/**
	 * Managed dialogs are built once per id and reused; removeDialog discards one so the next
	 * showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).
					setCancelable(true).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							showingTrackInfo=false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							showingTrackInfo=false;
						}
					}).
					create();
		// Cancelling the progress prompt cancels the running fetch and forgets the pending item,
		// so no info dialog follows.
		case SHOW_TRACK_INFO_PROMPT: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if (infoTask!=null) {
						infoTask.cancel(true);
						infoTask=null;
						pendingItem=null;
						removeDialog(SHOW_TRACK_INFO_PROMPT);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills the info dialog from the stored fields, hiding the heading, rule and text of each
	 * empty section. Showing the prompt starts the fetch, chosen by item type, so a prompt
	 * restored after recreation starts a new fetch for the restored pending item.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG: {
			if (showingTrackInfo && trackInfoView!=null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView!=null) {
					textView.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title)
					);
				}

				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
					if (heading!=null) heading.setVisibility(View.VISIBLE);
					if (line!=null) line.setVisibility(View.VISIBLE);
					if (text!=null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading!=null) heading.setVisibility(View.GONE);
					if (line!=null) line.setVisibility(View.GONE);
					if (text!=null) text.setVisibility(View.GONE);
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
					if (heading!=null) heading.setVisibility(View.VISIBLE);
					if (line!=null) line.setVisibility(View.VISIBLE);
					if (text!=null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading!=null) heading.setVisibility(View.GONE);
					if (line!=null) line.setVisibility(View.GONE);
					if (text!=null) text.setVisibility(View.GONE);
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear!=null && trackInfoYear.length()>0) {
					if (heading!=null) heading.setVisibility(View.VISIBLE);
					if (line!=null) line.setVisibility(View.VISIBLE);
					if (text!=null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading!=null) heading.setVisibility(View.GONE);
					if (line!=null) line.setVisibility(View.GONE);
					if (text!=null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
					if (heading!=null) heading.setVisibility(View.VISIBLE);
					if (line!=null) line.setVisibility(View.VISIBLE);
					if (text!=null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading!=null) heading.setVisibility(View.GONE);
					if (line!=null) line.setVisibility(View.GONE);
					if (text!=null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
					if (heading!=null) heading.setVisibility(View.VISIBLE);
					if (line!=null) line.setVisibility(View.VISIBLE);
					if (view!=null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView!=null) {
							// Scrolling is posted so it runs after layout, when the restored
							// offset can take effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading!=null) heading.setVisibility(View.GONE);
					if (line!=null) line.setVisibility(View.GONE);
					if (view!=null) view.setVisibility(View.GONE);
				}
			}
		} break;
		case SHOW_TRACK_INFO_PROMPT: {
			final AudioItem currentItem=pendingItem;
			if (currentItem!=null) {
				// Live streams fetch their status page unless the URL is the recorded bad one, in
				// which case the dialog shows without metadata.
				if (currentItem.type.isLiveStream()) {
					if (isNotKnownBad(currentItem.uri)) {
						pendingItem=currentItem;
						HtmlFetchTask task = new HtmlFetchTask(new TrackInfoCallback() {
							@Override
							public void onTrackInfo(FetchResult result) {
								showTrackInfo(currentItem, result);
							}
						});
						infoTask=task;
						task.execute(currentItem.uri);
					} else {
						showTrackInfo(currentItem, FetchResult.empty());
					}
				}
				else {
					pendingItem=currentItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(FetchResult result) {
							showTrackInfo(currentItem, result);
						}
					};
					// Packaged assets are read through a file descriptor; with a folder "sounds"
					// and URI "a.mp3" the path opened is "sounds/a.mp3".
					if (currentItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask=task;
						try {
							String assetPath=currentItem.uri;
							if (playlist!=null && playlist.folder!=null && !"".equals(playlist.folder)) {
								assetPath=playlist.folder+"/"+assetPath;
							}
							task.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask=null;
							pendingItem=null;

							if (handler!=null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(SHOW_TRACK_INFO_PROMPT);
										showTrackInfo(currentItem,FetchResult.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(currentItem.uri);
					}
				}
			}
			else if (handler!=null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(SHOW_TRACK_INFO_PROMPT);
					}
				});
			}
			break;
		}
		}
	}

	/**
	 * The share entry is pinned to the action bar or removed; the refresh entry is kept only when
	 * needed, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu basicMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, basicMenu);
		if (shareMenuShown) {
			MenuItem shareItem = basicMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem!=null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			basicMenu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem=basicMenu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem=null;
			basicMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,basicMenu,false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Marks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check the correct option as checked
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item!=null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu!=null) {
				item = submenu.findItem(getPlaylistMode()==ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item!=null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item!=null) {
			int id;
			SubMenu submenu = item.getSubMenu();
			if (submenu!=null) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				default: case OFF: id=R.id.repeat_mode_off; break;
				case ONE_TRACK: id=R.id.repeat_mode_single; break;
				case ALL_TRACKS: id=R.id.repeat_mode_all; break;
				}
				item = submenu.findItem(id);
				if (item!=null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle entries leave processed false, so the superclass also receives them after the
		// mode is set; repeat entries act only when a playlist exists.
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// Save playback position
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				processed = true;
			} break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				processed = false;
			} break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				processed = false;
			} break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					processed = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
			} break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
			} break;
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
			} break;
			// Share text prefers what the service reports as now playing, then the local current
			// track, and finally falls back to the app name.
			case R.id.share: {
				String text="";
				if (audioService!=null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title!=null && title.length()>0 && !title.equals(getString(R.string.no_track))) {
						text=getString(R.string.listening_to,title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current!=null && current.isShareableLink()) {
						if (text.length()>0) text+=" ";
						text+=current.uri;
					}
				}
				else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
					text = formatNowPlaying(playlist.getCurrentItem());
				}
				if (text.length()==0) {
					text=getString(R.string.listening_to,AppInfo.getAppName(this, appId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				processed = true;
			}
			break;
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				processed = true;
			}
		}
		return processed;
	}

	/**
	 * Sets the current index, then plays through the service only if both the adapter item and the
	 * service exist; otherwise only the highlighted row changes. If not yet bound, it binds with
	 * the play intent, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int pos) {
		if (playlist!=null) {
			playlist.setCurrentIndex(pos);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(pos);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist); // update playlist before play
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev594165.app865689.extra.TRACK_INDEX", pos);
			startService(intent);
			// Dropping the view reference makes refreshPlayerUi take the title from the service
			// again.
			headline = null; // force re-read
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Saves the scroll position and player state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging=false;
	} // onPause()

	/**
	 * For an expandable playlist the manager status decides: EXPANDED triggers a new expansion,
	 * SAVED a reload; other statuses keep the current list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio456169_PlaylistManager.readStatus(this);
			if (status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status==PlaylistStatus.SAVED) {
				loadPlaylist(MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	} // onResume()

	/**
	 * Marks a configuration change before the superclass retains its state.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the view only while it is showing; otherwise the
	 * last stored offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		if (pendingItem!=null) {
			instanceState.putParcelable("GettingTrackInfo",pendingItem);
		}
		instanceState.putString("LastBad7Html",lastBadHtml);
		instanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if (showingTrackInfo && trackInfoView!=null) {
			View scrollView=trackInfoView.findViewById(R.id.scrollview);
			if (scrollView!=null) {
				trackInfoScrollY=scrollView.getScrollY();
				instanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		instanceState.putString("TrackInfoTitle",trackInfoTitle);
		instanceState.putString("TrackInfoAlbum",trackInfoAlbum);
		instanceState.putString("TrackInfoArtist",trackInfoArtist);
		instanceState.putString("TrackInfoYear",trackInfoYear);
		instanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		instanceState.putString("TrackInfoDescription",trackInfoDescription);
		instanceState.putBoolean("StartProgressWhenActionReady",progressRunning);
		instanceState.putBoolean("NeedRefreshAction",needRefreshAction);
		instanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		instanceState.putString("StatusText",statusText);
	} // onSaveInstanceState()


	/**
	 * Binds the player once, starts and binds the cache service, registers the three local
	 * receivers if absent, and redraws the controls; onStop undoes these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		desiredPlayerType=PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding=true;
			Intent intent = new Intent("net.mivorio.dev594165.app865689.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		Intent cacheIntent = new Intent("net.mivorio.dev594165.app865689.AudioCache.action.START", null, this, AudioCacheService.class);
		startService(cacheIntent);
		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver==null) {
			String action = "net.mivorio.dev594165.app865689.broadcast.STATE_CHANGED";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("net.mivorio.dev594165.app865689.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev594165.app865689.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev594165.app865689.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev594165.app865689.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver=new AudioServiceReceiver();
			if (audioReceiver!=null) {
				broadcastManager.registerReceiver(audioReceiver,filter);
			}
		}
		if (ringtoneReceiver==null) {
			String action = "net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_SET";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("net.mivorio.dev594165.app865689.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver=new SetRingtoneReceiver();
			if (ringtoneReceiver!=null) {
				broadcastManager.registerReceiver(ringtoneReceiver,filter);
			}
		}
		if (playlistReceiver==null) {
			String action = "net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver=new PlaylistManagerReceiver();
			if (playlistReceiver!=null) {
				broadcastManager.registerReceiver(playlistReceiver,filter);
			}
		}
		refreshPlayerUi();
	} // onStart()

	/**
	 * The blinker is stopped only when the label exists, and the label is left visible.
	 */
	private void stopTitleBlink() {
		if (blinker != null) {
			if (currentTimeView!=null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers, then drops view references
	 * so they are looked up again on restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio456169_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask!=null) {
			cacheTask.cancel(true);
			cacheTask=null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound=false;
			serviceBinding=false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound=false;
		}
		if (audioReceiver!=null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver=null;
		}
		if (ringtoneReceiver!=null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver=null;
		}
		if (playlistReceiver!=null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
		}
		headline=null;
		seekBar=null;
		stopRefreshAnimation();
	}


	/**
	 * Cancels a running info fetch so its callback does not show a dialog on a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask!=null) {
			infoTask.cancel(true);
			infoTask=null;
		}
		pendingItem=null;
		audioService = null;
		super.onDestroy();
	} // onDestroy()


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged; textColor goes to
	 * applyToolbarTheme, where -1 means use theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor!=-1) {
			toolbarColor=swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls!=null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Receives playlist manager results: a loaded or expanded playlist replaces the current one
	 * with the stored modes and is synced to the service; a failed load triggers expansion; an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or one that matches the outgoing list, so the new list may take its place in the
				// service.
				boolean samePlaylist = audioService!=null &&
						(audioService.getPlaylist()==null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio456169_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist!=null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					setShuffleIconFor(getPlaylistMode());
					setRepeatIconFor(getRepeatMode());
					// The loaded playlist is saved back after the stored modes are applied.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingCurrent()) {
							if (audioService.getState() == PlayerState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService!=null &&
						(audioService.getPlaylist()==null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio456169_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist!=null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					setShuffleIconFor(getPlaylistMode());
					setRepeatIconFor(getRepeatMode());
					// No save here, since the expand request already asked the manager to save
					// after expanding.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev594165.app865689.Audio456169.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName=intent.getStringExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.STATUS");
				if (statusName!=null) {
					// The status name must be a PlaylistStatus constant; valueOf throws otherwise.
					PlaylistStatus status=PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Set ringtone received
			} else if ("net.mivorio.dev594165.app865689.SetRingtoneService.ERROR".equals(action)) {
				// Set ringtone error received
			}
		} // onReceive()

	}

	/**
	 * Updates the controls from player broadcasts, but only while the service plays this screen's
	 * playlist; playback from other playlists is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrent()) {
				return;
			}

			if ("net.mivorio.dev594165.app865689.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.STATE");
				intent.getIntExtra("net.mivorio.dev594165.app865689.extra.PLAYER_TYPE",0);
				// The state extra must name a PlayerState constant; a null or unknown name makes
				// valueOf throw.
				switch (PlayerState.valueOf(stateName)) {
				case Preparing: {
					// We're preparing to play a new track
					if (audioService!=null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
				} break;
				case Stopped: {
					// We're stopped
					resetProgress();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// On stop the title is blanked, unless the no_track placeholder is shown,
					// which is kept.
					if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
				} break;
				case Playing: {
					// We're actively playing
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
				} break;
				case Paused: {
					// We're paused
					updatePlayPauseButtons(false);
					if (blinker!=null) {
						blinker.start();
					}
				} break;
				default:
					break;
				}

				// Refresh the view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev594165.app865689.broadcast.POSITION_CHANGED".equals(action)) {
				// Position changed for current track
				if (seekBar != null) {
					// Moves the bar and label to the position the service reports, in the same
					// units the bar uses.
					int pos = intent.getIntExtra("net.mivorio.dev594165.app865689.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			}
			else if ("net.mivorio.dev594165.app865689.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; a non-empty text while stopped
				// blanks the title unless the placeholder is already shown.
				if (nowPlayingText==null || nowPlayingText.length()==0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService!=null &&
						audioService.getState()== PlayerState.Stopped &&
						statusText!=null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText="";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("net.mivorio.dev594165.app865689.broadcast.ERROR".equals(action)) {
				// A failure message replaces the track title; a broadcast without one changes
				// nothing.
				String failureText = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.ERROR_MESSAGE");
				if (failureText!=null) {
					setTrackTitle(failureText);
				}
			}
		} // onReceive()

	} // AudioServiceReceiver

}
