/*
 * Plays a playlist of audio tracks through a bound AudioService and keeps its screen in step with
 * that service, with AudioCacheService handling downloads and cached playback positions. onCreate
 * either builds the playlist straight from resource arrays or asks Audio440421_PlaylistManager to
 * load or expand it. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, which replaces the playlist field and refreshes the list. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters them again.
 * When the player connects, its playlist and the activity's are reconciled and any requested
 * autoplay runs. From then on, taps become intents started on the service, and
 * AudioServiceReceiver copies the service's state, position and title into the seek bar, time
 * texts and play/pause buttons.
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
import android.content.res.AssetFileDescriptor;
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

/**
 * A module that plays audio streams and audio files.
 */
public
class Audio440421
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
/*
 **********************************************************************************************************
 * PRIVATE CONSTANTS
 **********************************************************************************************************
 */

// context menu groups
private static final int RINGTONE = 1;
/**
 * These group ids also serve as runtime permission request codes: requestStoragePermissionAndSet
 * passes RINGTONE, NOTIFICATION or ALARM to requestPermissions, and onRequestPermissionsResult
 * switches on the same values. The item id of every context menu entry carries the playlist index,
 * so the group and the id together say what to do and to which track.
 */
private static final int NOTIFICATION = 2;
private static final int ALARM = 3;
private static final int SHARE = 4;
private static final int TRACK_INFO = 6;
private static final int CACHE = 11;
private static final int DOWNLOAD = 12;
private static final int CANCEL_DOWNLOAD = 13;
private static final int PLAY = 14;
private static final int PLAY_BUTTON = 15;
private static final int PAUSE = 16;
private static final int STOP = 17;
private static final int RESET = 18;
private static final int DELETE = 19;

/**
 * Ids for the managed dialogs handled by showDialog, onCreateDialog and onPrepareDialog. Dialog
 * ids are separate from menu group ids, so TRACK_INFO_DIALOG sharing the value 2 with NOTIFICATION
 * causes no clash.
 */
private static final int TRACK_INFO_DIALOG = 2;
private static final int GETTING_INFO_DIALOG = 3;

//request code for outgoing intents
private static final int REQUEST_SUPPORT_WRITE_SETTINGS = 50;

/**
 * Action of the system screen where the user lets this app change system settings;
 * showWriteSettingsDialog launches it and onActivityResult receives the return under
 * REQUEST_SUPPORT_WRITE_SETTINGS.
 */
private static final String INTENT_FILTER_MANAGE_WRITE_SETTINGS =
        "android.settings.action.MANAGE_WRITE_SETTINGS";

/**
 * Returned as the activity type and lowercased in getEventName, so the event name works out to
 * "audio_event".
 */
private static final String sModuleShortName = "Audio";

// a color value asking for the color of the toolbar theme
private static final int COLOR_FROM_THEME = -1;
/**
 * ARGB value, full white with alpha 0xDF, used as accent and icon tint until applyThemeColors
 * computes colors from the theme or palette.
 */
private static final int DEFAULT_CONTROL_COLOR = 0xDFFFFFFF;

/**
 * 24 * 60 * 60 * 1000 milliseconds, sent as the max-age extra when a saved playlist is loaded on a
 * normal start or restart.
 */
private static final long ONE_DAY_MILLISECS = 86400000L;

/**
 * File name given to every load, save and expand request and to the load PendingIntent built for
 * cached playback.
 */
private static final String PLAYLIST_FILE_NAME = "Audio440421_playlist.json";
/**
 * Path assigned to each PlaylistExpander built here, both in onCreate and in expandPlaylist.
 */
private static final String PLAYLIST_PATH = "Audio440421/playlist_865689_594165_440421";

/**
 * Name of the shared preferences file that stores the shuffle and repeat modes as enum names;
 * getShuffleMode and getRepeatMode read them back with valueOf.
 */
private static final String PREFS_NAME = "net.mivorio.dev594165.app865689.AudioActivity";
private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

/**
 * Keys in the activity's own getPreferences file written by savePlaylistState; refreshAdapter
 * reads back only the list index, to restore the scroll position.
 */
private static final String SAVED_STATE_LIST_INDEX = "listIndex";
private static final String SAVED_STATE_PLAYER_STATE = "playerState";
private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";

/**
 * Extras placed on intents for AudioService and AudioCacheService; EXTRA_TRACK_INDEX tells the
 * play action which row to start.
 */
private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev594165.app865689.extra.TRACK_INDEX";
private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev594165.app865689.extra.PLAYER_TYPE";
private static final String EXTRA_FROM_URI = "net.mivorio.dev594165.app865689.extra.FROM_URI";
private static final String EXTRA_AUTOPLAY = "net.mivorio.dev594165.app865689.extra.AUTOPLAY";
private static final String EXTRA_PLAYLIST_FILENAME =
        "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME";

/**
 * Used only when the cache service is not bound, so the request goes through startService instead
 * of a direct method call.
 */
private static final String ACTION_CACHE_DOWNLOAD =
        "net.mivorio.dev594165.app865689.AudioCache.action.DOWNLOAD";
private static final String ACTION_CACHE_DELETE =
        "net.mivorio.dev594165.app865689.AudioCache.action.DELETE";

/**
 * Local broadcasts from the player, delivered to AudioServiceReceiver through the filter built in
 * onStart.
 */
private static final String ACTION_STATE_CHANGED =
        "net.mivorio.dev594165.app865689.broadcast.STATE_CHANGED";
private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
        "net.mivorio.dev594165.app865689.broadcast.NOW_PLAYING_TEXT_CHANGED";
private static final String ACTION_POSITION_CHANGED =
        "net.mivorio.dev594165.app865689.broadcast.POSITION_CHANGED";
private static final String ACTION_TRACK_CHANGED =
        "net.mivorio.dev594165.app865689.broadcast.TRACK_CHANGED";
private static final String ACTION_ERROR =
        "net.mivorio.dev594165.app865689.broadcast.ERROR";

/**
 * Outcome broadcasts of SetRingtoneService, received by SetRingtoneReceiver.
 */
private static final String ACTION_RINGTONE_SET =
        "net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_SET";
private static final String ACTION_RINGTONE_ERROR =
        "net.mivorio.dev594165.app865689.SetRingtoneService.ERROR";

/**
 * Result broadcasts of the playlist manager; PlaylistManagerReceiver turns LOADED and EXPANDED
 * into a new playlist field and NOT_LOADED into an expand request.
 */
private static final String ACTION_PLAYLIST_LOADED =
        "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String ACTION_PLAYLIST_NOT_LOADED =
        "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String ACTION_PLAYLIST_SAVED =
        "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String ACTION_PLAYLIST_EXPANDED =
        "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String ACTION_PLAYLIST_ERROR =
        "net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.broadcast.ERROR";

/**
 * Initial value of the five feature flags below, which gate entries in the track context menu and
 * the share action.
 */
private static boolean defaultEnabled = true;

/**
 * One checker shared by all instances; isParentReachable delegates to it.
 */
private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

/*
 **********************************************************************************************************
 * PROTECTED VARIABLES
 **********************************************************************************************************
 */

protected RecyclerView recyclerView;
/**
 * Created in onCreate; refreshAdapter scrolls it to the saved row and savePlaylistState reads the
 * first fully visible row from it.
 */
protected LinearLayoutManager layoutManager;

/*
 **********************************************************************************************************
 * PRIVATE VARIABLES
 **********************************************************************************************************
 */

private int toolbarColor;

//original string from the audio service
private String statusText;

/**
 * Set asynchronously in playerConnection once the bind completes and nulled in onDestroy, so
 * nearly every use checks for null first.
 */
private AudioService audioService;
private AudioServiceReceiver audioServiceReceiver;

/**
 * Holds the result of bindService in onStart and is set again on connect; onStop unbinds only
 * while it is true.
 */
private boolean cacheBound;
private AudioCacheService audioCacheService;

/**
 * Non-null exactly while registered: onStart registers it only when null, and onStop unregisters
 * it and sets it back to null.
 */
private SetRingtoneReceiver setRingtoneReceiver;

//special receiver for our playlist manager
private PlaylistManagerReceiver playlistManagerReceiver;

/**
 * Obtained in onCreate; the three receivers register through it, so they only see broadcasts sent
 * inside this app's process.
 */
private LocalBroadcastManager broadcastManager;

/**
 * A new task is started each time the cache service connects, and onStop cancels it.
 */
private CacheSyncTask cacheSyncTask;

/**
 * Inflated when TRACK_INFO_DIALOG is created; onPrepareDialog fills it and onSaveInstanceState
 * reads its scroll offset.
 */
private View trackInfoView;

//work we do while the track info dialog is up
int trackInfoScrollY;
/**
 * Texts for the track info dialog, filled by fillTrackInfo and stored in the saved state so the
 * dialog can be rebuilt after the activity is recreated.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * Item whose info is being fetched; while non-null it is saved as a parcelable, and onCreate
 * treats it as a pending info dialog.
 */
AudioItem pendingItem;
/**
 * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
 * destroyed.
 */
CancellableTask pendingLoader;
/**
 * URI of the last live stream whose fetch returned null; onPrepareDialog skips the network fetch
 * for it. It is volatile, so a write is visible to other threads that read it.
 */
volatile String lastBadHtml;
/**
 * True while the track info dialog is shown; its OK and cancel handlers clear it, and onCreate
 * uses it to choose a zero max age when loading.
 */
boolean showingTrackInfo;

