/*
 * Screen that lists one playlist of audio tracks and controls a bound AudioService by sending it
 * intents, keeping a control bar in step through local broadcasts. The playlist field is either
 * built from resource arrays in onCreate or loaded and expanded by Audio440429_PlaylistManager.
 * The manager's replies reach PlaylistManagerReceiver and are passed to the player through
 * syncServicePlaylist. onStart binds the player and cache services and registers receivers; onStop
 * saves the playlist and undoes each of these. Context-menu groups route track actions such as
 * setting sounds, sharing, downloads and an info dialog, while shuffle and repeat modes persist in
 * shared preferences.
 */
package net.mivorio.dev594165.app865689;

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

public class Audio440429 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Managed-dialog id for the track info dialog; onCreateDialog builds it and onPrepareDialog
     * fills it from the trackInfo fields each time it is shown.
     */
    private static final int kShowTrackInfoDialogID = 2;
    /**
     * Managed-dialog id for the indeterminate progress dialog. Preparing it is what starts a track
     * info fetch, and removeDialog discards it so the next showDialog builds it afresh.
     */
    private static final int kShowInfoProgressDialog = 3;

    /**
     * -1 until onCreate resolves the app label's resource id.
     */
    int appId = -1;
    /**
     * Last swatch color from onToolbarSwatchReady, used as the control bar background; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    ////////////////////////////////
    ////////// inner classes /////////
    ////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Registered in onStart for the five player actions listed there and unregistered in onStop.
     * It keeps the seek bar, times, title, play/pause buttons and list rows in step with the
     * player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            /// Return early if this is not the playlist loaded into the service.
            if ( !isPlayingCurrentPlaylist() )
            {
                // Without this check, a player busy with another playlist would overwrite this
                // screen's title, times and buttons.
                return;
            }

            // These strings must equal the actions added to the IntentFilter in onStart; otherwise
            // a broadcast is delivered but matches no branch.
            final String kStateChangedAction = "net.mivorio.dev594165.app865689.broadcast.STATE_CHANGED";
            final String kNowPlayingTextChangedAction = "net.mivorio.dev594165.app865689.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String kPositionChangedAction = "net.mivorio.dev594165.app865689.broadcast.POSITION_CHANGED";
            final String kTrackChangedAction = "net.mivorio.dev594165.app865689.broadcast.TRACK_CHANGED";
            final String kErrorAction = "net.mivorio.dev594165.app865689.broadcast.ERROR";
            if ( kStateChangedAction.equals( action ) )
            {
                String value = intent.getStringExtra( "net.mivorio.dev594165.app865689.extra.STATE" );
                intent.getIntExtra( "net.mivorio.dev594165.app865689.extra.PLAYER_TYPE", 0 );
                // The STATE extra must hold the exact name of a PlayerState constant; valueOf
                // throws on any other text and on a missing extra.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf( value );

                switch ( playerState )
                {
                    // A new track is loading. The title comes from the player, the pause button
                    // shows, and the position display drops to 0 and 0:00 before the duration is
                    // known.
                    case Preparing:
                    {
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        resetTitleBlink();

                        if ( progressBar != null )
                        {
                            progressBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;
                    }
                    case Playing:
                    {
                        // refreshPlaybackUi reads the duration and position again and, because the
                        // player is playing, starts the once-a-second progressRunnable loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        resetTitleBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons( false );
                        // Paused playback is shown by making the current time blink; the other
                        // three states stop the blink and leave the time visible.
                        startTitleBlink();
                        break;
                    }
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons( false );
                        resetTitleBlink();

                        // The title is blanked only when it shows a track name; a no_track text
                        // stays. For example, a statusText of Song becomes empty, while the
                        // no_track string is kept.
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    }
                }

                // Rows are redrawn after every state change so each row can show the current
                // playing state; recyclerView is set in onCreate and read here without a null
                // check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( kPositionChangedAction.equals( action ) )
            {
                if ( progressBar != null )
                {
                    // The position uses the same units as the duration passed to setMax in
                    // refreshPlaybackUi; a missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra( "net.mivorio.dev594165.app865689.extra.SEEK_POSITION", 0 );
                    progressBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormat.format( seekPosition ) );
                }
            }
            else if ( kNowPlayingTextChangedAction.equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "net.mivorio.dev594165.app865689.extra.NOW_PLAYING_TEXT" );
                // An empty or absent text shows the no_track string. A non-empty text is dropped
                // while the player is stopped and a real title is showing, so a stopped player
                // leaves a blank title rather than a stale name.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                {
                    nowPlayingText = getString( R.string.no_track );
                }
                else if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                {
                    nowPlayingText = "";
                }
                setTrackTitle( nowPlayingText );
            }
            else if ( !kTrackChangedAction.equals( action ) && kErrorAction.equals( action ) )
            {
                String errorMessage = intent.getStringExtra( "net.mivorio.dev594165.app865689.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Results of setting a ringtone need no handling here.
        }
    }

    /**
     * Receives the manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * requestPlaylistLoad, expandPlaylist and savePlaylist. The resulting playlist is read from
     * the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            final String kPlaylistLoadedAction = "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String kPlaylistNotLoadedAction = "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String kPlaylistSavedAction = "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String kPlaylistExpandedAction = "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String kErrorAction = "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.broadcast.ERROR";

            if ( kPlaylistLoadedAction.equals( action ) )
            {
                // Worked out before the playlist field is replaced, because afterwards matches
                // would compare against the new playlist. A player with no playlist counts as
                // playing this one, so it also receives the new playlist.
                boolean playerIsPlayingThisPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );

                /// Preserve the current repeat and shuffle mode in the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Null when the manager holds no playlist; the broadcast then changes nothing.
                Playlist newPlaylist = Audio440429_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    // The manager's copy carries whatever modes it was saved with. Overwriting
                    // them keeps the user's current shuffle and repeat choice, which
                    // getShuffleMode and getRepeatMode read from preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The player gets the new playlist, with its current track index carried over,
                    // before the list is redrawn, so the row markers point at the track that is
                    // playing.
                    syncServicePlaylist( playlist );

                    refreshList();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // Saving right after a load writes the playlist back with the modes just
                    // applied.
                    savePlaylist();

                    if ( playerIsPlayingThisPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        // startIndex is reset to 0 each time a playlist is handed to the player,
                        // as elsewhere in this class.
                        audioService.startIndex = 0;
                    }
                    // Re-reads the player state so the control bar matches the newly loaded
                    // playlist.
                    refreshPlaybackUi();

                    // A paused player on this playlist gets its blinking time back, matching what
                    // a Paused state broadcast would show.
                    if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ( kPlaylistNotLoadedAction.equals( action ) )
            {
                // The manager found no usable saved playlist, so the tracks are expanded from the
                // resource arrays instead; the reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ( kPlaylistExpandedAction.equals( action ) )
            {
                // Same hand-over as for a loaded playlist, with two differences: no save is
                // requested, since expandPlaylist already asked the manager to save after
                // expanding, and the control bar is not refreshed.
                boolean playerIsPlayingThisPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );

                /// Preserve the current repeat and shuffle mode in the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio440429_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshList();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if ( playerIsPlayingThisPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist stops even when the manager holds no
                // playlist.
                stopRefreshAnimation();
            }
            else if ( !kPlaylistSavedAction.equals( action ) && kErrorAction.equals( action ) )
            {
                // The STATUS extra must be the name of a PlaylistStatus constant. Only an expand
                // error stops the spinner; load and save errors are ignored here.
                String strStatus = intent.getStringExtra( "net.mivorio.dev594165.app865689.PlaylistManager.extra.STATUS" );
                if ( strStatus != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( strStatus );
                    switch ( status )
                    {
                        case ERROR_LOADING:
                            // fallthrough
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private void requestPlaylistLoad( long uPlaylistCacheMaxAgeMS )
    {
        // Asks the manager to load the saved playlist file, passing the given maximum age in
        // milliseconds. onCreate passes one day or 0, and onRestart passes one day. The reply
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent(
                "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.action.LOAD",
                null,
                this,
                Audio440429_PlaylistManager.class );
        intent.putExtra(
                "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME",
                "Audio440429_playlist.json" );
        intent.putExtra(
                "net.mivorio.dev594165.app865689.PlaylistManager.extra.MAX_AGE_MILLISECS",
                uPlaylistCacheMaxAgeMS );
        startService( intent );
    }

    /// Reconciles the cache states of the playlist items with the cached files and the player state.
    final class RefreshCacheTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Must be set before execute; cacheConnection sets it when the cache service connects. The
         * task reads the activity's playlist and services through it.
         */
        Audio440429 activity;

        /**
         * Runs off the main thread and returns true when any cache entry was changed, so
         * onPostExecute knows to redraw the list. With a bound player it also marks the current
         * track and clears stale marks; without one it only reconciles downloaded flags. With no
         * playlist or no cache service it changes nothing.
         */
        @Override
        protected final Boolean doInBackground( Object... params )
        {
            boolean result = false;
            if ( activity.playlist != null && activity.audioCacheService != null )
            {
                // Both settings are read once per run, so a change during a run takes effect only
                // on the next one.
                boolean keepDownloaded = CacheSettings.isKeepDownloaded();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if ( activity.audioService != null )
                {
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches( activity.audioService.getPlaylist() );
                    // When the player holds another playlist, the empty item is compared instead
                    // of the player's item, and isPlayingCurrentPlaylist being false keeps every
                    // track from being treated as current.
                    AudioItem audioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop, which cancels the task,
                    // ends it after the current item.
                    for ( int i = 0; i < numItems && !isCancelled(); ++i )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            String url = item.uri;
                            boolean isThisTheCurrentTrack = item.isSame( audioItem );

                            if ( activity.audioCacheService.hasItem( url ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                                // A downloaded flag survives only when keepDownloaded is on and
                                // the cached file still exists. An entry in state DOWNLOADED
                                // without the flag is either given the flag under the same test or
                                // reset to NONE. With keepDownloaded off, every downloaded entry
                                // loses its downloaded status.
                                if ( cacheItem.downloaded )
                                {
                                    if ( !( keepDownloaded && activity.isCachedFileAvailable( cacheItem.filename ) ) )
                                    {
                                        activity.audioCacheService.setDownloaded( url, false );
                                        result = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if ( keepDownloaded && activity.isCachedFileAvailable( cacheItem.filename ) )
                                    {
                                        activity.audioCacheService.setDownloaded( url, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With autoDownload on, a QUEUED entry starts downloading, but
                                // only for cacheable items that are not live streams.
                                if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isCacheable() && !item.type.isLiveStream() )
                                    {
                                        activity.audioCacheService.downloadFile( item.uri );
                                    }
                                }
                                else if ( ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
                                        && ( !isPlayingCurrentPlaylist || !isThisTheCurrentTrack ) )
                                {
                                    activity.audioCacheService.setStatus( url, CacheItem.CacheState.STOPPED );
                                    result = true;
                                }
                            }

                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the mark
                            // as it is.
                            if ( isPlayingCurrentPlaylist && isThisTheCurrentTrack )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setStatus( url, CacheItem.CacheState.STREAMING );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( url, CacheItem.CacheState.PLAYING );
                                    }
                                    result = true;
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setStatus( url, CacheItem.CacheState.PAUSED );
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the downloaded flags are reconciled; continue skips
                    // setting the result when an entry needs no change.
                    int numItems = activity.playlist.size();
                    for ( int i = 0; i < numItems && !isCancelled(); ++i )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            String url = item.uri;
                            if ( activity.audioCacheService.hasItem( url ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                                if ( cacheItem.downloaded )
                                {
                                    if ( keepDownloaded && activity.isCachedFileAvailable( cacheItem.filename ) )
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded( url, false );
                                }
                                else
                                {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                    {
                                        continue;
                                    }
                                    if ( keepDownloaded && activity.isCachedFileAvailable( cacheItem.filename ) )
                                    {
                                        activity.audioCacheService.setDownloaded( url, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean( result );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Boolean result )
        {
            // Redraws only when the run changed something and was not cancelled; recyclerView is
            // checked for null first.
            if ( !isCancelled() && result.booleanValue() && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ////////////////////////////////
    ////////// private data //////////
    ////////////////////////////////

    private Playlist playlist;

    /**
     * Request code of a ringtone, notification or alarm request waiting for a permission (1, 2 or
     * 3), or -1 when none is pending. The two request methods set it, and it is reset when a
     * dialog is declined or a permission result arrives.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index that goes with pendingRequestCode; -1 when nothing is pending. onActivityResult
     * resumes only when both are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * True when the resource arrays describe tracks that the manager must expand. It decides
     * between loading and building in onCreate, saving in onStop and reloading in onRestart, and
     * it is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to start once both the playlist and the player are ready. refreshList and
     * playerConnection each consume it, and it never starts over active playback.
     */
    private boolean playFirstTrack;

    /**
     * Set in onCreate and assumed non-null by the handlers that redraw it.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True once onServiceConnected has stored the player, and cleared on disconnect or in onStop.
     * onStart binds only when both this and serviceBinding are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;

    /**
     * True from a bindService call until onStop; it keeps onStart from binding a second time while
     * a connection is pending.
     */
    private boolean serviceBinding = false;

    /**
     * Set when the system asks to retain a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Each of these flags gates both adding its context-menu entry and acting on it in
     * onContextItemSelected; shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Toolbar refresh item, or null before the menu exists or when refresh is disabled;
     * startRefreshAnimation needs it to show the spinner.
     */
    private MenuItem refreshItem;

    /**
     * Records that the spinner was requested while no refresh item existed. onCreateOptionsMenu
     * starts the spinner once the item appears, and the flag is kept across recreation.
     */
    private boolean refreshAnimating;

    /**
     * Whether the refresh item stays in the toolbar menu; it is true only for an expandable
     * playlist.
     */
    private boolean refreshEnabled;

    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity. showTrackInfo relies on it to update dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1. It is consumed once by
     * refreshList or playerConnection, whether or not the track actually starts.
     */
    private int autoPlayTrack = -1;

    /**
     * Created on first use and reused, so every showToast call shows its text through the same
     * toast.
     */
    private Toast toast = null;

    private boolean cacheBound;

    /**
     * Color for the play, pause, previous and next buttons and the time and title texts.
     * applyToolbarColor replaces the starting value, and onCreate calls it.
     */
    private int iconColor = -1 ^ ( 1 << 29 );

    /**
     * Color for indicators in their off state (shuffle sequential, repeat off); applyToolbarColor
     * derives it from iconColor and the toolbar theme.
     */
    private int tintedIconColor = -1 ^ ( 1 << 29 );

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Player service; null until playerConnection connects and again after onDestroy. Most uses
     * test it first.
     */
    private AudioService audioService;

    ////////////////////////////////
    ////////// protected data ////////
    ////////////////////////////////

    /// Track info/html fetch state.

    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. showTrackInfo fills them, and they are written to and
     * read back from the saved instance state together with trackInfoScrollY.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, or null. Preparing the progress dialog reads it to start
     * the fetch, and a non-null value restored in onCreate marks a pending fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * True while the info dialog is open; OK or cancel clears it, and onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Fetch started by onPrepareDialog; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    CancellableTask trackInfoTask;

    /**
     * URL that isNewHtml compares against; a live stream whose URL equals it skips the fetch and
     * shows its info at once. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * Dialog content inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    ////////////////////////////////
    ////////// private methods ///////////
    ////////////////////////////////

    private void startRefreshAnimation()
    {
        // When the refresh item exists, the spinner layout replaces its icon at once; otherwise
        // refreshAnimating records the request for onCreateOptionsMenu.
        if ( refreshItem != null )
        {
            MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Also clears a pending request, so a spinner requested before the menu existed will not
        // appear later.
        if ( refreshItem != null )
        {
            MenuItemCompat.setActionView( refreshItem, null );
        }
        refreshAnimating = false;
    }

    private void expandPlaylist()
    {
        // Starts a fresh expansion. The manager's slot is seeded with an expander that has the
        // path, modes and id but no tracks, the track resource arrays go in the intent, and the
        // manager saves the result itself. The reply is PLAYLIST_EXPANDED or an expand error, and
        // both stop the spinner started at the end.
        Intent intent = new Intent(
                "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio440429_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Audio440429/playlist_865689_594165_440429";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name serves as the playlist id; the playlist built in onCreate uses the same
        // id.
        expander.id = getClass().getName();
        Audio440429_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440429_track_files );
        intent.putExtra( "net.mivorio.dev594165.app865689.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440429_track_titles );
        intent.putExtra( "net.mivorio.dev594165.app865689.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440429_track_descriptions );
        intent.putExtra( "net.mivorio.dev594165.app865689.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440429_track_types );
        intent.putExtra(
                "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME",
                "Audio440429_playlist.json" );
        intent.putExtra(
                "net.mivorio.dev594165.app865689.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );
        startService( intent );

        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        // The manager takes the playlist from its static slot, so the slot must be set before the
        // service is started. The file name matches the one requestPlaylistLoad reads.
        Intent intent = new Intent(
                "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.action.SAVE",
                null,
                this,
                Audio440429_PlaylistManager.class );
        intent.putExtra(
                "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME",
                "Audio440429_playlist.json" );
        Audio440429_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private void refreshList()
    {
        // Without the list view nothing is drawn and no autoplay is attempted.
        if ( recyclerView == null )
        {
            return;
        }

        // The first call attaches an adapter over the playlist; later calls swap the playlist into
        // the same adapter so its rows are reused.
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio440429 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        SharedPreferences settings = getPreferences( MODE_PRIVATE );
        if ( settings != null )
        {
            // Scrolls back to the row saved by saveListState, or to row 0 when none was saved.
            int index = settings.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( index );
            }
        }

        // Autoplay waits until both the playlist and the player exist. A track starts only if the
        // player is stopped, or paused on another playlist, so it never interrupts playback.
        // autoPlayTrack wins over playFirstTrack, and both are consumed here even when nothing
        // starts.
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean isPlayingSamePlaylist = playlist.matches( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !isPlayingSamePlaylist ) )
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else if ( playFirstTrack )
            {
                boolean isPlayingSamePlaylist = playlist.matches( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !isPlayingSamePlaylist ) )
                {
                    playTrack( 0 );
                }
            }
            playFirstTrack = false;
        }
    }

    private boolean isNewHtml( String url )
    {
        // False for a null URL and true for any other URL that differs from lastHtml; for example,
        // while lastHtml is null every non-null URL counts as new.
        return url != null && !url.equals( lastHtml );
    }

    private boolean isCachedFileAvailable( String cacheId )
    {
        // The cache id is used as a file path. An unbound cache service, a null or empty id, or an
        // absent file all count as unavailable.
        return audioCacheService != null && cacheId != null && cacheId.length() > 0
                && new File( cacheId ).exists();
    }

    /// Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Returns without change when the player or the new playlist is null. If the player has no
        // playlist, the new one is simply handed over. If the player's playlist is not identical
        // to the playlist field and does not match the new one, the method returns and the player
        // keeps its own. Otherwise the player's state, and its current track where needed, carry
        // over before the hand-over.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.ensureInitialized();
                if ( !servicePlaylist.isIdentical( playlist ) )
                {
                    if ( !servicePlaylist.matches( newPlaylist ) )
                    {
                        return;
                    }
                    // The player's own index is kept when it still points at the item being
                    // played. Otherwise the item is looked up in the new playlist, first as an
                    // item and then by URL: if index 3 now holds a different item and the playing
                    // item sits at 5, index 5 is used. An index of -1, or one out of range, is not
                    // applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUrl( currentItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Shared by name rather than per activity, so the shuffle and repeat modes saved here apply to
     * every screen that opens the same file. listIndex and the track state go to getPreferences
     * instead.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences( "net.mivorio.dev594165.app865689.AudioActivity", 0 );
    }

    private void saveListState()
    {
        if ( layoutManager != null )
        {
            // Stores the first fully visible row, or 0 when no row is fully visible, plus the
            // playlist's player state and current index. commit writes synchronously before
            // onPause returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION )
            {
                index = 0;
            }

            SharedPreferences settings = getPreferences( MODE_PRIVATE );
            if ( settings != null )
            {
                SharedPreferences.Editor editor = settings.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", index );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, so whenever the preferences exist the
     * result is never null. The fallbacks to the playlist, the player and SEQUENTIAL are reached
     * only without preferences. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences settings = getAudioPreferences();
        if ( settings != null )
        {
            String value = settings.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            result = Playlist.ShuffleMode.valueOf( value );
        }

        if ( result == null )
        {
            if ( playlist != null )
            {
                result = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same lookup as getShuffleMode, reading REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences settings = getAudioPreferences();
        if ( settings != null )
        {
            String value = settings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            result = Playlist.RepeatMode.valueOf( value );
        }

        if ( result == null )
        {
            if ( playlist != null )
            {
                result = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * True only when the player is bound, a playlist exists and the player's playlist matches it.
     * Broadcast handlers and controls use it to ignore a player busy elsewhere.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
    }

    /**
     * OFF shows the plain repeat icon in the tinted color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in iconColor, because the filter set after the switch
     * replaces the primary-color filter of the ALL_TRACKS case. Any other mode takes the tinted
     * color and returns early.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIcon != null )
        {
            int iconColor = -1;

            switch ( repeatMode )
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    iconColor = tintedIconColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    iconColor = this.iconColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    iconColor = ThemeAttrs.getColor( this, R.attr.colorPrimary );
                    repeatIcon.setColorFilter( iconColor );
                    iconColor = this.iconColor;
                    break;
                }
                default:
                {
                    repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIcon.setColorFilter( tintedIconColor, PorterDuff.Mode.SRC_IN );
                    return;
                }
            }

            repeatIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies the mode to the player and the playlist, redraws the indicator and stores the name
     * under REPEAT_MODE, where getRepeatMode reads it. A null or empty message shows no toast.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );
        SharedPreferences settings = getAudioPreferences();
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the tinted color; SHUFFLE keeps the button's current
     * drawable and only recolors it in iconColor.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton shuffleIcon = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIcon != null )
        {
            int iconColor = -1;

            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    iconColor = tintedIconColor;
                    break;
                }
                case SHUFFLE:
                {
                    iconColor = this.iconColor;
                    break;
                }
                default:
                {
                    shuffleIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIcon.setColorFilter( tintedIconColor, PorterDuff.Mode.SRC_IN );
                    return;
                }
            }

            shuffleIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Shuffling reorders this screen's playlist and redraws the list. The player's playlist is
     * shuffled too unless it already has the same order as this one, and with no playlist here it
     * is always shuffled. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMessage )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( playerPlaylist != null )
        {
            playerPlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && ( playlist != null ? !playerPlaylist.hasSameOrder( playlist ) : true ) )
            {
                playerPlaylist.shuffle();
            }
        }

        updateShuffleIndicator( shuffleMode );
        SharedPreferences settings = getAudioPreferences();
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }

    /**
     * Marks the index current in the playlist even when nothing can be played. When the adapter
     * has an item and a player is bound, the playlist is handed over and a play intent carries
     * TRACK_INDEX. titleView is dropped so the next title update looks the view up again.
     */
    private void playTrack( int index )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem( index ) : null;
        if ( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoResume( false );
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass() );
            playIntent.putExtra( "net.mivorio.dev594165.app865689.extra.TRACK_INDEX", index );
            startService( playIntent );

            titleView = null;
            // If the player is not bound yet, the same play intent is used to bind, and
            // playerConnection refreshes the UI on connect; otherwise the UI is refreshed now.
            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService( playIntent, playerConnection, BIND_AUTO_CREATE );
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void resetTitleBlink()
    {
        // The blinker may have left the time invisible, so it is made visible after stopping.
        // Nothing happens until currentTimeView has been looked up.
        if ( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void startTitleBlink()
    {
        if ( blinker != null )
        {
            blinker.start();
        }
    }

    private void resetProgress()
    {
        // Looks the seek bar up again, since onStop clears it.
        if ( progressBar == null )
        {
            progressBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if ( progressBar != null )
        {
            progressBar.setProgress( 0 );
        }
        setCurrentTimeText( "0:00" );
    }

    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // Exactly one of play and pause is visible. Pause shows only when isPlaying is true and
        // the player holds this playlist, so playback of another playlist shows the play button
        // here.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( playing )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( playing )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void setTrackTitle( String text )
    {
        // statusText mirrors the title so it can be compared with the no_track text and saved
        // across recreation; it is stored even when the view is not found.
        statusText = text;
        if ( titleView == null )
        {
            titleView = (TextView) findViewById( R.id.track_title );
        }
        if ( titleView != null )
        {
            titleView.setText( text );
        }
    }

    private void setCurrentTimeText( String text )
    {
        // Views are looked up lazily; if the layout lacks one, the text is dropped.
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }

    private void setTotalTimeText( String text )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23, modifying system settings needs no runtime grant, so the result is true.
        if ( Build.VERSION.SDK_INT >= 23 )
        {
            result = Settings.System.canWrite( this );
        }
        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing telephony service is treated as a phone; only PHONE_TYPE_NONE returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call; without it, nothing else is updated.
        progressBar = (SeekBar) findViewById( R.id.seekbar );
        if ( progressBar == null )
        {
            return;
        }

        // While the player holds this playlist, the bar is enabled and filled from the player.
        // Otherwise everything resets to idle: disabled bar, 0:00 times, play button, no_track
        // title and no blink.
        if ( audioService != null && isPlayingCurrentPlaylist() )
        {
            progressBar.setEnabled( true );

            if ( audioService.isPrepared() )
            {
                progressBar.setMax( audioService.getDuration() );
                // The player's text replaces the title only when no real title is shown: no view
                // yet, no text, or the no_track string.
                if ( titleView == null
                        || statusText == null
                        || statusText.equals( getString( R.string.no_track ) ) )
                {
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                String time = "";
                int seekPos = audioService.getPosition();
                // The player reports -1 when it has no position; the bar then shows 0 and the text
                // 0:00. The total time falls back to 0:00 in the same way.
                if ( seekPos != -1 )
                {
                    progressBar.setProgress( seekPos );
                    time = TimeFormat.format( seekPos );
                }
                else
                {
                    progressBar.setProgress( 0 );
                    time = "0:00";
                }
                setCurrentTimeText( time );

                int duration = audioService.getDuration();
                time = duration != -1 ? TimeFormat.format( duration ) : "0:00";
                setTotalTimeText( time );

                if ( audioService.isPlaying() )
                {
                    // progressRunnable reposts itself every second and stops once the player is no
                    // longer playing.
                    progressBar.postDelayed( progressRunnable, 1000L );
                }
            }
            else
            {
                progressBar.setProgress( 0 );
            }

            // Only user drags seek, and only while the player holds this playlist; the current
            // time text follows the drag in either case.
            progressBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                {
                    if ( fromUser && audioService != null )
                    {
                        if ( isPlayingCurrentPlaylist() )
                        {
                            audioService.seekTo( progress );
                        }
                        setCurrentTimeText( TimeFormat.format( progress ) );
                    }
                }

                @Override
                public void onStartTrackingTouch( SeekBar seekBar )
                {
                }

                @Override
                public void onStopTrackingTouch( SeekBar seekBar )
                {
                }
            } );

            updatePlayPauseButtons( audioService.isPlaying() );
        }
        else
        {
            progressBar.setEnabled( false );
            progressBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setSound( final int index, final int type )
    {
        // Type codes follow getSoundTypeName: 1 ringtone, 2 notification sound, 4 alarm sound.
        // Each failed check shows a toast and sends nothing: no mounted external storage, no
        // playlist, an invalid or null item, a live stream, or a ringtone on a device without
        // telephony.
        boolean isSDCardPresent = "mounted".equals( Environment.getExternalStorageState() );
        if ( isSDCardPresent )
        {
            if ( playlist != null )
            {
                AudioItem item = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
                if ( item == null )
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    return;
                }
                else if ( item.type.isLiveStream() )
                {
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
                    return;
                }
                else if ( !hasTelephony() && type == 1 )
                {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    return;
                }

                // The item, the playlist folder and the type go to SetRingtoneService, which does
                // the work outside this screen.
                Intent intent = new Intent(
                        this,
                        SetRingtoneService.class );
                intent.putExtra(
                        "net.mivorio.dev594165.app865689.SetRingtoneService.AUDIO_ITEM",
                        item );
                intent.putExtra(
                        "net.mivorio.dev594165.app865689.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder );
                intent.putExtra(
                        "net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_TYPE",
                        type );
                startService( intent );
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
        }
    }

    private void requestWriteSettingsPermission( int requestCode, int trackIndex )
    {
        // Stores the request so that onActivityResult can continue with requestWritePermission
        // after the system screen, opened with code 50, returns. Declining or cancelling the
        // dialog clears the stored request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString( R.string.write_settings_permission_request );
        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch ( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:net.mivorio.dev594165.app865689" ) );
                        startActivityForResult( intent, 50 );
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog( message, okHandler, cancelHandler );
    }

    private void requestWritePermission( int requestCode, final int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Request codes 1, 2 and 3 map to setSound types 1, 2 and 4. If the permission is already
        // granted, the sound is set at once and the pending request cleared. Otherwise the
        // permission is requested, after a rationale dialog when the system asks for one, and
        // onRequestPermissionsResult finishes the job.
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if ( ContextCompat.checkSelfPermission( this, permission ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, permission ) )
            {
                String message = getString( R.string.file_save_permission_request );
                final DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String[] array = { "android.permission.WRITE_EXTERNAL_STORAGE" };
                                ActivityCompat.requestPermissions( Audio440429.this, array, pendingRequestCode );
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog( message, okHandler, cancelHandler );
            }
            else
            {
                String[] array = { permission };
                ActivityCompat.requestPermissions( this, array, requestCode );
            }
            return;
        }
        else
        {
            switch ( requestCode )
            {
                case 1:
                {
                    setSound( trackIndex, 1 );
                    break;
                }
                case 2:
                {
                    setSound( trackIndex, 2 );
                    break;
                }
                case 3:
                {
                    setSound( trackIndex, 4 );
                    break;
                }
                default:
                {
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
    }

    private void showPermissionDialog( String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler )
    {
        // Both buttons share okHandler, which tells them apart by its which argument; cancelling
        // the dialog any other way goes to cancelHandler.
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, okHandler )
                .setNegativeButton( android.R.string.cancel, okHandler )
                .setOnCancelListener( cancelHandler )
                .create()
                .show();
    }

    void showTrackInfo( final AudioItem item, final FetchResult result )
    {
        // Fetch state is cleared first so a new fetch can start. The rest is posted to the
        // handler, so the dialog work runs on the handler's thread whatever thread the callback
        // arrives on; it removes the progress dialog before showing the info dialog.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( kShowInfoProgressDialog );

                    String information = "";
                    // Only a non-null result other than the shared empty result adds listener and
                    // status lines. Artist, album and year are always blanked, so their sections
                    // stay hidden in the dialog.
                    if ( result != null && result != FetchResult.empty() )
                    {
                        String lineSeparator = System.getProperty( "line.separator" );

                        // A non-empty song title is appended after a blank line: item title
                        // Morning with song title Song A gives Morning, two line separators, then
                        // Song A.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;

                        // Status reads online when status is non-zero. It is followed by current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        information =
                                getString( result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline )
                                        + lineSeparator +
                                        getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners )
                                        + lineSeparator +
                                        getString( R.string.metadata_peak_listeners, result.peakListeners )
                                        + lineSeparator +
                                        getString( R.string.metadata_max_listeners, result.maxListeners )
                                        + lineSeparator +
                                        getString( R.string.metadata_bitrate, result.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = information;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scrolling is reset so a new dialog opens at the top; onPrepareDialog applies
                    // trackInfoScrollY.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( kShowTrackInfoDialogID );

                    isNewHtml( item.uri );
                }
            } );
        }
    }

    private String getNowPlayingText( final AudioItem item )
    {
        // Builds the title followed by album, artist and year in parentheses, using only the
        // non-empty parts, appends the URI for shareable links, and formats the result into the
        // listening_to string. For example, title Intro with artist Band and year 1999 but no
        // album gives Intro (Band, 1999). An item without a title uses its URI, and a null item an
        // empty text.
        String result = "";

        if ( item != null )
        {
            String title = item.title;
            if ( title != null && title.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if ( hasAlbum || hasArtist || hasYear )
                {
                    title += " (";
                    if ( hasAlbum )
                    {
                        title += album;
                        if ( hasArtist )
                        {
                            title += ", " + artist;
                        }
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasArtist )
                    {
                        title += artist;
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        title += year;
                    }
                    title += ")";
                }

                if ( item.isShareableLink() )
                {
                    result = title.length() > 0 ? title + " " : title;
                    result += item.uri;
                }
                else
                {
                    result = title;
                }
            }
            else
            {
                String url = item.uri;
                if ( url != null && url.length() > 0 )
                {
                    result = item.uri;
                }
            }
        }

        return getString( R.string.listening_to, result );
    }

    private static String getEventName()
    {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName( int type )
    {
        // Maps the setSound type codes 1, 2 and 4 to their display names; any other code throws
        // IllegalArgumentException.
        int resourceID = -1;

        switch ( type )
        {
            case 4:
            {
                resourceID = R.string.alarm_sound;
                break;
            }
            case 1:
            {
                resourceID = R.string.ringtone;
                break;
            }
            case 2:
            {
                resourceID = R.string.notification_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException( "Invalid type: " + type );
            }
        }

        return getString( resourceID );
    }

    private void applyToolbarColor( int textColor )
    {
        // A textColor of -1 means no swatch color, so the toolbar theme's primary color is used;
        // if the theme attribute is absent, iconColor keeps its previous value. tintedIconColor
        // becomes the theme's secondary color derived from iconColor, or iconColor itself when no
        // theme is set.
        if ( textColor == -1 )
        {
            int toolbarTheme = ThemeAttrs.getResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                textColor = ThemeAttrs.getPrimaryColor( ThemeAttrs.getStyledTheme( this, toolbarTheme ) );
                iconColor = textColor;
            }
        }
        else
        {
            iconColor = textColor;
        }
        tintedIconColor = iconColor;

        int controlBarTheme = ThemeAttrs.getResourceId( this, R.attr.toolbar_theme );
        if ( controlBarTheme != 0 )
        {
            tintedIconColor = ThemeAttrs.getSecondaryColor( ThemeAttrs.getStyledTheme( this, controlBarTheme ), iconColor );
        }

        // Main controls and texts take iconColor. The shuffle and repeat indicators take
        // tintedIconColor until their update methods recolor them for the active mode.
        ImageView playIcon = (ImageView) findViewById( R.id.play );
        if ( playIcon != null )
        {
            playIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseIcon = (ImageView) findViewById( R.id.pause );
        if ( pauseIcon != null )
        {
            pauseIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }

        TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if ( trackTitle != null )
        {
            trackTitle.setTextColor( iconColor );
        }

        TextView currentTime = (TextView) findViewById( R.id.time_current );
        if ( currentTime != null )
        {
            currentTime.setTextColor( iconColor );
        }

        ImageView prevIcon = (ImageView) findViewById( R.id.prev );
        if ( prevIcon != null )
        {
            prevIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView nextIcon = (ImageView) findViewById( R.id.next );
        if ( nextIcon != null )
        {
            nextIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffleIcon = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffleIcon != null )
        {
            shuffleIcon.setColorFilter( tintedIconColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIcon != null )
        {
            repeatIcon.setColorFilter( tintedIconColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalTime = (TextView) findViewById( R.id.time_total );
        if ( totalTime != null )
        {
            totalTime.setTextColor( iconColor );
        }
    }

    private void showToast( String string )
    {
        // Null or empty text shows nothing.
        if ( string != null && string.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( string );
                toast.show();
            }
        }
    }

    ////////////////////////////////
    ////////// protected methods /////
    ////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio440429_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the screens that count as parents, read from a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the system "modify system settings" screen.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Code 50 is the request code used to open the system settings screen. If the permission
        // is now granted and a request is pending, the chain continues with the storage
        // permission; if not, the pending request is dropped. Every code still reaches the
        // superclass.
        switch ( requestCode )
        {
            case 50:
            {
                boolean canWrite = canWriteSettings();
                if ( canWrite )
                {
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
                    {
                        requestWritePermission( pendingRequestCode, pendingTrackIndex );
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handle click events.
     */
    @Override
    public void onClick( final View v )
    {
        // Play, pause and stop send the player an intent for the matching action. Previous and
        // next do so only when the player holds this playlist; otherwise they just move this
        // playlist's cursor.
        if ( v == null )
        {
            return;
        }

        switch ( v.getId() )
        {
            case R.id.play:
            {
                if ( audioService == null )
                {
                    break;
                }

                // The player always gets this playlist before playing, so play here takes over a
                // player that was busy with another list. Playback starts at the current index, or
                // at 0 without a playlist.
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass() );
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra( "net.mivorio.dev594165.app865689.extra.TRACK_INDEX", trackIndex );
                intent.putExtra( "net.mivorio.dev594165.app865689.extra.PLAYER_TYPE", 0 );
                startService( intent );

                String iabEventName = getEventName();
                String iabEventParameter = getActivityTitleForAnalytics();
                break;
            }
            case R.id.pause:
            {
                if ( audioService == null )
                {
                    break;
                }
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass() );
                startService( intent );
                break;
            }
            case R.id.stop:
            {
                if ( audioService == null )
                {
                    break;
                }
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass() );
                startService( intent );
                break;
            }
            case R.id.next:
            {
                if ( isPlayingCurrentPlaylist() )
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        // Only the cursor moves and the list redraws; no playback starts until the
                        // user presses play.
                        playlist.next( Playlist.AdvanceReason.MANUAL );

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
                break;
            }
            case R.id.prev:
            {
                if ( isPlayingCurrentPlaylist() )
                {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                // Toggles between the two modes and confirms the new one with a toast.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                    {
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // Each entry's item id is the track position and its group id the action, as set up by
        // onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass.
        int id = item.getItemId();
        if ( id != -1 )
        {
            int menuGroup = item.getGroupId();
            int trackIndex = id;
            switch ( menuGroup )
            {
                case 6:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null )
                        {
                            audioItem.type.isLiveStream();
                            // Setting gettingTrackInfo before showDialog matters: preparing the
                            // progress dialog reads it to choose and start the fetch.
                            gettingTrackInfo = audioItem;
                            showDialog( kShowInfoProgressDialog );
                        }
                    }
                    break;
                }
                case 1:
                {
                    if ( ringtoneEnabled )
                    {
                        // The sound actions need two grants in order, first modifying system
                        // settings and then the storage permission; each path ends in setSound
                        // with the pending index.
                        if ( canWriteSettings() )
                        {
                            requestWritePermission( 1, trackIndex );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 1, trackIndex );
                        }
                    }
                    break;
                }
                case 2:
                {
                    if ( notificationEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            requestWritePermission( 2, trackIndex );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 2, trackIndex );
                        }
                    }
                    break;
                }
                case 3:
                {
                    if ( alarmEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            requestWritePermission( 3, trackIndex );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 3, trackIndex );
                        }
                    }
                    break;
                }
                case 4:
                {
                    if ( !shareEnabled )
                    {
                        break;
                    }

                    Intent intent = null;
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null )
                        {
                            String message = getNowPlayingText( audioItem );
                            // Falls back to the app's name when the item text is empty.
                            if ( message.length() == 0 )
                            {
                                message = getString( R.string.listening_to, AppInfo.getAppName( this, appId ) );
                            }

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, message );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( intent != null )
                    {
                        startActivity( intent );
                    }
                    break;
                }
                case 11:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                        {
                            // Each PendingIntent gets its own request code from RequestCodes.next.
                            // With flags 0, two PendingIntents whose intents differ only in extras
                            // would otherwise resolve to the same one.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The PLAY intent names the playlist id, the manager prefix and the
                            // title, and carries a PendingIntent that reloads the saved playlist
                            // file. It is handed to the cache service as the autoplay intent of
                            // the download. If the cache service is not bound, a DOWNLOAD intent
                            // carrying the same PendingIntent is started instead.
                            Intent intent = new Intent(
                                    "net.mivorio.dev594165.app865689.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class );
                            intent.putExtra( "net.mivorio.dev594165.app865689.extra.TRACK_INDEX", trackIndex );
                            intent.putExtra( "net.mivorio.dev594165.app865689.extra.PLAYER_TYPE", 0 );
                            if ( currentPlaylist != null )
                            {
                                intent.putExtra( "net.mivorio.dev594165.app865689.extra.PLAYLIST_ID", currentPlaylist.id );
                            }
                            intent.putExtra( "net.mivorio.dev594165.app865689.extra.PLAYLIST_MANAGER_PREFIX", Audio440429_PlaylistManager.getActionPrefix() );
                            if ( title != null && !title.isEmpty() )
                            {
                                intent.putExtra( "net.mivorio.dev594165.app865689.extra.TITLE", title );
                            }

                            Intent loadIntent = Audio440429_PlaylistManager.createLoadIntent( this, "Audio440429_playlist.json" );
                            intent.putExtra( "net.mivorio.dev594165.app865689.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    playRequestCode,
                                    intent,
                                    0 );
                            if ( pendingIntent == null )
                            {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                break;
                            }

                            if ( audioCacheService != null )
                            {
                                audioCacheService.download( audioItem.uri, false, true, pendingIntent );
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev594165.app865689.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
                                downloadIntent.putExtra( "net.mivorio.dev594165.app865689.extra.FROM_URI", audioItem.uri );
                                downloadIntent.putExtra( "net.mivorio.dev594165.app865689.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "net.mivorio.dev594165.app865689.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService( downloadIntent );
                            }

                            String iabEventName = getEventName();
                            String iabEventParameter = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        // Only cacheable items that are not live streams are downloaded. The bound
                        // cache service is used directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY false is started.
                        if ( audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream() )
                        {
                            break;
                        }

                        if ( audioCacheService != null )
                        {
                            audioCacheService.downloadFile( audioItem.uri );
                            break;
                        }

                        Intent intent = new Intent(
                                "net.mivorio.dev594165.app865689.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class );
                        intent.putExtra( "net.mivorio.dev594165.app865689.extra.FROM_URI", audioItem.uri );
                        intent.putExtra( "net.mivorio.dev594165.app865689.extra.AUTOPLAY", false );
                        startService( intent );
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ( playlist != null && audioCacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null )
                        {
                            audioCacheService.cancelDownload( audioItem.uri );
                        }
                    }
                    break;
                }
                case 14:
                    // fallthrough
                case 15:
                {
                    // Groups 14 and 15 both play the chosen track.
                    playTrack( trackIndex );

                    String iabEventName = getEventName();
                    String iabEventParameter = getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    if ( audioService != null && playlist != null )
                    {
                        // Pause and stop act only when the chosen row is the current track of the
                        // player's playlist; for other rows the entry does nothing.
                        boolean isCurrentTrack = playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex );
                        if ( isCurrentTrack )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume( false );
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;
                }
                case 17:
                {
                    if ( audioService != null && playlist != null )
                    {
                        boolean isCurrentTrack = playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex );
                        if ( isCurrentTrack )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume( false );
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;
                }
                case 18:
                {
                    if ( audioService != null && playlist != null )
                    {
                        boolean refreshList = false;
                        // Rewinds to 0. For the current track, the player seeks to 0 and the
                        // stored resume position in the cache service is reset; for other rows,
                        // only the stored position is reset. Rows redraw when anything changed.
                        boolean isPlayingThisTrack = playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex );
                        if ( isPlayingThisTrack )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume( false );
                            audioService.seekTo( 0 );
                            if ( audioCacheService != null )
                            {
                                audioCacheService.setPosition( playlist.getItemKey( trackIndex ), 0 );
                            }
                            refreshList = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setPosition( playlist.getItemKey( trackIndex ), 0 );
                            refreshList = true;
                        }
                        if ( refreshList )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null )
                        {
                            AudioCacheService cacheService = audioCacheService;
                            if ( cacheService != null )
                            {
                                // The bound cache service deletes the file directly; otherwise a
                                // DELETE intent is started.
                                cacheService.deleteFile( audioItem.uri );
                                break;
                            }
                            Intent intent = new Intent(
                                    "net.mivorio.dev594165.app865689.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            intent.putExtra( "net.mivorio.dev594165.app865689.extra.FROM_URI", audioItem.uri );
                            startService( intent );
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected( item );
                }
            }
            return true;
        }
        return super.onContextItemSelected( item );
    }

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        // Order matters: the controls must be inflated before the buttons are looked up, and the
        // list and its layout manager must exist before refreshList runs from the playlist setup
        // further down.
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio440429_activity_title );

        ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
        if ( musicControls != null )
        {
            musicControls.setLayoutResource( R.layout.music_controls );
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            musicControls.setInflatedId( -1 );
            View inflated = musicControls.inflate();
            if ( inflated == null )
            {
                musicControls.setVisibility( View.GONE );
            }
        }

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
        {
            shuffleButton.setOnClickListener( this );
        }

        ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
        {
            repeatButton.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // The layout must contain the list; there is no null check here.
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // -1 marks the app label id as not yet resolved.
        if ( appId == -1 )
        {
            appId = AppInfo.getAppId( this );
        }

        /// True when track info was shown or being fetched before the restart.
        boolean trackInfoPending;

        if ( savedInstanceState != null )
        {
            // An info dialog shown, or a fetch in progress, before recreation sets
            // trackInfoPending, which later makes requestPlaylistLoad receive age 0.
            trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString( "LastBad7Html" );
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( gettingTrackInfo != null )
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );

            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshEnabled = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read on a fresh launch only: a recreated screen keeps the intent, but its track was
        // asked for once.
        if ( intent != null && savedInstanceState == null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        playFirstTrack = false;
        // When the manager is idle, an expandable playlist is loaded in the background and a fixed
        // one is built here. When the manager is already loading or expanding, no new request is
        // sent; its reply reaches PlaylistManagerReceiver once onStart registers it, and the
        // spinner shows if it is expanding.
        if ( !Audio440429_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio440429_track_types, R.array.Audio440429_track_files );
            if ( playlistExpandable )
            {
                refreshEnabled = true;

                /// Use the cached playlist for up to one day unless track info is being restored.
                long uPlaylistCacheMaxAgeMS = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0;
                // Example: 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. The value is 0 while
                // track info is shown or pending.
                requestPlaylistLoad( uPlaylistCacheMaxAgeMS );
            }
            else
            {
                /// This playlist does not need to be expanded dynamically so set up the playlist
                /// in the current thread.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Audio440429/playlist_865689_594165_440429";
                Playlist.PlaylistExpander tracks = expander.addTracks( this,
                        R.array.Audio440429_track_files,
                        R.array.Audio440429_track_titles,
                        R.array.Audio440429_track_descriptions,
                        R.array.Audio440429_track_types );
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                // The built playlist is shown at once; playback state joins it when
                // playerConnection connects.
                playlist = tracks.build();
                refreshList();
            }
        }
        else
        {
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio440429_track_types, R.array.Audio440429_track_files );
                refreshEnabled = playlistExpandable;
            }

            if ( Audio440429_PlaylistManager.isExpanding( this ) )
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.showAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if ( display != null )
        {
            rotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies a swatch text color.
        applyToolbarColor( -1 );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Managed dialogs are built once per id and reused. onPrepareDialog refills them on each
        // showDialog, and removeDialog forces a rebuild.
        switch ( id )
        {
            case kShowTrackInfoDialogID:
            {
                LayoutInflater inflater = LayoutInflater.from( this );
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
                return new AlertDialog.Builder( this )
                        .setCancelable( true )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int whichButton )
                            {
                                // Both closing paths clear showingTrackInfo, so the dialog is
                                // saved as closed.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
            }

            case kShowInfoProgressDialog:
            {
                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( getString( R.string.getting_track_info ) );
                dialog.setIndeterminate( true );
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog builds a new one and starts a fresh fetch. Without a running
                        // task, the cancel does nothing more.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;

                            gettingTrackInfo = null;

                            removeDialog( kShowInfoProgressDialog );
                        }
                    }
                } );
                return dialog;
            }
        }
        return super.onCreateDialog( id );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // Share is forced into the action bar with its icon, or removed when sharing from the menu
        // is off.
        if ( shareMenuEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // Keeping refreshItem lets startRefreshAnimation reach it, and a spinner requested earlier
        // is shown now.
        if ( refreshEnabled )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if ( refreshAnimating )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running fetch and clears the fetch state; the player reference is dropped
        // too.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Returns true for handled items. Shuffle items stay unhandled so the superclass also
        // receives them, and repeat items count as handled only when a playlist exists.
        boolean handled = false;

        int id = item.getItemId();
        switch ( id )
        {
            case R.id.refresh:
            {
                // The list position is saved before expanding so refreshList can scroll back to it
                // when the new playlist arrives.
                saveListState();
                expandPlaylist();
                String iabEventName = getEventName();
                String iabEventParameter = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( intent );
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                // A prepared player supplies its now-playing text, unless that equals no_track,
                // plus a shareable URI. Otherwise the playlist's current item is described, and
                // with neither the app name is used.
                String message = "";

                if ( audioService != null && audioService.isPrepared() )
                {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0
                            && !title.equals( getString( R.string.no_track ) ) )
                    {
                        message = getString( R.string.listening_to, title );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isShareableLink() )
                    {
                        if ( message.length() > 0 )
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    message = getNowPlayingText( playlist.getCurrentItem() );
                }

                // With nothing to share, the app's name is formatted instead.
                if ( message.length() == 0 )
                {
                    message = getString( R.string.listening_to, AppInfo.getAppName( this, appId ) );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, message );
                startActivity( intent );
                handled = true;
                break;
            }
        }

        if ( !handled )
        {
            if ( super.onOptionsItemSelected( item ) )
            {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        // Saves the scroll position and track state each time the screen leaves the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog( int dialogID, Dialog dialog )
    {
        // For the info dialog, each of the artist, album, year, listener and description sections
        // is shown only when its text is non-empty, and a missing title shows track_has_no_title.
        // For the progress dialog, preparing it starts the fetch for gettingTrackInfo.
        super.onPrepareDialog( dialogID, dialog );

        TextView textView;
        switch ( dialogID )
        {
            case kShowTrackInfoDialogID:
            {
                if ( !showingTrackInfo || trackInfoView == null )
                {
                    break;
                }

                textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( textView != null )
                {
                    textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
                }

                View heading, line;
                TextView text;
                heading = trackInfoView.findViewById( R.id.artist_heading );
                line = trackInfoView.findViewById( R.id.artist_line );
                text = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( text != null )
                    {
                        text.setText( trackInfoArtist );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if ( text != null )
                    {
                        text.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                text = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( text != null )
                    {
                        text.setText( trackInfoAlbum );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if ( text != null )
                    {
                        text.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                text = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( text != null )
                    {
                        text.setText( trackInfoYear );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if ( text != null )
                    {
                        text.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                text = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( text != null )
                    {
                        text.setText( trackInfoShoutcast );
                        text.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if ( text != null )
                    {
                        text.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                text = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( text != null )
                    {
                        text.setText( trackInfoDescription );
                        text.setVisibility( View.VISIBLE );

                        // The scroll offset is applied in a posted runnable, so it runs after the
                        // dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null )
                        {
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if ( text != null )
                    {
                        text.setVisibility( View.GONE );
                    }
                }

                break;
            }
            case kShowInfoProgressDialog:
            {
                final AudioItem item = gettingTrackInfo;
                // With no item there is nothing to fetch, so removal of the progress dialog is
                // posted.
                if ( item == null )
                {
                    if ( handler != null )
                    {
                        handler.post( new ClearTrackInfoRunnable( this ) );
                    }
                    break;
                }

                // Live streams use the HTML fetch unless their URL equals lastHtml, in which case
                // basic info shows at once.
                if ( item.type.isLiveStream() )
                {
                    if ( isNewHtml( item.uri ) )
                    {
                        gettingTrackInfo = item;
                        HtmlFetchCallback callback = new HtmlFetchCallback( this, item );
                        HtmlFetchTask task = new HtmlFetchTask( callback );
                        trackInfoTask = task;
                        task.execute( new String[] { item.uri } );
                    }
                    else
                    {
                        showTrackInfo( item, FetchResult.empty() );
                    }
                    break;
                }
                gettingTrackInfo = item;
                InfoCallback callback = new InfoCallback( this, item );
                // Assets are opened through the asset manager, prefixed by the playlist folder:
                // folder music and URI a.mp3 open music/a.mp3. Other items are fetched from their
                // URI by StreamInfoTask.
                if ( item.isAsset() )
                {
                    AssetInfoTask task = new AssetInfoTask( callback );
                    trackInfoTask = task;

                    try
                    {
                        String fixedUrl = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if ( folder != null && !"".equals( folder ) )
                        {
                            fixedUrl = folder + "/" + fixedUrl;
                        }
                        AssetFileDescriptor afd = getAssets().openFd( fixedUrl );
                        task.execute( new AssetFileDescriptor[] { afd } );
                    }
                    catch ( IOException e )
                    {
                        // If the asset cannot be opened, the fetch state is cleared and basic info
                        // without a result is shown.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if ( handler != null )
                        {
                            handler.post( new ShowInfoRunnable( this, item ) );
                        }
                    }
                }
                else
                {
                    StreamInfoTask task = new StreamInfoTask( callback );
                    trackInfoTask = task;
                    task.execute( new String[] { item.uri } );
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Checks the submenu entries that match the current modes. Repeat starts at
        // repeat_mode_off, so OFF and any mode without its own case check that entry.
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        SubMenu subMenu = item != null ? item.getSubMenu() : null;
        if ( subMenu != null )
        {
            MenuItem shuffleModeItem;
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
            {
                shuffleModeItem = subMenu.findItem( R.id.shuffle_mode_off );
            }
            else
            {
                shuffleModeItem = subMenu.findItem( R.id.shuffle_mode_on );
            }
            if ( shuffleModeItem != null )
            {
                shuffleModeItem.setChecked( true );
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        subMenu = item != null ? item.getSubMenu() : null;
        if ( subMenu != null )
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch ( repeatMode )
            {
                case ONE_TRACK:
                {
                    id = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS:
                {
                    id = R.id.repeat_mode_all;
                    break;
                }
            }

            MenuItem repeatItem = subMenu.findItem( id );
            if ( repeatItem != null )
            {
                repeatItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults )
    {
        // Codes 1, 2 and 3 set sound types 1, 2 and 4 on pendingTrackIndex when the first result
        // is granted; a denial or an empty result does nothing. The pending request is cleared for
        // every code.
        switch ( requestCode )
        {
            case 1:
            {
                if ( grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setSound( pendingTrackIndex, 1 );
                }
                break;
            }
            case 2:
            {
                if ( grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setSound( pendingTrackIndex, 2 );
                }
                break;
            }
            case 3:
            {
                if ( grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setSound( pendingTrackIndex, 4 );
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed: an EXPANDED status expands again, a SAVED
        // status reloads with a one-day limit, and other statuses change nothing.
        if ( playlistExpandable )
        {
            AdHelper.resume();
            PlaylistStatus status = Audio440429_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                /// Refresh the playlist at most once per day.
                long uPlaylistCacheMaxAgeMS = 24 * 60 * 60 * 1000; // one day
                requestPlaylistLoad( uPlaylistCacheMaxAgeMS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle state )
    {
        super.onRestoreInstanceState( state );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // The info dialog's scroll offset is read live when the dialog is open, so the reopened
        // dialog returns to the same place; everything else is saved from the fields as they
        // stand.
        super.onSaveInstanceState( outState );
        if ( gettingTrackInfo != null )
        {
            outState.putParcelable( "GettingTrackInfo", gettingTrackInfo );
        }
        outState.putString( "LastBad7Html", lastHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
        outState.putBoolean( "NeedRefreshAction", refreshEnabled );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStart()
    {
        // Binds only if the player is neither bound nor already binding. The cache service is
        // started before it is bound, so it keeps running after onStop unbinds. Each receiver is
        // registered only while its field is null, and onStop nulls the field after unregistering.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            Intent intent = new Intent(
                    "net.mivorio.dev594165.app865689.audio.action.START",
                    null,
                    this,
                    AudioService.class );
            intent.putExtra( "net.mivorio.dev594165.app865689.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, BIND_AUTO_CREATE );
        }

        Intent cacheIntent = new Intent( "net.mivorio.dev594165.app865689.AudioCache.action.START", null, this, AudioCacheService.class );
        startService( cacheIntent );
        cacheBound = bindService( cacheIntent, cacheConnection, BIND_AUTO_CREATE );

        if ( audioServiceReceiver == null )
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter( "net.mivorio.dev594165.app865689.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev594165.app865689.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev594165.app865689.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev594165.app865689.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev594165.app865689.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter );
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter( "net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "net.mivorio.dev594165.app865689.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        intentFilter );
            }
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter( "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "net.mivorio.dev594165.app865689.Audio440429.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        intentFilter );
            }
        }

        // Shows the idle state until playerConnection connects and refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Saves the playlist unless the manager is already saving or expanding. It then cancels
        // the cache task and releases bindings, receivers and cached views, which are looked up
        // again after the next start.
        super.onStop();

        if ( playlistExpandable && !Audio440429_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if ( refreshCacheTask != null )
        {
            refreshCacheTask.cancel( true );
            refreshCacheTask = null;
        }

        if ( serviceBound || serviceBinding )
        {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        titleView = null;
        progressBar = null;

        // The refresh item stays, so its spinner is cleared here; the unregistered
        // PlaylistManagerReceiver can no longer stop it.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int textColor )
    {
        // A swatch of -1 leaves the control bar background unchanged.
        if ( swatchColor != -1 )
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicControls != null )
            {
                musicControls.setBackgroundColor( toolbarColor );
            }
        }

        /// Style controls with the toolbar text color.
        applyToolbarColor( textColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Sets the layout whose views onCreate looks up.
        setContentView( R.layout.audio_main );
    }

    //////////////////////////////////////
    ////////// ServiceConnection fields /////
    //////////////////////////////////////

    private AudioCacheService audioCacheService;

    /**
     * Created by cacheConnection and cancelled in onStop.
     */
    private RefreshCacheTask refreshCacheTask;

    /**
     * Stores the player, refreshes the control bar and reconciles playlists. An empty player
     * receives this playlist, while a player already holding a matching one has its instance
     * adopted here, so both share one object. Pending autoplay then runs under the same rule as in
     * refreshList.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            ServiceBinder sBinder = (ServiceBinder) service;
            audioService = (AudioService) sBinder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
            {
                startTitleBlink();
            }

            if ( playlist != null && audioService != null )
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if ( loadedPlaylist == null || loadedPlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoResume( false );
                }
                else if ( playlist.matches( loadedPlaylist ) )
                {
                    // Adopting the player's instance keeps its current index and state, and the
                    // adapter is pointed at it.
                    playlist = loadedPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume( false );
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.setPlaylist( loadedPlaylist );
                    }
                }

                // A track from the AutoPlayTrack extra takes precedence over playFirstTrack, and
                // both are consumed here. As in refreshList, autoplay never interrupts
                // active playback.
                boolean mayStart = audioService.isStopped() || ( audioService.isPaused() && !playlist.matches( audioService.getPlaylist() ) );
                if ( autoPlayTrack >= 0 )
                {
                    if ( mayStart )
                    {
                        playTrack( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if ( playFirstTrack )
                {
                    if ( mayStart )
                    {
                        playTrack( 0 );
                    }
                    playFirstTrack = false;
                }
            }

            // Indicators are redrawn from preferences once the player is known.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Only the flag is cleared; audioService keeps its last value until the next connect
            // or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            ServiceBinder sBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) sBinder.serviceRef.get();
            cacheBound = true;

            // The cache service switches to the shared cache file and merges this screen's own
            // file into it before the reconcile task reads entries.
            audioCacheService.switchFile( "audio_cache.dat" );
            audioCacheService.mergeFile( "Audio440429_cache.dat" );

            // A new reconcile task runs on each connect; onStop cancels it.
            refreshCacheTask = new RefreshCacheTask();
            refreshCacheTask.activity = Audio440429.this;
            refreshCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    //////////////////////////////////////
    ////////// protected UI fields ///////
    //////////////////////////////////////

    private CacheEventListener cacheListener;
    /**
     * Views cached by lazy lookups; onStop clears titleView and progressBar so they are found
     * again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last title text; see setTrackTitle.
     */
    private String statusText;

    /// Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick toggles visibility; resetTitleBlink makes the time visible again.
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
                blinkOn = !blinkOn;
            }
        }
    } );

    /**
     * Updates the bar and time every second while the player plays, and stops rescheduling itself
     * once it does not. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( progressBar != null )
                {
                    String time = "";
                    int seekPos = audioService.getPosition();
                    if ( seekPos != -1 )
                    {
                        progressBar.setProgress( seekPos );
                        time = TimeFormat.format( seekPos );
                    }
                    else
                    {
                        progressBar.setProgress( seekPos );
                        time = "0:00";
                    }
                    setCurrentTimeText( time );
                    if ( audioService.isPlaying() )
                    {
                        progressBar.postDelayed( progressRunnable, 1000L );
                    }
                }
            }
        }
    };

    //////////////////////////////////////
    ////////// interface PlaylistAdapter.ItemClickListener
    //////////////////////////////////////

    @Override
    public void onItemClick( int position )
    {
        // A negative position is ignored; any other row starts playing at once.
        if ( position < 0 )
        {
            return;
        }

        playTrack( position );
        String iabEventName = getEventName();
        String iabEventParameter = getActivityTitleForAnalytics();
    }

    //////////////////////////////////////
    ////////// interface PlaylistAdapter.ContextMenuListener
    //////////////////////////////////////

    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        // Item ids are the row position, and group ids are the action read by
        // onContextItemSelected: 6 info, 1 ringtone (only with telephony), 2 notification, 3
        // alarm, 4 share. Invalid positions get no menu entries.
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneEnabled && hasTelephony() )
            {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }

            if ( notificationEnabled )
            {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmEnabled )
            {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }

            if ( shareEnabled )
            {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    //////////////////////////////////////
    ////////// track info callbacks /////////
    //////////////////////////////////////

    final class InfoCallback implements TrackInfoCallback
    {
        /**
         * Passes a fetch result and its item to showTrackInfo, which posts the dialog work to the
         * handler.
         */
        Audio440429 activity;
        AudioItem item;

        InfoCallback( Audio440429 act, AudioItem i )
        {
            activity = act;
            item = i;
        }

        @Override
        public final void onTrackInfo( FetchResult result )
        {
            activity.showTrackInfo( item, result );
        }
    }

    /**
     * Same as InfoCallback, used for the HTML fetch of live streams.
     */
    final class HtmlFetchCallback implements TrackInfoCallback
    {
        Audio440429 activity;
        AudioItem item;

        HtmlFetchCallback( Audio440429 act, AudioItem i )
        {
            activity = act;
            item = i;
        }

        @Override
        public final void onTrackInfo( FetchResult result )
        {
            activity.showTrackInfo( item, result );
        }
    }

    /**
     * Shows basic info without a fetch result; it is posted after an asset cannot be opened.
     */
    class ShowInfoRunnable implements Runnable
    {
        private Audio440429 activity;
        private AudioItem item;

        ShowInfoRunnable( Audio440429 a, AudioItem i )
        {
            activity = a;
            item = i;
        }

        @Override
        public void run()
        {
            activity.showTrackInfo( item, FetchResult.empty() );
        }
    }

    /**
     * Removes the progress dialog when it was shown with no item to fetch.
     */
    class ClearTrackInfoRunnable implements Runnable
    {
        private Audio440429 activity;

        ClearTrackInfoRunnable( Audio440429 a )
        {
            activity = a;
        }

        @Override
        public void run()
        {
            activity.removeDialog( kShowInfoProgressDialog );
        }
    }
}