/**
 * True when the resource arrays mark the playlist as expandable; then the playlist comes from the
 * manager, is saved in onStop and reloaded in onRestart.
 */
private boolean playlistExpandable;
/**
 * When true, the next refreshAdapter or player connection starts track 0, provided the service is
 * not busy with this playlist; both paths clear it.
 */
private boolean needsAutoPlay;
/**
 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
 */
private boolean retainingInstance;

/**
 * Exists only after onCreateOptionsMenu and only when needRefreshAction is set; it is null at
 * other times.
 */
private MenuItem refreshMenuItem;
/**
 * Saved across recreation so a refresh spinner owed before the menu existed still appears once the
 * menu is built.
 */
private boolean refreshProgressPending;
/**
 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu or is removed.
 */
private boolean needRefreshAction;

// playlist (or station list)
private Playlist playlist;

/**
 * Cleared when the cache service disconnects.
 */
private CacheEventListener cacheEventListener;

// progress bar
private SeekBar seekBar;

// status
private TextView currentTimeView;
/**
 * Views found lazily on first use; trackTitleView is reset to null in playTrackAt and onStop so
 * the next title update looks it up again.
 */
private TextView totalTimeView;
private TextView trackTitleView;

/**
 * updatePlayPauseButtons keeps one of these two visible at a time and the other gone.
 */
private ImageButton playButton;
private ImageButton pauseButton;

/**
 * -1 until onCreate fills it from AppInfo; used to get the app name for the fallback share text.
 */
private int appId = -1;

/**
 * Context menu group and playlist index of a ringtone action waiting on a permission or settings
 * dialog; -1 in both means nothing is pending. Every decline, cancel or completion path resets
 * both.
 */
private int mPermissionCode = -1;
private int mPermissionArg = -1;

// the player type from podcast preferences
private PlayerType playerType = PlayerType.STREAM;

/**
 * A single Toast is reused, so each message replaces the previous text rather than queuing a new
 * toast.
 */
private Toast toast = null;

// ensure that toolbar elements have the same hue as the toolbar theme
private int accentColor = DEFAULT_CONTROL_COLOR;
/**
 * accentColor tints the transport buttons, time and title texts and the active mode indicators;
 * iconTintColor tints inactive indicators. applyThemeColors recomputes both.
 */
private int iconTintColor = DEFAULT_CONTROL_COLOR;

/**
 * bindRequested is set before bindService so that onStart does not bind again while a connection
 * is still pending; onStop clears both flags after unbinding.
 */
private boolean serviceBound = false;
private boolean bindRequested = false;

//what type of ringtones we can set
private boolean ringtoneEnabled = defaultEnabled;
/**
 * Each flag is checked both when the context menu is built and when its entry is selected.
 */
private boolean notificationEnabled = defaultEnabled;
private boolean alarmEnabled = defaultEnabled;
private boolean shareEnabled = defaultEnabled;
private boolean shareMenuEnabled = defaultEnabled;

/**
 * Flipped on every blink tick, so the current time alternates between visible and invisible.
 */
private boolean toggleTimeTextVisible = false;

/**
 * A no-argument Handler uses the looper of the thread that constructs the activity, so the
 * runnables posted to it run on that thread.
 */
private final Handler handler = new Handler();

// the initially displayed rotation of the display
private int displayRotation = -1;

/**
 * Row requested by the "AutoPlayTrack" extra of a fresh launch, or -1. Whichever of refreshAdapter
 * and the player connection first has both a playlist and a service consumes it and resets it to
 * -1.
 */
private int autoPlayTrack = -1;

/**
 * Receives the player binder, then reconciles the activity's playlist with the one the service
 * already holds and performs any pending autoplay.
 */
private ServiceConnection playerConnection = new ServiceConnection()
{
    @Override
    public final void
    onServiceConnected(
            ComponentName name,
            IBinder binder)
    {
        // The later checks allow for serviceRef.get() having returned null.
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        serviceBound = true;
        // Refreshes the seek bar, times and buttons now that position and duration can be read
        // from the service.
        bindPlayerUi();

        // Paused playback of this playlist is shown by blinking the current time, as
        // AudioServiceReceiver does on a Paused broadcast.
        if (audioService != null && isPlaybackActive()
            && audioService.getState() == AudioService.PlayerState.Paused)
        {
            startBlinking();
        }

        if (playlist != null && audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service already holds a non-empty playlist that matches ours, the activity
            // takes the service's instance, so both share the same current index and state, and
            // the adapter is switched to it. If the service holds nothing, our playlist is pushed
            // to it instead. A different, non-matching service playlist is left alone.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                // adopt the playlist the service is already playing
                if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    // Each time a playlist is handed to the service, startIndex is set to 0 and
                    // auto-resume is turned off as well.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
            }

            // A track requested by the launching intent takes priority over plain autoplay of
            // track 0. Both are cleared so a later reconnect does not start playback again. As in
            // refreshAdapter, autoplay never interrupts active playback.
            boolean mayStart = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so playback may start when the service is stopped, or
            // paused on a different playlist. For example, if the service is paused on this same
            // playlist, mayStart is false and the user's paused track is not replaced.
            if (autoPlayTrack >= 0)
            {
                if (mayStart)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsAutoPlay = false;
            }
            else if (needsAutoPlay)
            {
                if (mayStart)
                {
                    playTrackAt(0);
                }
                needsAutoPlay = false;
            }
        }

        // Placed after the service is set, because getShuffleMode and getRepeatMode can fall back
        // to the service when no preferences are available.
        updateModeIndicators();
    }

    @Override
    public final void
    onServiceDisconnected(
            ComponentName name)
    {
        serviceBound = false;
    }
};

/**
 * Binds the cache service, selects and merges its data files, then starts a CacheSyncTask so the
 * list shows the current download state.
 */
private ServiceConnection cacheConnection = new ServiceConnection()
{
    @Override
    public final void
    onServiceConnected(
            ComponentName name,
            IBinder binder)
    {
        // switchFile runs before mergeFile; the sync task started next runs against the cache
        // service bound here.
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        cacheBound = true;
        audioCacheService.switchFile("audio_cache.dat");
        audioCacheService.mergeFile("Audio440421_cache.dat");
        // A new task is created on every connection and overwrites the previous reference; onStop
        // cancels whichever one is current.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio440421.this;
        cacheSyncTask.execute();
    }

    @Override
    public final void
    onServiceDisconnected(
            ComponentName name)
    {
        // Clearing cacheBound here means onStop will not unbind a connection the system has
        // already dropped.
        cacheBound = false;
        cacheEventListener = null;
    }
};

// blinks the current time while playback is paused
private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
{
    @Override
    public final void
    run()
    {
        // Each tick applies the current flag and then flips it; showTimeText stops the timer and
        // forces the text visible again.
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(toggleTimeTextVisible ? View.VISIBLE : View.INVISIBLE);
            toggleTimeTextVisible = !toggleTimeTextVisible;
        }
    }
});

/**
 * Polls the player position about once per second. It only reposts itself while the service
 * reports playing, so the chain ends on pause or stop. bindPlayerUi starts it, and it returns
 * early once onStop has cleared seekBar.
 */
private Runnable progressUpdater = new Runnable()
{
    @Override
    public final void
    run()
    {
        if (audioService == null) return;

        if (seekBar == null) return;

        int audioPosition;

        // A position of -1 means none is known; SeekBar clamps a progress of -1 to 0, and the time
        // text shows "0:00".
        audioPosition = audioService.getPosition();
        if (audioPosition != -1)
        {
            seekBar.setProgress(audioPosition);
            setCurrentTimeText(TimeFormat.format(audioPosition));
        }
        else
        {
            seekBar.setProgress(audioPosition);
            setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying())
        {
            seekBar.postDelayed(progressUpdater, 1000L);
        }
    }
};

/*
 **********************************************************************************************************
 * PRIVATE METHODS
 **********************************************************************************************************
 */

private String
describeNowPlaying(
        AudioItem audioItem)
{
    // Builds the "listening to" text from the title, then album, artist and year in parentheses
    // joined by ", ", skipping empty ones, then the URI if it is a shareable link. For example,
    // title "Song" with artist "Band", year "1999" and no album gives "Song (Band, 1999)". With no
    // title, the URI alone is used, and a null item gives an empty description. The result always
    // goes through R.string.listening_to.
    String description = "";
    String sAlbum, sArtist, sYear;
    String title;

    if (audioItem != null)
    {
        title = audioItem.title;
        if (title != null && title.length() > 0)
        {
            boolean hasAlbum, hasArtist, hasYear;

            sAlbum = audioItem.album;
            sArtist = audioItem.artist;
            sYear = audioItem.year;

            hasAlbum = sAlbum != null && sAlbum.length() > 0;
            hasArtist = sArtist != null && sArtist.length() > 0;
            hasYear = sYear != null && sYear.length() > 0;

            if (hasAlbum || hasArtist || hasYear)
            {
                String details = title + " (";
                if (hasAlbum)
                {
                    details += sAlbum;

                    if (hasArtist)
                    {
                        details += ", " + sArtist;
                    }

                    if (hasYear)
                    {
                        details += ", " + sYear;
                    }
                }
                else if (hasArtist)
                {
                    details += sArtist;
                    if (hasYear)
                    {
                        details += ", " + sYear;
                    }
                }
                else if (hasYear)
                {
                    details += sYear;
                }

                title = details + ")";
            }

            description = title;
            // Only shareable items get their URI appended, separated by a single space.
            if (audioItem.isShareableLink())
            {
                if (description.length() > 0)
                {
                    description += " ";
                }
                description += audioItem.uri;
            }
        }
        else
        {
            title = audioItem.uri;
            if (title != null && title.length() > 0)
            {
                description = audioItem.uri;
            }
        }
    }
    return getString(R.string.listening_to, description);
}

/**
 * Runs a ringtone action once the storage permission is held. It stores code and arg first, so the
 * dialog callbacks and onRequestPermissionsResult know which action and track to use.
 */
private void
requestStoragePermissionAndSet(
        int code,
        int arg)
{
    mPermissionCode = code;
    mPermissionArg = arg;

    int permissionCheck = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Without the permission, an explanation dialog is shown if the platform asks for a rationale,
    // and its OK button issues the request with mPermissionCode as the request code. Otherwise the
    // permission is requested directly with code. Either way the result arrives in
    // onRequestPermissionsResult.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public final void
                onClick(
                        DialogInterface dialog,
                        int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // show the standard permissions prompt
                            ActivityCompat.requestPermissions(Audio440421.this,
                                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                              mPermissionCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            //default is "user cancelled"
                            mPermissionCode = -1;
                            mPermissionArg = -1;
                            return;
                    }
                }
            };

            DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
            {
                @Override
                public final void
                onCancel(
                        DialogInterface dialog)
                {
                    mPermissionCode = -1;
                    mPermissionArg = -1;
                }
            };

            showPermissionDialog(getString(R.string.file_save_permission_request), listener, cl);
            return;
        }

        // Permission has not been granted yet. Request it directly.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          code);
        return;
    }

    // Permission is already available, set ringtone
    switch (code)
    {
        // Maps the menu group to a RingtoneManager type; any other code does nothing. The pending
        // fields are cleared afterwards in every case.
        case RINGTONE:
            setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
            break;
        case NOTIFICATION:
            setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case ALARM:
            setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
    }
    mPermissionCode = -1;
    mPermissionArg = -1;
}//requestStoragePermissionAndSet

/**
 * Asks the playlist manager service to load the saved playlist file no older than maxAgeMilliSecs.
 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to
 * expandPlaylist. onCreate passes 0 while a track info dialog is being restored.
 */
private void
loadPlaylist(
        long maxAgeMilliSecs)
{
    Intent intent = new Intent("net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.action.LOAD",
                               null, this, Audio440421_PlaylistManager.class);

    intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
    intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMilliSecs);

    startService(intent);
}

/**
 * Both buttons share one listener, which tells them apart by the which argument; the cancel
 * listener covers dismissal by back press or an outside touch.
 */
private void
showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cl)
{
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cl)
            .create()
            .show();
}

private void
fillTrackInfo(
        AudioItem trackItem,
        FetchResult info)
{
    String value;

    // empty() is compared by identity, as a marker value. It and null both give just the item title
    // and empty stream text, which hides that section of the dialog.
    if (info != null && info != FetchResult.empty())
    {
        // Platform line separator, used between the title and song and between the statistic
        // lines.
        String lineSep = System.getProperty("line.separator");

        // A non-empty song title goes under the item title after a blank line, for example "Radio"
        // and "Tune" become "Radio", an empty line, then "Tune".
        trackInfoTitle = info.getSongTitle().length() > 0
                         ? trackItem.title + lineSep + lineSep + info.getSongTitle()
                         : trackItem.title;

        // Five lines: online or offline (any nonzero status counts as online), current and unique
        // listeners, peak, maximum and bitrate, each formatted from a string resource.
        value = new StringBuilder()
                .append(getString(info.status != 0
                                  ? R.string.metadata_status_online
                                  : R.string.metadata_status_offline))
                .append(lineSep)
                .append(getString(R.string.metadata_current_listeners,
                                  info.currentListeners, info.uniqueListeners))
                .append(lineSep)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                .append(lineSep)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                .append(lineSep)
                .append(getString(R.string.metadata_bitrate, info.bitrate))
                .toString();
    }
    else
    {
        trackInfoTitle = trackItem.title;
        value = "";
    }

    trackInfoShoutcast = value;
    // Artist, album and year are always blank here, so onPrepareDialog hides those three sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = trackItem.description;
}

/**
 * Called from the fetch callbacks. Pending state is cleared at once, so saved state stops
 * recording a running fetch. Dialog changes are posted to handler so they run on the thread that
 * owns it.
 */
void
showTrackInfo(
        final AudioItem trackItem,
        final FetchResult info)
{
    pendingLoader = null;
    pendingItem = null;
    if (handler != null)
    {
        handler.post(
            new Runnable()
            {
                @Override
                public final void
                run()
                {
                    removeDialog(GETTING_INFO_DIALOG);
                    fillTrackInfo(trackItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(trackItem.uri);
                }
            });
    }
}

/**
 * SEQUENTIAL and any other mode reset the icon and use the inactive tint. SHUFFLE only changes the
 * tint to accentColor and keeps the drawable.
 */
private void
updateShuffleIndicator(
        Playlist.ShuffleMode mode)
{
    ImageButton indicator;
    indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
        switch (mode)
        {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources()
                                                   .getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources()
                                                   .getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
}

/**
 * Applies the shuffle mode to the activity's playlist and the service's playlist, updates the
 * indicator, stores the mode name in preferences and shows message if it is non-empty. Menu items
 * pass null, so they change the mode without a toast.
 */
private void
setShuffleMode(
        Playlist.ShuffleMode mode,
        String message)
{
    if (playlist != null)
    {
        // The local list is reordered only for SHUFFLE, and the rows are redrawn to show the new
        // order.
        playlist.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE)
        {
            playlist.shuffle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    Playlist servicePlaylist;
    servicePlaylist =
            (audioService != null) ? audioService.getPlaylist() : null;

    if (servicePlaylist != null)
    {
        servicePlaylist.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE)
        {
            boolean shuffle;

            // The service list is shuffled only when its order differs from the local list. When
            // both hold the same adopted instance, it was already shuffled above and is not
            // shuffled a second time.
            shuffle = true;
            if (playlist != null)
            {
                shuffle = !servicePlaylist.hasSameOrder(playlist);
            }

            if (shuffle)
            {
                servicePlaylist.shuffle();
            }
        }
    }

    updateShuffleIndicator(mode);

    // commit writes the preference synchronously, so the next getShuffleMode call already sees the
    // new value.
    SharedPreferences sp = getPrefs();
    if (sp != null)
    {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null)
        {
            editor.putString(PREF_PLAYLIST_MODE, mode.name());
            editor.commit();
        }
    }

    if (message != null && message.length() > 0)
    {
        showToast(message);
    }
}

/**
 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use accentColor; OFF and any
 * other mode use the plain repeat icon and the inactive tint.
 */
private void
updateRepeatIndicator(
        Playlist.RepeatMode mode)
{
    ImageView indicator;
    indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
        switch (mode)
        {
            case OFF:
                indicator.setImageDrawable(getResources()
                                                   .getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources()
                                                   .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources()
                                                   .getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources()
                                                   .getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
}

/**
 * The service receives the mode through setRepeatMode, while the local playlist field is written
 * directly; then the indicator and the stored preference follow.
 */
private void
setRepeatMode(
        Playlist.RepeatMode mode,
        String message)
{
    if (audioService != null)
    {
        audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
        playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences sp;
    sp = getPrefs();
    if (sp != null)
    {
        SharedPreferences.Editor editor;

        editor = sp.edit();
        if (editor != null)
        {
            editor.putString(PREF_REPEAT_MODE, mode.name());
            editor.commit();
        }
    }

    if (message != null && message.length() > 0)
    {
        showToast(message);
    }
}

private void
updatePlayPauseButtons(
        boolean playing)
{
    // Pause is shown only when the service is playing this same playlist. Playback of some other
    // playlist still shows Play here.
    boolean showPause = playing && isPlaybackActive();

    if (playButton == null)
    {
        playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
        if (showPause)
        {
            playButton.setVisibility(View.GONE);
        }
        else
        {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    if (pauseButton == null)
    {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
        if (showPause)
        {
            pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            pauseButton.setVisibility(View.GONE);
        }
    }
}

/**
 * True for a non-null URI that is not the last one that failed to fetch; a null URI gives false.
 */
private boolean
isNewHtml(
        String uri)
{
    return uri != null && !uri.equals(lastBadHtml);
}

/**
 * Requires a bound cache service and a non-empty file name that exists on disk. CacheSyncTask
 * calls this from its background thread, so the file check does not block the UI.
 */
private boolean
isCachedFilePresent(
        String fileName)
{
    return audioCacheService != null
           && fileName != null
           && fileName.length() > 0
           && new File(fileName).exists();
}

/**
 * Used on API 23 and later when the app may not change system settings. The pending type and track
 * are kept, OK opens the system settings screen, and onActivityResult resumes the action if access
 * was granted.
 */
private void
showWriteSettingsDialog(
        int type,
        int index)
{
    mPermissionCode = type;
    mPermissionArg = index;//index of track

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The package: data URI makes the settings screen open this app's own entry.
                    Intent intent = new Intent(INTENT_FILTER_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev594165.app865689"));
                    startActivityForResult(intent,
                            REQUEST_SUPPORT_WRITE_SETTINGS);
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    //default is "user cancelled"
                    mPermissionCode = -1;
                    mPermissionArg = -1;
                    return;
            }
        }
    };

    DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            mPermissionCode = -1;
            mPermissionArg = -1;
        }
    };

    showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cl);
}//showWriteSettingsDialog

private void
showToast(
        String message)
{
    if (message != null && message.length() > 0)
    {
        // Created once with empty text; later calls only swap the text and show it again.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }
}//showToast

// makes the service play the given playlist, keeping its current track where possible
private void
syncServicePlaylist(
        Playlist newPlaylist)
{
    // Hands newPlaylist to the service, first carrying over the service's current track and player
    // state when the service was playing a matching list.
    if (audioService == null || newPlaylist == null)
    {
        return;
    }

    // With no service playlist, the index mapping is skipped and newPlaylist is simply handed
    // over.
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
    {
        Playlist.ensureInitialized();
        // Callers assign playlist before calling, so this checks whether the service already holds
        // that exact instance; if so, no index mapping is needed.
        if (!servicePlaylist.isIdentical(playlist))
        {
            // A service playing an unrelated playlist is left untouched, and the method returns
            // before setPlaylist.
            if (!servicePlaylist.matches(newPlaylist))
            {
                return;
            }

            // The service's own index is kept while it still points at the item being played.
            // Otherwise that item is looked up in newPlaylist, first as an item and then by URL.
            // For example, if item A is at index 3 in the old list and 5 in the new one, the new
            // list's current index becomes 5.
            int trackIndex = servicePlaylist.getCurrentIndex();
            if (trackIndex == -1
                || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
            {
                AudioItem item = audioService.getCurrentItem();
                if (item != null)
                {
                    trackIndex = newPlaylist.indexOf(item);
                    if (trackIndex == -1)
                    {
                        trackIndex = newPlaylist.indexOfUrl(item.uri);
                    }
                }
                else
                {
                    trackIndex = -1;
                }
            }

            // An index of -1, or one out of range, leaves newPlaylist's current index as it was.
            if (newPlaylist.isValidIndex(trackIndex))
            {
                newPlaylist.setCurrentIndex(trackIndex);
            }
        }
        // Copies the service's player state, so the saved state and the list rows show what is
        // really playing.
        newPlaylist.playerState = audioService.getState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
}

/**
 * Derives accentColor and iconTintColor, then tints the controls. COLOR_FROM_THEME reads the
 * primary color of the toolbar theme; without a toolbar theme the accent keeps its previous value.
 * The icon tint is the theme's secondary color, falling back to the accent.
 */
private void
applyThemeColors(
        int color)
{
    if (color == COLOR_FROM_THEME)
    {
        int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledTheme(this, themeResId));
            accentColor = color;
        }
    }
    else
    {
        accentColor = color;
    }

    iconTintColor = accentColor;

    int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
        iconTintColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledTheme(this, themeResId), accentColor);
    }

    // Transport buttons and time and title texts take accentColor; the two mode indicators start
    // at iconTintColor, and updateModeIndicators may recolor them later.
    ImageView iv;

    iv = (ImageView) findViewById(R.id.play);
    if (iv != null)
    {
        iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null)
    {
        iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null)
    {
        tv.setTextColor(accentColor);
    }

    final TextView ct = (TextView) findViewById(R.id.time_current);
    if (ct != null)
    {
        ct.setTextColor(accentColor);
    }

    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null)
    {
        iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.next);
    if (iv != null)
    {
        iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null)
    {
        iv.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null)
    {
        iv.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView tt = (TextView) findViewById(R.id.time_total);
    if (tt != null)
    {
        tt.setTextColor(accentColor);
    }
}//applyThemeColors

/**
 * Checks, in order, for mounted external storage, a playlist, a valid index, a track that is not a
 * live stream, and telephony when type is a phone ringtone. It then starts SetRingtoneService with
 * the item, playlist folder and type. Each failed check shows a long toast instead.
 */
private void
setAsRingtone(
        int index,
        int type)
{
    // check that we have external storage
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state))
    {
        // start a service to download the file (if necessary) and set the ringtone
        if (playlist != null)
        {
            AudioItem audioItem;

            audioItem = playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getRingtoneTypeName(type)),
                                   Toast.LENGTH_LONG)
                         .show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    // Devices with no phone radio cannot use a phone ringtone, but they can still
                    // set notification and alarm sounds.
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG)
                         .show();
                }
                else
                {
                    // The service does the actual work; its outcome returns as a RINGTONE_SET or
                    // ERROR broadcast.
                    Intent msgIntent = new Intent(this, SetRingtoneService.class);
                    msgIntent.putExtra("net.mivorio.dev594165.app865689.SetRingtoneService.AUDIO_ITEM",
                                       audioItem);
                    msgIntent.putExtra("net.mivorio.dev594165.app865689.SetRingtoneService.AUDIO_FOLDER",
                                       playlist.folder);
                    msgIntent.putExtra("net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_TYPE",
                                       type);
                    startService(msgIntent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                     .show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                 .show();
        }
    }
    else
    {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                       getRingtoneTypeName(type)),
                       Toast.LENGTH_LONG)
             .show();
    }
}

private void
setTotalTimeText(
        String text)
{
    if (totalTimeView == null)
    {
        totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
    {
        totalTimeView.setText(text);
    }
}

/**
 * Makes index current in the local playlist, then, if the adapter has an item there and the
 * service is set, gives the service the playlist and starts its play action at that index. If not
 * yet bound, it binds and bindPlayerUi runs on connect; otherwise the UI refreshes now.
 */
private void
playTrackAt(
        int index)
{
    if (playlist != null)
    {
        playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    if (item != null && audioService != null)
    {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                        audioService.getClass());
        startIntent.putExtra(EXTRA_TRACK_INDEX, index);
        startService(startIntent);

        // Forgets the title view, so bindPlayerUi treats the title as unset and takes the
        // service's now playing text.
        trackTitleView = null;
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            return;
        }
        bindPlayerUi();
    }
}

private void
setCurrentTimeText(
        String text)
{
    if (currentTimeView == null)
    {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
        currentTimeView.setText(text);
    }
}

private static String
getEventName()
{
    return sModuleShortName.toLowerCase() + "_event";
}

private String
getRingtoneTypeName(
        int type)
{
    int titleId;

    switch (type)
    {
        case RingtoneManager.TYPE_RINGTONE:
            titleId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            titleId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            titleId = R.string.alarm_sound;
            break;
        // Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
        // throws IllegalArgumentException.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(titleId);
}

private void
setTrackTitleText(
        String text)
{
    // statusText is recorded even when the view is missing, so saved state and the "no track"
    // checks still see the latest text.
    statusText = text;
    if (trackTitleView == null)
    {
        trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
        trackTitleView.setText(text);
    }
}

/**
 * Rebuilds the playlist from the resource arrays through the manager service and asks it to save
 * the result. The expander holds only the settings and current modes; the arrays travel as extras.
 * The result arrives as PLAYLIST_EXPANDED or PLAYLIST_ERROR, and a refresh spinner is shown
 * meanwhile.
 */
private void
expandPlaylist()
{
    Intent intent = new Intent("net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.action.EXPAND",
                               null, getApplicationContext(),
                               Audio440421_PlaylistManager.class);

    Playlist.PlaylistExpander expander
            = new Playlist.PlaylistExpander(this);

    expander.path = PLAYLIST_PATH;
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    // The manager receives the playlist object through this static setter instead of an extra; the
    // same handoff is used by savePlaylist and read back with getCurrentPlaylist.
    Audio440421_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio440421_track_files);
    intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio440421_track_titles);
    intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio440421_track_descriptions);
    intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio440421_track_types);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
    intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
    startService(intent);
    updateRefreshMenu();
}

/**
 * Puts the current playlist into the list, creating the adapter the first time, restores the saved
 * scroll row and then performs any pending autoplay. A recycler that is not yet set up is a no-op.
 */
private void
refreshAdapter()
{
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null)
    {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                    playlist,
                                                    R.layout.audio_list_row_audio440421));
    }
    else
    {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setPlaylist(playlist);
        }
    }

    // The scroll row saved by savePlaylistState, defaulting to 0 when none is stored.
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
        int index = settings.getInt(SAVED_STATE_LIST_INDEX, 0);
        if (layoutManager != null)
        {
            layoutManager.scrollToPosition(index);
        }
    }

    if (playlist != null && audioService != null)
    {
        if (autoPlayTrack >= 0)
        {
            boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
            // Autoplay never interrupts this playlist's paused track: it starts only when the
            // service is stopped, or paused on another playlist. For example, autoPlayTrack 2 with
            // a stopped service plays row 2, and the request is dropped in either case.
            if (audioService.isStopped()
                || (audioService.isPaused() && !serviceHasPlaylist))
            {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else
        {
            // needsAutoPlay stays set when there is nothing to start, and is cleared only after a
            // check with both playlist and service present.
            if (!needsAutoPlay)
            {
                return;
            }
            boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()
                || (audioService.isPaused() && !serviceHasPlaylist))
            {
                playTrackAt(0);
            }
        }
        needsAutoPlay = false;
    }
}

private SharedPreferences
getPrefs()
{
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
}

/**
 * Reads the stored mode and returns OFF when none is saved. valueOf throws
 * IllegalArgumentException for a stored name that is not a constant. The playlist and service
 * fallbacks are reached only when getPrefs returns null.
 */
private Playlist.RepeatMode
getRepeatMode()
{
    SharedPreferences sp = getPrefs();
    Playlist.RepeatMode mode;
    if (sp != null)
    {
        mode = Playlist.RepeatMode.valueOf(sp.getString(PREF_REPEAT_MODE,
                                                        Playlist.RepeatMode.OFF.name()));
    }
    else
    {
        mode = null;
    }
    if (mode == null)
    {
        if (playlist != null)
        {
            return playlist.repeatMode;
        }
        if (audioService != null)
        {
            return audioService.getRepeatMode();
        }
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
}

/**
 * Same scheme as getRepeatMode: stored name first, SEQUENTIAL when none is saved, and the playlist
 * and service fallbacks only when there are no preferences.
 */
private Playlist.ShuffleMode
getShuffleMode()
{
    SharedPreferences sp = getPrefs();
    Playlist.ShuffleMode mode;
    if (sp != null)
    {
        mode = Playlist.ShuffleMode.valueOf(sp.getString(PREF_PLAYLIST_MODE,
                                                         Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    else
    {
        mode = null;
    }
    if (mode == null)
    {
        if (playlist != null)
        {
            return playlist.shuffleMode;
        }
        if (audioService != null)
        {
            return audioService.getShuffleMode();
        }
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
}

/**
 * Saves the first fully visible row, the playlist's player state and its current index into the
 * activity's preferences. Nothing is written when the layout manager is not set up yet.
 */
private void
savePlaylistState()
{
    if (layoutManager != null)
    {
        int firstVisible;

        firstVisible =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, such as when the list is empty, is stored as row 0.
        if (firstVisible == RecyclerView.NO_POSITION)
        {
            firstVisible = 0;
        }

        SharedPreferences settings;
        settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt(SAVED_STATE_LIST_INDEX, firstVisible);

                if (playlist != null)
                {
                    editor.putString(SAVED_STATE_PLAYER_STATE,
                                     playlist.playerState.name());

                    editor.putInt(SAVED_STATE_CURRENT_TRACK,
                                  playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }
}

/**
 * True only when the service is set and holds a playlist matching ours. The controls, seek bar and
 * AudioServiceReceiver follow the service only in that case.
 */
private boolean
isPlaybackActive()
{
    return audioService != null &&
           playlist != null &&
           playlist.matches(audioService.getPlaylist());
}

/**
 * Before API 23 there is no runtime grant for changing system settings, so this returns true.
 */
private boolean
canWriteSettings()
{
    if (Build.VERSION.SDK_INT >= 23)
    {
        return Settings.System.canWrite(this);
    }
    return true;
}

private boolean
hasTelephony()
{
    TelephonyManager tm =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE counts as none, which
    // hides the ringtone entry and blocks phone ringtones.
    return tm == null
           || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private void
updateRefreshMenu()
{
    // The menu item exists only after onCreateOptionsMenu. Until then refreshProgressPending records
    // that the progress state is still owed, and onCreateOptionsMenu calls back here when it is set.
    if (refreshMenuItem != null)
    {
        MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        refreshProgressPending = false;
    }
    else
    {
        refreshProgressPending = true;
    }
}

private void
resetProgress()
{
    if (seekBar == null)
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null)
    {
        seekBar.setProgress(0);
    }

    setCurrentTimeText("0:00");
}

/**
 * Removes the spinner if the item exists and also drops any owed progress, so onCreateOptionsMenu
 * will not show it again.
 */
private void
hideRefreshMenu()
{
    if (refreshMenuItem != null)
    {
        MenuItemCompat.setActionView(refreshMenuItem, null);
    }

    refreshProgressPending = false;
}

/**
 * Refreshes the seek bar, times, title and buttons from the service. It looks up the seek bar
 * again on each call, because onStop clears the reference.
 */
private void
bindPlayerUi()
{
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
        // With this playlist in the service, the bar is enabled. Duration, position and title are
        // read only once the player is prepared; before that, progress stays at 0.
        if (audioService != null && isPlaybackActive())
        {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view has not been found yet, no text was
                // set, or the "no track" placeholder is showing, so a more specific text such as
                // an error message stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int pos;
                String text;

                pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    text = TimeFormat.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                // A duration of -1 shows as "0:00", the same as a missing position.
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1
                                 ? TimeFormat.format(duration)
                                 : "0:00");

                // Starts the once-per-second position updater only while playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void
                        onProgressChanged(
                                SeekBar bar,
                                int progress,
                                boolean fromUser)
                        {
                            // Only user drags seek, and only while this playlist is in the
                            // service; the time text follows the drag in either case.
                            if (fromUser && audioService != null)
                            {
                                if (isPlaybackActive())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public final void
                        onStartTrackingTouch(
                                SeekBar bar)
                        {
                        }

                        @Override
                        public final void
                        onStopTrackingTouch(
                                SeekBar bar)
                        {
                        }
                    });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Without active playback, the UI returns to an idle state: the bar is disabled at zero,
        // the times read "0:00", the title shows "no track", blinking stops and the rows are
        // redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));

        showTimeText();

        RecyclerView.Adapter adapter;
        adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
}

/**
 * Asks the manager to write the current playlist to PLAYLIST_FILE_NAME. The instance is handed
 * over through the static setter so the manager does not need to reload it from storage, and
 * completion is reported as PLAYLIST_SAVED.
 */
private void
savePlaylist()
{
    Intent intent = new Intent("net.mivorio.dev594165.app865689.Audio440421.PlaylistManager.action.SAVE",
                               null, this, Audio440421_PlaylistManager.class);

    intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);

    // pass the playlist object to the service rather than force it to load from local storage
    Audio440421_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
}

private void
startBlinking()
{
    if (blinkHelper != null)
    {
        blinkHelper.start();
    }
}

/**
 * Blinking is stopped only once the time view has been looked up; the view is then forced visible,
 * whatever the last tick left it as.
 */
private void
showTimeText()
{
    if (blinkHelper != null && currentTimeView != null)
    {
        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
}

/**
 * Reads both modes through the preference-backed getters, so the indicators always show the stored
 * modes.
 */
private void
updateModeIndicators()
{
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
}

/*
 **********************************************************************************************************
 * OVERRIDES
 **********************************************************************************************************
 */

@Override
public final void
onItemClick(
        int index)
{
    // A negative index from the adapter is ignored; any other index plays that row.
    if (index < 0)
    {
        return;
    }
    playTrackAt(index);
    getEventName();
    getActivityTitleForAnalytics();
}

/**
 * Builds the long-press menu for a row. The group id picks the action and the item id carries the
 * row index, which onContextItemSelected reads back. Track info is offered only for a real item,
 * and the ringtone entry also needs telephony.
 */
@Override
public final void
onCreateItemContextMenu(
        ContextMenu menu,
        int index)
{
    if (playlist != null && playlist.isValidIndex(index))
    {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }
}

@Override
protected String
getActivityTitleForAnalytics()
{
    return getString(R.string.Audio440421_activity_title);
}

@Override
protected String
getActivityTypeForAnalytics()
{
    return sModuleShortName;
}

@Override
protected boolean
getHandleCustomWindowColor()
{
    return false;
}

/**
 * Parent activity class names come from a string array resource.
 */
@Override
public String[]
getParentClassNamesArray()
{
    return getResources().getStringArray(
            R.array.activity_000_classes);
}

@Override
protected boolean
isDetailActivity()
{
    return false;
}

/**
 * Delegates to the static checker shared by all instances of this activity.
 */
@Override
protected boolean
isParentReachable()
{
    return parentChecker.isReachable(this, "material");
}

@Override
protected boolean
isToolbarEnabled()
{
    return true;
}

/**
 * On returning from the write-settings screen, the pending ringtone action is resumed if access is
 * now granted, which then goes through the storage permission step. Otherwise the pending action
 * is dropped. Every result is still passed to super.
 */
@Override
protected void
onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
{
    if (requestCode == REQUEST_SUPPORT_WRITE_SETTINGS)
    {
        if (canWriteSettings())
        {
            if (mPermissionCode != -1 && mPermissionArg != -1)
            {
                requestStoragePermissionAndSet(mPermissionCode, mPermissionArg);
            }
        }
        else
        {
            //permission denied
            mPermissionCode = -1;
            mPermissionArg = -1;
        }
    }

    super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void
onBackPressed()
{
    super.onBackPressed();
}//onBackPressed

@Override
public void
onClick(View view)
{
    if (view == null) return;

    int id = view.getId();

    // Play hands the whole playlist to the service and starts it at the playlist's current index,
    // or at 0 with no playlist. Unlike playTrackAt, this path does not bind the service.
    if (id == R.id.play)
    {
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                            audioService.getClass());
            startIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            startService(startIntent);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    else if (id == R.id.pause)
    {
        if (audioService != null)
        {
            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
        }
    }
    else if (id == R.id.stop)
    {
        if (audioService != null)
        {
            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
        }
    }
    else if (id == R.id.prev)
    {
        // With this playlist in the service, prev and next go to the service. Otherwise only the
        // local current index moves and the rows are redrawn, so the highlighted track changes
        // without playing.
        if (isPlaybackActive())
        {
            startService(new Intent(audioService.getPrevAction(), null, this,
                                    audioService.getClass()));
        }
        else if (playlist != null)
        {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                 .show();
        }
    }
    else if (id == R.id.next)
    {
        if (isPlaybackActive())
        {
            startService(new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass()));
        }
        else if (playlist != null)
        {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                 .show();
        }
    }
    else if (id == R.id.indicator_shuffle)
    {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
        // new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                           getString(R.string.audio_shuffle_is_on));
        }
        else
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                           getString(R.string.audio_shuffle_is_off));
        }
    }
    else if (id == R.id.indicator_repeat)
    {
        // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;
            default:
                break;
        }
    }
}//onClick

@Override
public boolean
onContextItemSelected(
        MenuItem item)
{
    // The item id is the playlist index set in onCreateItemContextMenu; -1 marks an entry that
    // belongs to another menu.
    int index = item.getItemId();
    if (index == -1)
    {
        return super.onContextItemSelected(item);
    }

    switch (item.getGroupId())
    {
        case TRACK_INFO:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // The fetch itself starts in onPrepareDialog, which reads pendingItem when the
                    // progress dialog is shown.
                    pendingItem = audioItem;
                    showDialog(GETTING_INFO_DIALOG);
                }
            }
            break;

        case RINGTONE:
            if (ringtoneEnabled)
            {
                // Before the storage permission is checked, API 23 and later also need the
                // system-settings grant; without it the settings dialog comes first.
                if (canWriteSettings())
                {
                    requestStoragePermissionAndSet(RINGTONE, index);
                }
                else
                {
                    showWriteSettingsDialog(RINGTONE, index);
                }
            }
            break;

        case NOTIFICATION:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermissionAndSet(NOTIFICATION, index);
                }
                else
                {
                    showWriteSettingsDialog(NOTIFICATION, index);
                }
            }
            break;

        case ALARM:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermissionAndSet(ALARM, index);
                }
                else
                {
                    showWriteSettingsDialog(ALARM, index);
                }
            }
            break;

        case SHARE:
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        // Share text comes from describeNowPlaying; the app name is used only if
                        // that text is empty.
                        String subject = describeNowPlaying(audioItem);

                        //"listening to ..." description
                        String body = subject.length() == 0
                                      ? getString(R.string.listening_to,
                                                  AppInfo.getAppName(this, appId))
                                      : subject;

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
            break;

        // Downloads the track and plays it when the download finishes. The play request is wrapped
        // in a PendingIntent that the cache service fires later. It also carries a PendingIntent
        // that reloads the saved playlist, so the player can rebuild the list by itself.
        case CACHE:
            // download the track, then play it
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    // A fresh request code, with a separate one for the load intent, so these
                    // PendingIntents are not matched to earlier ones with different extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent startIntent = new Intent(
                            "net.mivorio.dev594165.app865689.audio.action.PLAY", null, this,
                            AudioService.class);
                    startIntent.putExtra(EXTRA_TRACK_INDEX, index);
                    startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    if (currentPlaylist != null)
                    {
                        startIntent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYLIST_ID",
                                             currentPlaylist.id);
                    }
                    startIntent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYLIST_MANAGER_PREFIX",
                                         Audio440421_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        startIntent.putExtra("net.mivorio.dev594165.app865689.extra.TITLE", title);
                    }

                    Intent loadIntent =
                            Audio440421_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                    startIntent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYLIST_LOAD_INTENT",
                                         PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pi = PendingIntent.getService(this, requestCode, startIntent, 0);
                    // With no PendingIntent there is nothing to fire after the download, so an
                    // error toast is shown and nothing is downloaded.
                    if (pi == null)
                    {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG)
                             .show();
                        return true;
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri, false, true, pi);
                    }
                    else
                    {
                        // When the cache service is not bound, the same request is sent as a start
                        // intent with autoplay on and the PendingIntent attached.
                        Intent msgIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                        msgIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        msgIntent.putExtra(EXTRA_AUTOPLAY, true);
                        msgIntent.putExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY_INTENT", pi);
                        startService(msgIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // Plain download with no autoplay, through the bound service or a start intent with
        // autoplay off.
        case DOWNLOAD:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                    else
                    {
                        Intent msgIntent =
                                new Intent(ACTION_CACHE_DOWNLOAD,
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                        msgIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        msgIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(msgIntent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it, the selection is ignored.
        case CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case PLAY:
        case PLAY_BUTTON:
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the chosen row is the current track of this playlist in the
        // service; any other row is ignored.
        case PAUSE:
            if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
            }
            break;

        case STOP:
            if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
            }
            break;

        case RESET:
            if (audioService != null && playlist != null)
            {
                boolean reset = false;
                // For the track now in the player, it seeks to 0 and also clears the stored
                // position if the cache is bound. For any other row, only the stored position is
                // cleared, which needs the cache service. The rows are redrawn only if something
                // was reset.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getItemKey(index), 0);
                    }
                    reset = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setPosition(playlist.getItemKey(index), 0);
                    reset = true;
                }

                if (reset)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the track's cached file through the bound service, or with a start intent when
        // the service is not bound.
        case DELETE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFile(audioItem.uri);
                    }
                    else
                    {
                        Intent msgIntent = new Intent(ACTION_CACHE_DELETE,
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                        msgIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startService(msgIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
    }

    return true;
}

/**
 * Sets up views and listeners, restores the track info dialog and refresh state from the saved
 * bundle, reads the autoplay request, and then either builds the playlist or asks the manager to
 * load it.
 */
@Override
public void
onCreate(
        Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio440421_activity_title);

    // music_controls is a ViewStub filled with the controls layout; if inflation yields no view,
    // the stub is hidden.
    ViewStub container = (ViewStub) findViewById(R.id.music_controls);
    if (container != null)
    {
        container.setLayoutResource(R.layout.music_controls);
        // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
        // stub's inflated id.
        container.setInflatedId(View.NO_ID);
        if (container.inflate() == null)
        {
            container.setVisibility(View.GONE);
        }
    }

    if (playButton == null)
    {
        playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
        playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
        pauseButton.setOnClickListener(this);
    }

    ImageButton button;

    button = (ImageButton) findViewById(R.id.prev);
    if (button != null)
    {
        button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null)
    {
        button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
        button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null)
    {
        button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // create a linear layout manager (the adapter is created later)
    layoutManager = new LinearLayoutManager(this);
    // The adapter is attached later by refreshAdapter, once a playlist exists.
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1)
    {
        appId = AppInfo.getAppId(this);
    }

    boolean trackInfoPending;

    if (savedInstanceState != null)
    {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        // A visible info dialog or an unfinished fetch both count as pending, so the load below
        // uses a max age of 0.
        trackInfoPending = showingTrackInfo;
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        if (pendingItem != null)
        {
            trackInfoPending = true;
        }

        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        // The restored title is shown at once, before any service connection.
        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null)
        {
            setTrackTitleText(statusText);
        }
        refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
        trackInfoPending = false;
    }

    // get parameters from intent that launched us
    Intent intent = getIntent();
    // Read on a fresh launch only: a recreated screen keeps the intent, but its track was asked
    // for once.
    if (intent != null && savedInstanceState == null)
    {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        intent.getBooleanExtra("fromNotification", false);
    }
    // needsAutoPlay always starts false here; only autoPlayTrack from the intent can trigger
    // playback.
    needsAutoPlay = false;

    // If the manager is not already working, an expandable playlist is loaded through it, and any
    // other playlist is built right away from the resource arrays and shown. If a load is in
    // progress, its broadcast will supply the playlist; the expandable flag is recomputed on a
    // fresh launch and the spinner is shown while expanding.
    if (!Audio440421_PlaylistManager.isLoading(this))
    {
        playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio440421_track_types, R.array.Audio440421_track_files);

        if (playlistExpandable)
        {
            needRefreshAction = true;
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLISECS : 0L);
        }
        else
        {
            Playlist.PlaylistExpander expander
                    = new Playlist.PlaylistExpander(this);

            expander.path = PLAYLIST_PATH;

            expander =
                    expander.addTracks(this,
                                       R.array.Audio440421_track_files,
                                       R.array.Audio440421_track_titles,
                                       R.array.Audio440421_track_descriptions,
                                       R.array.Audio440421_track_types);

            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.id = getClass().getName();

            playlist = expander.build();
            refreshAdapter();
        }
    }
    else
    {
        if (savedInstanceState == null)
        {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio440421_track_types, R.array.Audio440421_track_files);
        }
        if (Audio440421_PlaylistManager.isExpanding(this))
        {
            updateRefreshMenu();
        }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
        displayRotation = display.getRotation();
    }

    // Initial colors from the toolbar theme; onToolbarSwatchReady recolors once the palette is
    // known.
    applyThemeColors(COLOR_FROM_THEME);
}

/**
 * Managed dialogs are created once per id and prepared on each show. The info dialog keeps its
 * inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState.
 */
@Override
protected Dialog
onCreateDialog(
        int id)
{
    switch (id)
    {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void
                        onClick(
                                DialogInterface dialog,
                                int whichButton)
                        {
                            // Both OK and cancel clear the flag, so a later recreation does not
                            // bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void
                        onCancel(
                                DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        case GETTING_INFO_DIALOG:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void
                        onCancel(
                                DialogInterface dialog)
                        {
                            // Cancelling while a fetch runs stops it and removes the dialog, so
                            // the next request creates and prepares a fresh one.
                            if (pendingLoader != null)
                            {
                                pendingLoader.cancel(true);
                                pendingLoader = null;
                                pendingItem = null;
                                removeDialog(GETTING_INFO_DIALOG);
                            }
                        }
                    });
            return progressDialog;
        }

        default:
            return super.onCreateDialog(id);
    }
}//onCreateDialog

@Override
public boolean
onCreateOptionsMenu(
        Menu menu)
{
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is always shown as an action with its icon, or removed when sharing is
    // disabled.
    if (shareMenuEnabled)
    {
        MenuItem share;

        share = menu.findItem(R.id.share);
        if (share != null)
        {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }
    else
    {
        menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and any owed spinner is applied now
    // that the item exists.
    if (needRefreshAction)
    {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshProgressPending)
        {
            updateRefreshMenu();
        }
    }
    else
    {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
}

@Override
public void
onDelayedAdLoad()
{
    super.onDelayedAdLoad();
    AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

/**
 * Stops any info fetch and drops the item and service references before the activity goes away.
 */
@Override
protected void
onDestroy()
{
    if (pendingLoader != null)
    {
        pendingLoader.cancel(true);
        pendingLoader = null;
    }
    pendingItem = null;
    audioService = null;

    super.onDestroy();
}

@Override
public boolean
onOptionsItemSelected(
        MenuItem item)
{
    boolean handled = false;

    switch (item.getItemId())
    {
        // Always shows the "no current track" toast and marks the item handled.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                 .show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before expanding, so refreshAdapter can restore it when
            // the new list arrives.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.share:
            String body;

            body = "";
            // While the player is prepared, the share text uses the service's now playing text,
            // leaving out the "no track" placeholder, plus the current URI if shareable. Otherwise
            // it describes the playlist's current item. An empty result falls back to the app
            // name.
            if (audioService != null && audioService.isPrepared())
            {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                {
                    body = getString(R.string.listening_to, track);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareableLink())
                {
                    if (body.length() > 0)
                    {
                        body += " ";
                    }
                    body += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                body = describeNowPlaying(playlist.getCurrentItem());
            }

            //"listening to ..." description
            body = body.length() == 0
                   ? getString(R.string.listening_to,
                               AppInfo.getAppName(this, appId))
                   : body;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);

            startActivity(shareIntent);
            handled = true;
            break;

        // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
        // them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            break;
    }

    if (!handled)
    {
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
}

@Override
protected void
onPause()
{
    super.onPause();
    // Saves the scroll row, player state and current index each time the activity leaves the
    // foreground.
    savePlaylistState();
    retainingInstance = false;
}

@Override
protected void
onPrepareDialog(
        int id,
        Dialog dialog)
{
    super.onPrepareDialog(id, dialog);

    TextView tv;
    View headingView;
    View lineView;

    switch (id)
    {
        // Fills the info view from the trackInfo fields. Each of the five sections (artist, album,
        // year, stream statistics, description) shows its heading, divider and text only when its
        // text is non-empty, and is gone otherwise. A missing title shows the "no title" string.
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null)
            {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                               ? trackInfoTitle
                               : getString(R.string.track_has_no_title));
                }

                // artist
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after this prepare step, once the view
                        // holds the new text, and it restores the offset saved across recreation.
                        final ScrollView scroller =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null)
                        {
                            scroller.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public final void
                                        run()
                                        {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Starts the fetch for pendingItem by type: live streams use HtmlFetchTask, assets use
        // AssetInfoTask on an opened descriptor, and all others use StreamInfoTask. Each callback
        // ends in showTrackInfo, which replaces this dialog with the info dialog.
        case GETTING_INFO_DIALOG:
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams fetch metadata over the network, unless the same URI failed before;
                // then the dialog opens with empty().
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void
                            onTrackInfo(
                                    FetchResult info)
                            {
                                // A null result marks this URI as failed, so the next request for
                                // it shows the dialog at once without fetching.
                                if (info == null)
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        pendingLoader = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, FetchResult.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public void
                    onTrackInfo(
                            FetchResult info)
                    {
                        showTrackInfo(item, info);
                    }
                };

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingLoader = task;
                    try
                    {
                        // assets are stored below the playlist folder
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset sits under the playlist folder when there is one; for example,
                        // folder "tracks" and uri "a.mp3" give "tracks/a.mp3", and with no folder
                        // the uri is used as is.
                        String path = folder != null && !"".equals(folder)
                                      ? folder + "/" + fileName
                                      : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // openFd failed, so the dialog opens with null info and shows only the
                        // item title and description.
                        e.printStackTrace();
                        pendingLoader = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public final void
                                        run()
                                        {
                                            showTrackInfo(item, null);
                                        }
                                    });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(callback);
                pendingLoader = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, such as after recreation once the fetch has finished, the
            // progress dialog is removed. The removal is posted so it does not run inside this
            // prepare call.
            if (handler != null)
            {
                handler.post(
                        new Runnable()
                        {
                            @Override
                            public final void
                            run()
                            {
                                removeDialog(GETTING_INFO_DIALOG);
                            }
                        });
            }
            break;

        default:
            break;
    }
}//onPrepareDialog

/**
 * Checks the radio entries from the stored modes every time the menu opens, so they match changes
 * made with the indicator buttons.
 */
@Override
public boolean
onPrepareOptionsMenu(
        Menu menu)
{
    MenuItem menuItem;
    SubMenu subMenu;

    // shuffle mode menu
    menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
        subMenu = menuItem.getSubMenu();
        if (subMenu != null)
        {
            int checkedId;

            checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                   ? R.id.shuffle_mode_off
                   : R.id.shuffle_mode_on;

            MenuItem modeItem = subMenu.findItem(checkedId);
            if (modeItem != null)
            {
                modeItem.setChecked(true);
            }
        }
    }

    // repeat mode menu
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
        subMenu = menuItem.getSubMenu();
        if (subMenu != null)
        {
            int checkedId = R.id.repeat_mode_off;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }

            MenuItem modeItem = subMenu.findItem(checkedId);
            if (modeItem != null)
            {
                modeItem.setChecked(true);
            }
        }
    }

    return super.onPrepareOptionsMenu(menu);
}//onPrepareOptionsMenu

@Override
public void
onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults)
{
    // The request code is the menu group stored by requestStoragePermissionAndSet. On a grant, the
    // stored track index is set with the matching type; on a denial, nothing happens. The pending
    // fields are cleared afterwards in every case.
    switch (requestCode)
    {
        case RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(mPermissionArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(mPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(mPermissionArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }

    mPermissionCode = -1;
    mPermissionArg = -1;
}//onRequestPermissionsResult

@Override
protected void
onRestart()
{
    super.onRestart();

    // Only expandable playlists are refreshed on restart, according to the manager's saved status:
    // EXPANDED expands again, and SAVED reloads with a one-day max age.
    if (playlistExpandable)
    {
        AdHelper.resume();

        PlaylistStatus status = Audio440421_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(ONE_DAY_MILLISECS);
        }
    }
}

@Override
protected void
onRestoreInstanceState(
        Bundle savedInstanceState)
{
    super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void
onResume()
{
    super.onResume();
}

/**
 * Marks that the activity is being kept across a configuration change.
 */
@Override
public Object
onRetainCustomNonConfigurationInstance()
{
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void
onSaveInstanceState(
        Bundle outState)
{
    super.onSaveInstanceState(outState);

    // Keys here must match those read in onCreate; the scroll offset is stored only while the info
    // dialog is on screen.
    if (pendingItem != null)
    {
        outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
}

/**
 * Binds the player unless a bind is already done or pending, starts and binds the cache service on
 * every start, and registers any receiver that is not yet registered. Then it draws the idle or
 * current state, which is refreshed again when the player connects.
 */
@Override
protected void
onStart()
{
    super.onStart();

    // player type is a preference
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested)
    {
        bindRequested = true;

        Intent startIntent = new Intent("net.mivorio.dev594165.app865689.audio.action.START", null, this,
                                        AudioService.class);
        startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
        bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
    }

    Intent cacheIntent = new Intent("net.mivorio.dev594165.app865689.AudioCache.action.START", null, this,
                                    AudioCacheService.class);
    startService(cacheIntent);
    // Whether the bind was accepted decides if onStop unbinds the cache connection.
    cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

    if (audioServiceReceiver == null)
    {
        IntentFilter filter;

        filter = new IntentFilter(ACTION_STATE_CHANGED);
        filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(ACTION_POSITION_CHANGED);
        filter.addAction(ACTION_TRACK_CHANGED);
        filter.addAction(ACTION_ERROR);
        // A filter with an explicit category matches only intents that carry every one of its
        // categories, so the senders must add CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null)
        {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
    }

    if (setRingtoneReceiver == null)
    {
        IntentFilter filter;

        filter = new IntentFilter(ACTION_RINGTONE_SET);
        filter.addAction(ACTION_RINGTONE_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null)
        {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
    }

    if (playlistManagerReceiver == null)
    {
        IntentFilter filter;

        filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
        filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(ACTION_PLAYLIST_SAVED);
        filter.addAction(ACTION_PLAYLIST_EXPANDED);
        filter.addAction(ACTION_PLAYLIST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null)
        {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    bindPlayerUi();
}

@Override
protected void
onStop()
{
    super.onStop();

    // An expandable playlist is saved on every stop unless the manager is already saving.
    if (playlistExpandable && !Audio440421_PlaylistManager.isSaving(this))
    {
        savePlaylist();
    }

    if (cacheSyncTask != null)
    {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }
    // Unbinding also resets bindRequested, so the next onStart binds again.
    if (serviceBound || bindRequested)
    {
        // unbindService is called only while bound or while a bind is pending, since unbinding a
        // connection that is not bound throws IllegalArgumentException.
        unbindService(playerConnection);
        serviceBound = false;
        bindRequested = false;
    }
    if (cacheBound)
    {
        unbindService(cacheConnection);
        cacheBound = false;
    }

    if (audioServiceReceiver != null)
    {
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
        broadcastManager.unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }

    // Dropping these view references makes progressUpdater return early and lets the next start
    // look the views up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshMenu();
}

/**
 * The control bar takes the toolbar color unless the sentinel is passed, and the controls are
 * retinted with the palette color. A palette color of COLOR_FROM_THEME falls back to the theme.
 */
@Override
protected void
onToolbarSwatchReady(
        int defaultColor,
        int primaryPaletteColor)
{
    if (defaultColor != COLOR_FROM_THEME)
    {
        toolbarColor = defaultColor;
        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
        if (layout != null)
        {
            layout.setBackgroundColor(toolbarColor);
        }
    }
    applyThemeColors(primaryPaletteColor);
}

@Override
protected void
onUserLeaveHint()
{
}

/**
 * Supplies the layout that the base activity inflates.
 */
@Override
protected void
setContentView()
{
    setContentView(R.layout.audio_main);
}

/*
 **********************************************************************************************************
 * INNER CLASSES
 **********************************************************************************************************
 */

public class SetRingtoneReceiver extends BroadcastReceiver
{
    @Override
    public void
    onReceive(
            Context context,
            Intent intent)
    {
        String action = intent.getAction();

        if (ACTION_RINGTONE_SET.equals(action))
        {
        }
        else if (ACTION_RINGTONE_ERROR.equals(action))
        {
        }
    }
}//inner class SetRingtoneReceiver

/**
 * Applies the manager's results: a loaded or expanded playlist replaces the field and is synced to
 * the service and list; a missing saved file leads to expanding from resources; an expand error
 * hides the spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
    @Override
    public void
    onReceive(
            Context context,
            Intent intent)
    {
        String action = intent.getAction();

        if (ACTION_PLAYLIST_LOADED.equals(action))
        {
            // Evaluated before playlist is replaced, so it asks whether the service had no list or
            // one matching the old list.
            boolean updateService = audioService != null &&
                                    (audioService.getPlaylist() == null
                                     || audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio440421_PlaylistManager.getCurrentPlaylist();

            // The stored modes are applied to the new list, since they are not taken from the
            // loaded file.
            if (loadedPlaylist != null)
            {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);
                refreshAdapter();
                updateModeIndicators();
                // The freshly loaded list is saved back through the manager.
                savePlaylist();

                if (updateService)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                bindPlayerUi();

                if (audioService != null
                    && isPlaybackActive()
                    && audioService.getState() == AudioService.PlayerState.Paused)
                {
                    startBlinking();
                }
            }
        }
        else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
        {
            // No usable saved playlist, so it is rebuilt from the resource arrays.
            expandPlaylist();
        }
        else if (ACTION_PLAYLIST_EXPANDED.equals(action))
        {
            boolean updateService = audioService != null &&
                                    (audioService.getPlaylist() == null
                                     || audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio440421_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);
                refreshAdapter();
                updateModeIndicators();

                if (updateService)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
            }

            // The spinner is hidden even when no playlist came back.
            hideRefreshMenu();
        }
        else if (ACTION_PLAYLIST_SAVED.equals(action))
        {
        }
        else if (ACTION_PLAYLIST_ERROR.equals(action))
        {
            String statusString = intent.getStringExtra(
                    "net.mivorio.dev594165.app865689.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status)
                {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshMenu();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}//PlaylistManagerReceiver

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
    @Override
    public void
    onReceive(
            Context context,
            Intent intent)
    {
    }
}

/**
 * Copies player broadcasts into the UI. Every broadcast is ignored unless the service is playing
 * this activity's playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
    @Override
    public void
    onReceive(
            Context context,
            Intent intent)
    {
        String action = intent.getAction();
        if (!isPlaybackActive())
        {
            return;
        }

        if (ACTION_STATE_CHANGED.equals(action))
        {
            String stateName = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.STATE");
            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

            // The state extra must name a PlayerState constant; a missing extra makes valueOf
            // throw.
            switch (AudioService.PlayerState.valueOf(stateName))
            {
                // Preparing shows the new title, the Pause button and a zero position.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showTimeText();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    showTimeText();

                    // Stopping clears a real title but keeps the "no track" placeholder.
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText("");
                    }
                    break;

                // Playing rebinds the UI, which reads the duration and restarts the position
                // updater.
                case Playing:
                    bindPlayerUi();
                    updatePlayPauseButtons(true);
                    showTimeText();
                    break;

                // Paused shows Play and blinks the current time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
            }

            // reflect the state change in the playlist
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The rows are redrawn on every state change so they show the new playing state.
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else if (ACTION_POSITION_CHANGED.equals(action))
        {
            if (seekBar != null)
            {
                int position = intent.getIntExtra("net.mivorio.dev594165.app865689.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
        }
        else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
        {
            String audioTitle = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.NOW_PLAYING_TEXT");

            // Empty text becomes the "no track" placeholder. Once the player is stopped, new text
            // blanks the title while a real title is showing.
            if (audioTitle == null || audioTitle.length() == 0)
            {
                audioTitle = getString(R.string.no_track);
            }
            else if (audioService != null &&
                     audioService.getState() == AudioService.PlayerState.Stopped &&
                     statusText != null &&
                     !statusText.equals(getString(R.string.no_track)))
            {
                audioTitle = "";
            }

            setTrackTitleText(audioTitle);
        }
        else if (ACTION_TRACK_CHANGED.equals(action))
        {
        }
        else if (ACTION_ERROR.equals(action))
        {
            // Error messages are shown in the title line in place of the track name.
            String message = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.ERROR_MESSAGE");
            if (message != null)
            {
                setTrackTitleText(message);
            }
        }
    }
}

// brings the cache status of the playlist items up to date
final class CacheSyncTask
        extends AsyncTask
{
    /**
     * Set before execute; doInBackground reads the activity's playlist, services and settings
     * through it on a background thread.
     */
    Audio440421 activity;

    @Override
    protected final Object
    doInBackground(
            Object[] params)
    {
        Playlist currentPlaylist = activity.playlist;
        boolean changed = false;

        // Reconciles each playlist item's cache record with the files on disk and the player's
        // state. Nothing happens without a playlist and a bound cache service.
        if (currentPlaylist != null && activity.audioCacheService != null)
        {
            boolean keepDownloaded = CacheSettings.isKeepDownloaded();
            boolean autoDownload = CacheSettings.isAutoDownload();

            if (activity.audioService != null)
            {
                // When the service is not playing this playlist, an empty placeholder item is
                // used, so no row counts as current.
                boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem = playingCurrent
                                        ? activity.audioService.getCurrentItem()
                                        : AudioItem.empty();
                int count = activity.playlist.size();

                // The loop also checks isCancelled, so cancelling in onStop stops the work early.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem trackItem = activity.playlist.getItem(i);
                    if (trackItem == null)
                    {
                        continue;
                    }

                    String uri = trackItem.uri;
                    boolean isCurrent = trackItem.isSame(currentItem);

                    if (activity.audioCacheService.hasItem(uri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // A record marked downloaded keeps that mark only if downloads are kept
                        // and its file still exists. A record in the DOWNLOADED state without the
                        // mark gains it under the same conditions, and otherwise returns to NONE.
                        if (cacheItem.downloaded)
                        {
                            if (!(keepDownloaded && activity.isCachedFilePresent(cacheItem.filename)))
                            {
                                // make sure the status reflects the remote file
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (keepDownloaded && activity.isCachedFilePresent(cacheItem.filename))
                            {
                                activity.audioCacheService.setDownloaded(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // cacheItem was read before the updates above, so this uses the state as
                        // it was. With auto-download on, queued non-live tracks are downloaded. A
                        // record still marked PLAYING or STREAMING for a track that is not the
                        // current one is set to STOPPED.
                        CacheItem.CacheState status = cacheItem.state;
                        if (autoDownload && status == CacheItem.CacheState.QUEUED)
                        {
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                            {
                                activity.audioCacheService.downloadFile(trackItem.uri);
                            }
                        }
                        else if ((status == CacheItem.CacheState.PLAYING
                                  || status == CacheItem.CacheState.STREAMING)
                                 && (!playingCurrent || !isCurrent))
                        {
                            // supposed to be playing but isn't
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current track's record is set from the player: STREAMING or PLAYING
                    // while playing, PAUSED while paused. In any other state the record is left
                    // unchanged.
                    if (playingCurrent && isCurrent)
                    {
                        CacheItem.CacheState newStatus;
                        if (activity.audioService.isPlaying())
                        {
                            newStatus = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                        }
                        else
                        {
                            if (!activity.audioService.isPaused())
                            {
                                continue;
                            }
                            newStatus = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setStatus(uri, newStatus);
                        changed = true;
                    }
                }
            }
            else
            {
                // Without a player, only the download marks are reconciled, using the same rules
                // as above.
                int count = activity.playlist.size();

                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem trackItem = activity.playlist.getItem(i);
                    if (trackItem == null)
                    {
                        continue;
                    }

                    String uri = trackItem.uri;
                    if (activity.audioCacheService.hasItem(uri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded)
                        {
                            if (keepDownloaded && activity.isCachedFilePresent(cacheItem.filename))
                            {
                                continue;
                            }
                            activity.audioCacheService.setDownloaded(uri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }
                            if (keepDownloaded && activity.isCachedFilePresent(cacheItem.filename))
                            {
                                activity.audioCacheService.setDownloaded(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
        }

        // Reports whether any record changed, so onPostExecute knows whether to redraw.
        return new Boolean(changed);
    }

    @Override
    protected final void
    onCancelled()
    {
    }

    @Override
    protected final void
    onPostExecute(
            Object result)
    {
        Boolean changed = (Boolean) result;

        // onPostExecute runs on the UI thread; the rows are redrawn only if the task was not
        // cancelled and a record changed.
        if (!isCancelled() && changed && activity.recyclerView != null)
        {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
}//Audio440421
