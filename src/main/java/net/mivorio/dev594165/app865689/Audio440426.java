/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while keeping each track's cache entry in step through a bound AudioCacheService. onCreate
 * either builds the list straight from resource arrays or asks Audio440426_PlaylistManager to load
 * or expand it, and that list later arrives through PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop reverses each step, so audioService,
 * audioCacheService and the receivers are usable only in between. Commands leave as service
 * intents built from the service's own action strings, and state, position and title changes
 * return as broadcasts. Shuffle and repeat choices persist in a named preferences file.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import net.mivorio.dev594165.app865689.CacheItem.CacheState;
import net.mivorio.dev594165.app865689.Playlist.RepeatMode;
import net.mivorio.dev594165.app865689.Playlist.ShuffleMode;

/**
 * Registers itself as click listener for the transport buttons and as both item-click and
 * context-menu listener of the PlaylistAdapter, which refreshAdapter builds with this activity
 * passed for each role. A row tap ends in onItemClick and a long press in onCreateItemContextMenu.
 * The chosen menu items come back through onContextItemSelected, with the group id as the action
 * and the item id as the track position.
 */
public class Audio440426 extends MivorioActivity implements
  View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Receives the playback broadcasts listed by the filter in onStart: state, position, now-playing
   * text, track change and error. It is registered with LocalBroadcastManager, which delivers on
   * the main thread, so the handler touches views directly. An instance exists only between
   * onStart and onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    public AudioServiceReceiver() {
      super();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every broadcast is dropped unless the service is playing this screen's playlist.
      // isPlayingPlaylist also returns false while audioService or playlist is null, so broadcasts
      // that arrive before binding or loading change nothing here.
      boolean ignoreIntent = false;
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        ignoreIntent = true;
      }

      AudioService.PlayerState playerState;
      if (ignoreIntent)  {
        return;
      }

      if ("net.mivorio.dev594165.app865689.broadcast.STATE_CHANGED".equals(action)) {
        String sState = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.STATE");
        intent.getIntExtra("net.mivorio.dev594165.app865689.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws when the extra is missing or names no PlayerState constant, so the
        // sender must use the constant's exact name.
        playerState = AudioService.PlayerState.valueOf(sState);
        switch (playerState) {
          // Paused shows the play button and restarts the blinking time label, which stopBlinking
          // halts again for each of the other states handled here.
          case Paused:
            updatePlayPauseButtons(false/*isPlaying*/);
            // Start blinking again
            if (blinker != null) {
              blinker.start();
            }
            break;
          // refreshPlaybackUi rereads duration and position from the service and schedules
          // progressUpdater, so the seek bar starts moving again after a resume.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true/*isPlaying*/);
            stopBlinking();
            break;
          // While a track is preparing, the pause button is already shown and the time resets to
          // zero. The title is read from the service directly.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true/*isPlaying*/);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // onStop sets seekBar to null, so a Stopped broadcast that arrives before
            // refreshPlaybackUi runs again looks the view up itself.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false/*isPlaying*/);
            stopBlinking();
            // The title is blanked only when it shows something other than the no-track text. A
            // title already showing no_track is kept, and a null statusText leaves the title as it
            // is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Rows are rebound after every state change so the adapter can draw the current track's
        // new state. recyclerView is assigned in onCreate, before any receiver is registered.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev594165.app865689.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position goes to the seek bar unchanged, so it must use the same unit as
          // getDuration, which refreshPlaybackUi sets as the bar's maximum. TimeFormat.format
          // turns the same number into the time label.
          int position = intent.getIntExtra("net.mivorio.dev594165.app865689.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      } else if ("net.mivorio.dev594165.app865689.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.NOW_PLAYING_TEXT");
        // A null or empty text turns into the no-track string. A non-empty text is still replaced
        // by an empty one when the service is stopped and the title shows real text. For example,
        // a stopped service with the title "Song A" on screen ends with an empty title.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
          && !(statusText == null || statusText.equals(getString(R.string.no_track)))
          ) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("net.mivorio.dev594165.app865689.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do on track change
      } else if ("net.mivorio.dev594165.app865689.broadcast.ERROR".equals(action)) {
        String errMsg = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.ERROR_MESSAGE");
        // Only a non-null error message replaces the title; the controls and the seek bar stay as
        // they were.
        if (errMsg != null) {
          setTrackTitle(errMsg);
        }
      }
    }
  }

  /**
   * Listens for the two SetRingtoneService result actions. The constants here must equal those in
   * the filter built in onStart, or the matching branch is never reached.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String RINGTONE_SET = "net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_SET";
      final String RINGTONE_SET_ERROR = "net.mivorio.dev594165.app865689.SetRingtoneService.ERROR";
      String action = intent.getAction();

      if (RINGTONE_SET.equals(action)) {
      } else if (RINGTONE_SET_ERROR.equals(action)) {
      }
    }
  }

  /**
   * Handles the replies of Audio440426_PlaylistManager to the LOAD, EXPAND and SAVE requests this
   * activity sends. When a list is reported, it replaces the screen's playlist with the manager's
   * static current playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean needSyncAudioService;
      String action = intent.getAction();

      if ("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // This must run before playlist is replaced below, because matches compares the
        // service's list with the old playlist. Computed afterwards it would test the new one.
        needSyncAudioService = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().matches(playlist))
          ;

        // When we reload the playlist, we must apply the current play config
        // (repeat/shuffle mode).
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Both modes come from the preferences file first, so the user's last choice wins over
        // whatever the stored playlist carried. They are read before playlist is replaced because
        // getRepeatMode and getShuffleMode can fall back to the playlist field.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager hands the list over through a static holder, not through the intent. When it
        // is null, the broadcast changes nothing and the screen keeps its previous list.
        Playlist current = Audio440426_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist runs after playlist already points at the new list, so its
          // identity check compares the service's list with the new one.
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list, now carrying the current modes, is written back through the manager.
          savePlaylist();
          // When the old list matched the service's, the service is given the new list here even
          // if syncServicePlaylist returned early. This keeps the screen and the service on the
          // same object.
          if (needSyncAudioService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlaybackUi();

          // When a restored list is the one the service is paused on, the blinking time label
          // restarts, the same as in onServiceConnected.
          if (audioService != null && isPlayingPlaylist() &&
            audioService.getState() == AudioService.PlayerState.Paused
            ) {

            // Playing but paused - blink the time label if possible
            if (blinker != null) {
              blinker.start();
            }
          }
        }

      } else if ("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no stored playlist to load, the list is built by expansion. This also shows the
        // refresh spinner until PLAYLIST_EXPANDED or an expansion error arrives.
        expandPlaylist();
      } else if ("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // The expanded path mirrors the loaded one but skips savePlaylist, because expandPlaylist
        // already asked the manager to save after expanding.
        needSyncAudioService = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().matches(playlist))
          ;

        // When we reload the playlist, we must apply the current play config
        // (repeat/shuffle mode).
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist current = Audio440426_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (needSyncAudioService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is cancelled even when the manager reported no current playlist, so the
        // refresh action does not stay replaced by the progress view.
        showRefreshAction(); // cancel spinner
      } else if ("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status extra must name a PlaylistStatus constant or valueOf throws. A missing
          // extra is skipped.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            // Only expansion errors cancel the spinner, since only expandPlaylist shows it. Load
            // and save errors leave the screen unchanged.
            case ERROR_EXPANDING:
              showRefreshAction(); // cancel spinner
              break;
          }
        }
      }
    }
  }
  
  /**
   * Checks the cache service's entry for every playlist track against the files on disk and
   * against what the player is doing, off the main thread. cacheConnection sets activity before
   * execute, and onStop cancels the task. doInBackground reads activity fields from the background
   * thread and returns whether any entry changed. onPostExecute then rebinds the rows on the main
   * thread.
   */
  final class TrackCacheTask extends AsyncTask<Object, Object, Object> {
    Audio440426 activity;
    @Override
    protected final void onCancelled() {
    }
    @Override
    protected final Object doInBackground(Object[] parms) {
      boolean refreshNeeded = false;
      CacheItem desc = null;
      CacheState state = CacheState.NONE;
      boolean keepDownloaded = false;
      boolean autoDownload = false;
      // Nothing is checked without both a playlist and a bound cache service; the result stays
      // false in that case.
      if (activity.playlist != null && activity.audioCacheService != null) {
        keepDownloaded = CacheSettings.isKeepDownloaded();
        autoDownload = CacheSettings.isAutoDownload();
        if (activity.audioService != null) {
          // Play states are assigned only when the service is playing this screen's list.
          // Otherwise current is an empty item, and each track below is compared with it.
          boolean playing = activity.playlist.matches(
            activity.audioService.getPlaylist()
          );
          AudioItem current;
          if (playing) {
            current = activity.audioService.getCurrentItem();
          } else {
            current = AudioItem.empty();
          }
          int len = activity.playlist.size();
          String key;
          // isCancelled is tested before each track, so the cancel(true) in onStop ends a long
          // pass early. Entries already updated keep their new state.
          for (int i = 0; i < len; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            // The track uri is the key of its cache entry.
            key = item.uri;
            boolean same = item.isSame(current);
            if (activity.audioCacheService.hasItem(key)) {
              desc = activity.audioCacheService.getItem(key);
              // An entry marked DOWNLOADED without a file is marked downloaded again only when
              // downloads are kept and the file exists. Otherwise it goes back to NONE.
              if (!desc.downloaded) {
                if (desc.state == CacheState.DOWNLOADED) {
                  if (
                    !keepDownloaded || activity.audioCacheService == null
                    || desc.filename == null
                    || desc.filename.length() == 0
                    || (!(new File(
                      desc.filename)
                    ).exists())
                    ) {
                    activity.audioCacheService.setStatus(key, CacheState.NONE);
                    refreshNeeded = true;
                  } else {
                    activity.audioCacheService.setDownloaded(key, true);
                    refreshNeeded = true;
                  }
                }
              } else {
                // An entry with a file loses it when downloads are not kept, the filename is empty, or
                // the file is gone.
                if (
                  !keepDownloaded || activity.audioCacheService == null
                  || desc.filename == null
                  || desc.filename.length() == 0
                  || (!(new File(
                    desc.filename)
                  ).exists())
                  ) {
                  activity.audioCacheService.setDownloaded(key, false);
                  refreshNeeded = true;
                }
              }
              state = desc.state;
              // With auto-download on, queued tracks are downloaded when they are cacheable and
              // not live streams; a live stream stays queued.
              if (autoDownload && state == CacheState.QUEUED) {
                if (item.isCacheable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              } else if (state == CacheState.PLAYING || state == CacheState.STREAMING
                ) {
                // An entry still marked PLAYING or STREAMING is stopped unless it is the current
                // track of this list while the service plays it. Example: the player moved from
                // track 2 to track 3, so track 2's PLAYING entry becomes STOPPED, and track 3 is
                // marked below.
                if (!playing || !same) {
                  activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                  refreshNeeded = true;
                }
              }
            }
            // The current track gets STREAMING or PLAYING while the player runs and PAUSED while
            // it is paused. A stopped player leaves its entry as it was.
            if (playing && same) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                }
                refreshNeeded = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                refreshNeeded = true;
              }
            }
          }
        } else {
          // Without the player only the file checks run. Play states need the service to tell
          // which track is current, so they are left untouched.
          int len = activity.playlist.size();
          String key;
          for (int i = 0; i < len; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            key = item.uri;
            if (activity.audioCacheService.hasItem(key)) {
              desc = activity.audioCacheService.getItem(key);
              if (!desc.downloaded) {
                if (desc.state == CacheState.DOWNLOADED) {
                  if (!keepDownloaded || activity.audioCacheService == null
                      || desc.filename == null
                      || desc.filename.length() == 0
                      || (!(new File(desc.filename)).exists())
                      ) {
                    activity.audioCacheService.setStatus(key, CacheState.NONE);
                    refreshNeeded = true;
                  } else {
                    activity.audioCacheService.setDownloaded(key, true);
                    refreshNeeded = true;
                  }
                }
              } else {
                if (!keepDownloaded || activity.audioCacheService == null
                    || desc.filename == null
                    || desc.filename.length() == 0
                    || (!(new File(desc.filename)).exists())
                  ) {
                  activity.audioCacheService.setDownloaded(key, false);
                  refreshNeeded = true;
                }
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService audioCacheService = activity.audioCacheService;
        }
      }
      // Boxed so the AsyncTask<Object, Object, Object> signature can carry the flag to
      // onPostExecute.
      return new Boolean(refreshNeeded);
    }
    @Override
    protected final void onPostExecute(Object value) {
      Boolean result = (Boolean)value;
      boolean refreshNeeded = result.booleanValue();
      // A cancelled task skips the refresh. onPostExecute runs on the main thread, so the adapter
      // can be notified directly.
      if (!isCancelled()) {
        if (refreshNeeded) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }
  
  /**
   * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved as
   * "StatusText" and compared with the no-track string to decide whether the title may be
   * replaced.
   */
  private String statusText;

  /**
   * Builds the share text for a track. It starts with the title, then adds artist, album and year
   * in parentheses, joined by commas and skipping empty ones, then the uri when the item is a
   * shareable link. Example: title "Song", artist "Band", no album and year "1999" give "Song
   * (Band, 1999)". A track without a title uses its uri alone. The result is always wrapped in the
   * listening_to format string.
   */
  private String describeItem(AudioItem item) {
    String s = "";
    if (item != null) {
      String title = item.title; 
      if (!(title == null || title.length() == 0)) {
        s = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = !(artist == null || artist.length() == 0);
        boolean hasAlbum = !(album == null || album.length() == 0);
        boolean hasYear = !(year == null || year.length() == 0);
        if (hasArtist || hasAlbum || hasYear) {
          s += " (";
          if (hasArtist) {
            s += artist;
            if (hasAlbum) {
              s += ", "+album;
            }
            if (hasYear) {
              s += ", "+year;
            }
          } else {
            if (hasAlbum) {
              s += album;
              if (hasYear) {
                s += ", "+year;
              }
            } else {
              if (hasYear) {
                s += year;
              }
            }
          }
          s += ")";
        }
        if (item.isShareableLink()) {
          if (s.length() > 0) {
            s += " ";
          }
          s += item.uri;
        }
      } else {
        String uri = item.uri;
        if (!(uri == null || uri.length() == 0)) {
          s = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, s);
  }
  private static boolean enabled = true;
  
  /**
   * Compared by isBadHtmlChanged: a live stream whose uri equals this value gets no HTML fetch and
   * shows an empty result instead. It is volatile, so a write from another thread becomes visible
   * to the main thread. It is saved and restored under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * Running info fetch started by onPrepareDialog(3). It is cancelled by the progress dialog's
   * cancel listener and in onDestroy, and showTrackInfo sets it to null once a result arrives.
   */
  CancellableTask trackInfoTask;
  private View trackInfoView;
  /**
   * Track whose info is being fetched. It is saved as a Parcelable under "GettingTrackInfo", so a
   * recreated screen knows a fetch was in progress.
   */
  AudioItem pendingTrackItem;
  /**
   * Scroll offset of the info dialog's text. onSaveInstanceState captures it and onPrepareDialog
   * reapplies it after layout.
   */
  int trackInfoScrollY;
  /**
   * These strings hold what dialog 2 shows. onPrepareDialog hides each section whose string is
   * null or empty, and all of them are saved in the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * -1 until onCreate fills it from AppInfo. It selects the app name used in the fallback share
   * text.
   */
  int appId = -1;
  /**
   * True while the info dialog is on screen; its OK button and cancelling the dialog both clear
   * it.
   */
  boolean showingTrackInfo;
  /**
   * True when the playlist comes through Audio440426_PlaylistManager rather than straight from
   * resources. It gates saving in onStop and reloading in onRestart, and it is saved in the
   * instance state.
   */
  private boolean playlistExpandable;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainedInstance;

  /**
   * Shared by every instance; isParentReachable asks it about the "material" parent.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * An autoplay request is used once, by whichever of refreshAdapter and onServiceConnected first
   * sees both a playlist and the service. An autoPlayTrack of -1 means no track was asked for.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
   * shows it then. Saved as "StartProgressWhenActionReady".
   */
  private boolean refreshSpinnerActive;
  /**
   * Whether the options menu keeps the refresh item; it is set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Refresh item from the current menu, or null when the menu lacks it or has not been created.
   * showRefreshAction and hideRefreshAction swap its action view.
   */
  private MenuItem refreshMenuItem;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * The list this screen shows. After onServiceConnected or a playlist broadcast it can be the
   * same object as the service's list.
   */
  private Playlist playlist;
  /**
   * Cached view lookup. onStop resets seekBar and trackTitleView, and they are looked up again
   * when needed.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Action waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. The
   * same number is used as the runtime permission request code, and pendingPermissionTrack holds
   * the playlist position it applies to.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;

  private ServiceConnection cacheConnection;
  /**
   * Moves the seek bar once a second while playing, rescheduling itself through
   * seekBar.postDelayed.
   */
  private Runnable progressUpdater;
  private BlinkTimer blinker;

  private ServiceConnection playerConnection;
  /**
   * Cache check run started on each cache connection; onStop cancels and drops it.
   */
  private TrackCacheTask cacheTask;

  /**
   * Read from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private AudioService audioService;

  private AudioCacheService audioCacheService;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheEventListener pendingCallback;
  private int toolbarColor;
  /**
   * Each receiver field is null while unregistered. onStart registers a receiver only when its
   * field is null, and onStop unregisters it and nulls the field, so a receiver is never
   * registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;
  private Toast toast = null;
  /**
   * Icon tints used until applyToolbarTheme replaces them. The shuffle and repeat indicators use
   * the secondary tint when their mode is off.
   */
  private int primaryIconColor = -536870913;
  private int secondaryIconColor = -536870913;
  
  /**
   * serviceBinding is set when bindService is issued and serviceBound when the connection arrives.
   * onStart skips binding while either is true, and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Switches for the context menu entries and the share menu item; all of them start enabled.
   */
  private boolean showRingtoneAction = true;
  private boolean showNotificationAction = true;
  private boolean showAlarmAction = true;
  private boolean showShareAction = true;
  private boolean showShareMenuItem = true;
  /**
   * Holds the result of the cache bindService call. It is set again on connect and cleared on
   * disconnect or unbind.
   */
  private boolean cacheBound;
  /**
   * Next visibility the blinker applies to the time label; it flips on every tick.
   */
  private boolean blinkVisible = false;
  
  /**
   * Created on the main thread with the no-argument constructor, so posted runnables run there.
   * showTrackInfo relies on this when a fetch callback calls it.
   */
  private final Handler handler = new Handler();
  
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * Asks the manager to load the stored list from "Audio440426_playlist.json" and passes maxAge
   * through. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0
   * while a track info dialog is showing or pending, and DateUtils.DAY_IN_MILLIS (86,400,000 ms)
   * otherwise.
   */
  private void loadPlaylistIfStale(long maxAge) {
    Intent loadIntent = new Intent("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.action.LOAD", null, this, Audio440426_PlaylistManager.class);
    loadIntent.putExtra(
      "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME",
      "Audio440426_playlist.json"
    );
    loadIntent.putExtra(
      "net.mivorio.dev594165.app865689.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAge
    );
    startService(loadIntent);
  }
  /**
   * Builds an expandable playlist with the current modes and this class name as its id, and
   * publishes it as the manager's current list. It then sends the resource array ids so the
   * manager can fill the list and save it to the same file.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio440426_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio440426/playlist_865689_594165_440426";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = this.getClass().getName();
    // The local variable shadows the field, so the screen keeps showing its old list until
    // PLAYLIST_EXPANDED replaces it.
    Playlist playlist = expander.build();
    Audio440426_PlaylistManager.setCurrentPlaylist(playlist);
    expandIntent.putExtra(
      "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio440426_track_files
    );
    expandIntent.putExtra(
      "net.mivorio.dev594165.app865689.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio440426_track_titles
    );
    expandIntent.putExtra(
      "net.mivorio.dev594165.app865689.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio440426_track_descriptions
    );
    expandIntent.putExtra(
      "net.mivorio.dev594165.app865689.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio440426_track_types
    );
    expandIntent.putExtra(
      "net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME",
      "Audio440426_playlist.json"
    );
    // Save the new playlist immediately after expanding it
    expandIntent.putExtra(
      "net.mivorio.dev594165.app865689.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true
    );
    startService(expandIntent);

    // Shows the spinner in place of the refresh item, or marks it as pending when the menu is not
    // built yet.
    hideRefreshAction(); // show spinner

  }
  
  /**
   * Yields "audio_event".
   */
  private static String eventName() {
    return "Audio".toLowerCase()+"_event";
  }

  @Override
  public void onItemClick(int position) {
    // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
    // bound, is ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action and the item id the playlist position, which
   * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound,
   * 4 share. An invalid position yields an empty menu, and the ringtone entry also needs a phone
   * radio.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneAction && hasPhoneRadio()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationAction) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmAction) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareAction) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  /**
   * Fetch callbacks may call this off the main thread, so the task fields are cleared at once and
   * the dialog work is posted to handler. The runnable dismisses progress dialog 3, fills the info
   * fields and shows dialog 2. onPrepareDialog then sets the dialog's contents from those fields.
   */
  void showTrackInfo(final AudioItem item, final FetchResult result) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          String shoutCast;
          removeDialog(3);
          // FetchResult.empty() is compared by reference, so only that exact object or null counts
          // as no result.
          if (!(result == null || result == FetchResult.empty())) {
            String nl = System.getProperty("line.separator");
            String streamTitle = result.getSongTitle();
            // A non-empty stream title is added under the track title after a blank line.
            if (streamTitle.length() > 0) {
              trackInfoTitle = item.title + nl + nl + streamTitle;
            } else {
              trackInfoTitle = item.title;
            }
            // Builds the stream block one entry per line: online or offline depending on whether
            // result.status is non-zero, then current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            shoutCast = getString(
              result.status != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline
            ) + nl + getString(
              R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners
            ) + nl + getString(
              R.string.metadata_peak_listeners, result.peakListeners
            ) + nl + getString(
              R.string.metadata_max_listeners, result.maxListeners
            ) + nl + getString(
              R.string.metadata_bitrate, result.bitrate
            );

          } else {
            trackInfoTitle = item.title;
            shoutCast = "";
          }
          trackInfoShoutcast = shoutCast;
          // Artist, album and year are cleared so values from an earlier dialog do not show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The scroll resets to the top for each new result. A restored offset only comes back
          // through onCreate.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isBadHtmlChanged(item.uri);
        }
      });
    }
  }

  /**
   * True when uri is non-null and differs from lastBadHtml. While lastBadHtml is null, every
   * non-null uri counts as changed.
   */
  private boolean isBadHtmlChanged(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  // Brings the service's playlist in line with a freshly loaded playlist
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service or no new list nothing happens. A service holding no list simply receives
    // the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.ensureInitialized();
        // When the service's list is not identical to the screen's and does not match the new
        // list, the service keeps its own list and is left alone.
        if (!currentPlaylist.isIdentical(playlist)) {
          if (!currentPlaylist.matches(newPlaylist)) {
            return;
          }
          // The selection is rebuilt when the service's index is -1 or, in the new list, no longer
          // points at the item it is playing. The item is looked up in the new list by identity,
          // then by uri.
          int selectedIndex = currentPlaylist.getCurrentIndex();
          boolean bad = selectedIndex == -1
            || !AudioItem.areSame(
            newPlaylist.getItem(selectedIndex),
            audioService.getCurrentItem()
            );
          if (bad) {
            AudioItem lastPlayed = audioService.getCurrentItem();
            if (lastPlayed != null) {
              selectedIndex = newPlaylist.indexOf(lastPlayed);
              if (selectedIndex == -1) {
                selectedIndex = newPlaylist.indexOfUrl(lastPlayed.uri);
              }
            } else {
              selectedIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(selectedIndex)) {
            newPlaylist.setCurrentIndex(selectedIndex);
          }
        }
        // The new list takes over the service's player state, so code that reads
        // playlist.playerState, such as savePlaylistState, sees the state the player reports.
        newPlaylist.playerState = audioService.getState();
      }
      // startIndex is reset to 0 on this hand-over, as in the other places that give the service a
      // list.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Applies a shuffle mode to both the screen's list and the service's list, updates the
   * indicator, stores the choice and shows a toast when one is given.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Only SHUFFLE reorders. Switching back to SEQUENTIAL changes the mode field but leaves
        // the order as it is.
        playlist.shuffle();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    Playlist current = audioService != null ? audioService.getPlaylist() : null;
    if (current != null) {
      current.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // When the service's list already has the screen list's order, as it does when both are
        // the same object just shuffled above, it is not shuffled a second time. This keeps the
        // screen order and the player order equal.
        boolean sharedTracks = playlist != null && current.hasSameOrder(playlist);
        if (!sharedTracks) {
          current.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored under "PLAYLIST_MODE" in the named preferences file that getShuffleMode reads
        // first. commit writes synchronously, so a read that follows sees the new value.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Sets the repeat mode on the service and on the screen's list, updates the indicator and stores
   * the name under "REPEAT_MODE" for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * A single Toast is created lazily and reused, so a quick series of mode changes updates one
   * message instead of queueing several.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Second step of setting a ringtone, notification sound or alarm sound. With
   * WRITE_EXTERNAL_STORAGE granted it acts at once; otherwise it asks for the permission, through
   * a rationale dialog when the system says one is due. The type and position are stored first,
   * because onRequestPermissionsResult receives only the request code.
   */
  private void requestStoragePermissionFor(final int permissionType, final int playlistPos) {
    pendingPermissionType = permissionType;
    pendingPermissionTrack = playlistPos;
    if (ActivityCompat.checkSelfPermission(
      this, Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) != PackageManager.PERMISSION_GRANTED
      ) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      )
        ) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // The pending type doubles as request code, so onRequestPermissionsResult maps 1,
                // 2 and 3 back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(Audio440426.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionType
                );
                break;
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        };
        showPermissionDialog(message, clickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          permissionType
        );
      }
    } else {
      // With the permission already held, types 1, 2 and 3 map to the three RingtoneManager types,
      // and any other value does nothing. The pending fields are cleared either way.
      switch (permissionType) {
        case 1:
          setRingtoneOfType(playlistPos, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneOfType(playlistPos, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneOfType(playlistPos, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }
  /**
   * Removes the progress view so the refresh icon shows again, and drops any pending spinner
   * request.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshSpinnerActive = false;
  }
  /**
   * Puts the refresh_progress layout in place of the refresh item. Without a menu item yet,
   * refreshSpinnerActive stays true so onCreateOptionsMenu can show the spinner once the menu is
   * built.
   */
  private void hideRefreshAction() {
    boolean spinnerShown = false;
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      spinnerShown = true;
    }
    refreshSpinnerActive = !spinnerShown;
  }
  /**
   * The same click listener serves both buttons and tells them apart by its which argument.
   */
  private void showPermissionDialog(
    String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener
  ) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code requestWriteSettingsFor uses for the system write-settings screen. If
    // the setting was granted, the pending action continues with the storage permission step;
    // otherwise the pending action is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          requestStoragePermissionFor(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands the screen's list to the service and starts the current track, or track 0 when
      // there is no list.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(
            audioService.getPlayAction(),
            null, Audio440426.this, audioService.getClass()
          );
          intent.putExtra(
            "net.mivorio.dev594165.app865689.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0
          );
          intent.putExtra(
            "net.mivorio.dev594165.app865689.extra.PLAYER_TYPE",
            0
          );
          startService(intent);
          eventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
            audioService.getPauseAction(),
            null, Audio440426.this, audioService.getClass()
          );
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(
            audioService.getStopAction(),
            null, Audio440426.this, audioService.getClass()
          );
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this list, prev and next go to the service. Otherwise only the
        // selection in the screen's list moves and the rows are redrawn, without starting
        // playback.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(
            audioService.getPrevAction(),
            null, Audio440426.this, audioService.getClass()
          );
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio440426.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent i = new Intent(
            audioService.getNextAction(),
            null, Audio440426.this, audioService.getClass()
          );
          startService(i);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio440426.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the stored
        // mode.
        ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          ShuffleMode newShuffleMode = ShuffleMode.SHUFFLE;
          String message = getString(R.string.audio_shuffle_is_on);
          setPlaylistMode(newShuffleMode, message);
        } else {
          ShuffleMode newShuffleMode = ShuffleMode.SEQUENTIAL;
          String message = getString(R.string.audio_shuffle_is_off);
          setPlaylistMode(newShuffleMode, message);
        }
      } else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
        // own toast.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            RepeatMode newRepeatMode = RepeatMode.ONE_TRACK;
            String message = getString(R.string.repeating_current_song);
            setRepeatMode(newRepeatMode, message);
            break;
          case ONE_TRACK:
            newRepeatMode = RepeatMode.ALL_TRACKS;
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(newRepeatMode, message);
            break;
          case ALL_TRACKS:
            newRepeatMode = RepeatMode.OFF;
            message = getString(R.string.repeat_is_off);
            setRepeatMode(newRepeatMode, message);
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem track;
    boolean runUpdateAdapter = false;

    // An item id of -1 carries no position and goes to the superclass.
    int position = item.getItemId();
    if (position != -1) {
      Intent intent;
      int groupId = item.getGroupId();

      switch (groupId) {
        // Groups 1 to 3 first need permission to write system settings, then the storage
        // permission. Both steps keep the type and position in the pending fields.
        case 1:
          if (showRingtoneAction) {
            if (canWriteSettings()) {
              requestStoragePermissionFor(1, position);
            } else {
              requestWriteSettingsFor(1, position);
            }
            return true;
          }
          break;
        case 2:
          if (showNotificationAction) {
            if (canWriteSettings()) {
              requestStoragePermissionFor(2, position);
            } else {
              requestWriteSettingsFor(2, position);
            }
            return true;
          }
          break;
        case 3:
          if (showAlarmAction) {
            if (canWriteSettings()) {
              requestStoragePermissionFor(3, position);
            } else {
              requestWriteSettingsFor(3, position);
            }
            return true;
          }
          break;
        // Sharing uses the text from describeItem; an empty result is replaced by the app name
        // wrapped in listening_to.
        case 4:
          if (showShareAction) {
            String text;
            intent = null;
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(position);
              if (trackItem != null) {
                text = describeItem(trackItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        // Track info shows progress dialog 3, and onPrepareDialog for that id starts the fetch for
        // pendingTrackItem.
        case 6:
          if (playlist != null) {
            track = playlist.getItem(position);
            if (track != null) {
              track.type.isLiveStream();
              // Show track info
              pendingTrackItem = track;
              showDialog(3);
            }
          }
          break;
        case 14:
        case 15:
          // Groups 14 and 15 both start the chosen track.
          playTrackAt(position);
          eventName();
          getActivityTitleForAnalytics();
          return true;
        case 16:
          if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            // Pause, stop and rewind act only when the service holds this playlist and the
            // position is queueable. A pending automatic start is cancelled first.
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            intent = new Intent(
              audioService.getPauseAction(),
              null, this, audioService.getClass()
            );
            startService(intent);
            return true;
          }
          break;
        case 17:
          if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            intent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass()
            );
            startService(intent);
            return true;
          }
          break;
        // Rewinding the current playing track seeks the player to 0 and resets its stored cache
        // position. For any other track only the cache position is reset, which needs the cache
        // service.
        case 18:
          if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setPosition(playlist.getItemKey(position), 0);
              }
              runUpdateAdapter = true;
            } else if (audioCacheService != null) {
              audioCacheService.setPosition(playlist.getItemKey(position), 0);
              runUpdateAdapter = true;
            }
            if (runUpdateAdapter) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        // Group 11 downloads a cacheable, non-live track and plays it afterwards. The play intent
        // is wrapped in a PendingIntent and handed to the cache service along with the download.
        // It carries the track index, the playlist id, the manager action prefix and a second
        // PendingIntent for the manager's load intent.
        case 11:
          if (playlist != null) {
            track = playlist.getItem(position);
            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from RequestCodes.next(). Two
              // PendingIntents for the same service and action that differ only in extras would
              // otherwise be treated as one.
              final int playRequestCode = RequestCodes.next();

              Playlist list = this.playlist;
              String title = track.title;

              // Play intent sent by the cache service once the download is done
              intent = new Intent("net.mivorio.dev594165.app865689.audio.action.PLAY",
                null, this, AudioService.class
              );
              intent.putExtra("net.mivorio.dev594165.app865689.extra.TRACK_INDEX", position);
              intent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYER_TYPE", 0);
              if (list != null) {
                intent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYLIST_ID", list.id);
              }
              intent.putExtra(
                "net.mivorio.dev594165.app865689.extra.PLAYLIST_MANAGER_PREFIX",
                Audio440426_PlaylistManager.getActionPrefix()
              );
              if (title != null && !title.isEmpty()) {
                intent.putExtra("net.mivorio.dev594165.app865689.extra.TITLE", title);
              }

              Intent loadIntent = Audio440426_PlaylistManager.createLoadIntent(
                this, "Audio440426_playlist.json"
              );
              intent.putExtra(
                "net.mivorio.dev594165.app865689.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
              );

              PendingIntent playIntent = PendingIntent.getService(
                this, playRequestCode, intent, 0
              );
              if (playIntent != null) {
                // A bound cache service is called directly. Otherwise a DOWNLOAD intent carries
                // the uri, the autoplay flag and the play PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.download(track.uri, false, true, playIntent);
                } else {
                  Intent dlIntent = new Intent(
                    "net.mivorio.dev594165.app865689.AudioCache.action.DOWNLOAD",
                    null /*uri*/,
                    this.getApplicationContext(),
                    AudioCacheService.class
                  );
                  dlIntent.putExtra(
                    "net.mivorio.dev594165.app865689.extra.FROM_URI", track.uri
                  );
                  dlIntent.putExtra(
                    "net.mivorio.dev594165.app865689.extra.AUTOPLAY", true
                  );
                  dlIntent.putExtra(
                    "net.mivorio.dev594165.app865689.extra.AUTOPLAY_INTENT", playIntent
                  );
                  startService(dlIntent);
                }
                eventName();
                getActivityTitleForAnalytics();
                return true;
              }
              // Reached only when PendingIntent.getService returned null.
              Toast.makeText(
                this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG
              ).show();
              return true;
            }
          }
          break;
        // Group 12 downloads without playing, 13 cancels a running download and needs the bound
        // service, and 19 deletes the cached file. Groups 12 and 19 fall back to intents when the
        // service is not bound.
        case 12:
          if (playlist != null) {
            track = playlist.getItem(position);
            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(track.uri);
                return true;
              }
              Intent dlIntent = new Intent(
                "net.mivorio.dev594165.app865689.AudioCache.action.DOWNLOAD",
                null /*uri*/,
                this.getApplicationContext(),
                AudioCacheService.class
              );
              dlIntent.putExtra(
                "net.mivorio.dev594165.app865689.extra.FROM_URI", track.uri
              );
              dlIntent.putExtra(
                "net.mivorio.dev594165.app865689.extra.AUTOPLAY", false
              );
              startService(dlIntent);
              return true;
            }
          }
          break;
        case 13:
          if (playlist != null && audioCacheService != null) {
            track = playlist.getItem(position);
            if (track != null) {
              audioCacheService.cancelDownload(track.uri);
              return true;
            }
          }
          break;
        case 19:
          if (playlist != null) {
            track = playlist.getItem(position);
            if (track != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFile(track.uri);
                return true;
              }
              Intent dlIntent = new Intent(
                "net.mivorio.dev594165.app865689.AudioCache.action.DELETE",
                null /*uri*/,
                this.getApplicationContext(),
                AudioCacheService.class
              );
              dlIntent.putExtra(
                "net.mivorio.dev594165.app865689.extra.FROM_URI", track.uri 
              );
              startService(dlIntent);
              return true;
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      // A known group that breaks out of the switch without acting still reports the item as
      // handled; only unknown groups reach the superclass.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the service connections, the controls, the blink and progress runnables and the list,
   * and restores saved dialog and refresh state. It then either builds the playlist from resources
   * or asks the manager to load it. The services are bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    // ServiceConnection for Stream Service
    playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(
        ComponentName className, IBinder service
      ) {
        // The binder carries a reference to the service object in this process, so later calls go
        // to it directly instead of through intents.
        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

        serviceBound = true;
        
        refreshPlaybackUi();
        if (audioService != null && isPlayingPlaylist() &&
          audioService.getState() == AudioService.PlayerState.Paused
          ) {

          // Playing but paused - blink the time label if possible
          if (blinker != null) {
            blinker.start();
          }
        }

        if (playlist != null && audioService != null) {
          Playlist current = audioService.getPlaylist();

          // A service with no list, or an empty one, receives the screen's list. A matching list
          // is adopted instead, so the screen, the adapter and the service all share one object.
          if (current == null || current.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
          } else {
            if (playlist.matches(current)) {
              playlist = current;
              audioService.startIndex = 0;
              audioService.setAutoResume(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(current);
              }
            }
          }

          // An AutoPlayTrack extra wins over a pending autoplay of track 0. Both are cleared once
          // used. As in refreshAdapter, autoplay never interrupts active playback.
          boolean mayStart = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
          if (autoPlayTrack >= 0) {
            if (mayStart) {
              playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else {
            if (autoPlayPending) {
              if (mayStart) {
                playTrackAt(0);
              }
              autoPlayPending = false;
            }
          }
        }
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(
        ComponentName arg0
      ) {
        serviceBound = false;
      }
    };
    
    // ServiceConnection for Cache Service
    cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(
        ComponentName className, IBinder service
      ) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

        cacheBound = true;
        // The cache file is switched and this screen's file merged in before TrackCacheTask reads
        // the entries. A new task starts on every connection, and onStop cancels the last one.
        audioCacheService.switchFile("audio_cache.dat");
        audioCacheService.mergeFile("Audio440426_cache.dat");
        cacheTask = new TrackCacheTask();
        cacheTask.activity = Audio440426.this;
        cacheTask.execute();
      }
      @Override
      public final void onServiceDisconnected(
        ComponentName arg0
      ) {
        cacheBound = false;
        pendingCallback = null;
      }
    };
    setToolbarTitle(R.string.Audio440426_activity_title);

    // The controls layout is inflated into the stub. NO_ID leaves the inflated view with the id
    // from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID); // -1
      View viewStubChild = stub.inflate();
      if (viewStubChild == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
    // buttons only need this activity as click listener.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Blinks the current time label while playback is paused
    blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          int visibility;
          if (blinkVisible) {
            // Each tick switches the label between shown and hidden.
            visibility = View.VISIBLE;
          } else {
            visibility = View.INVISIBLE;
          }
          currentTimeView.setVisibility(visibility);
          blinkVisible = !blinkVisible;
        }
      }
    });

    // Build progress updater for seek bar
    progressUpdater = new Runnable() {
      @SuppressWarnings("synthetic-access")
      @Override
      public final void run() {

        // The runnable stops without rescheduling while the service or the seek bar is missing,
        // for example after onStop cleared seekBar.
        if (audioService == null || seekBar == null) {
          return;
        }
        int position = audioService.getPosition();
        if (position == -1) {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        } else {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
        // It reposts itself only while playing, so a pause or stop ends the loop until
        // refreshPlaybackUi starts it again.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(
            progressUpdater, 1000
          );
        }
      }
    };

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // setHasFixedSize tells RecyclerView that content changes do not change its own size, so it
    // can skip a layout pass.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (appId == -1) {
      appId = AppInfo.getAppId(this);
    }

    // True when the info dialog was showing or a fetch was in progress before recreation. Either
    // one makes the load request below pass a max age of 0.
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(
        "LastBad7Html"
      );
      pendingTrackItem = savedInstanceState.getParcelable(
        "GettingTrackInfo"
      );
      if (pendingTrackItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear"); 
      trackInfoShoutcast = savedInstanceState.getString(
        "TrackInfoShoutcast"
      );
      trackInfoDescription = savedInstanceState.getString(
        "TrackInfoDescription"
      );
      trackInfoScrollY = savedInstanceState.getInt(
        "TrackInfoScrollY", 0
      );

      // Restoring the title before the services connect keeps the last text on screen;
      // setTrackTitle also stores it back in statusText.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinnerActive = savedInstanceState.getBoolean(
        "StartProgressWhenActionReady"
      );
      needRefreshAction = savedInstanceState.getBoolean(
        "NeedRefreshAction"
      );
      playlistExpandable = savedInstanceState.getBoolean(
        "PlaylistIsExpandable"
      );
    } else {
      trackInfoPending = false;
    }

    Intent localIntent = getIntent();
    // Read on a fresh launch only: a recreated screen keeps the intent, but its track was asked for
    // once.
    if (localIntent != null && savedInstanceState == null) {
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    // Cleared on every create, so autoPlayTrack alone carries an autoplay request from the
    // launching intent.
    autoPlayPending = false;

    // When the manager is not already loading, an expandable playlist is requested from it. A
    // non-expandable one is built at once from the track resource arrays and shown.
    if (!Audio440426_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio440426_track_types, R.array.Audio440426_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio440426/playlist_865689_594165_440426";
        expander = expander.addTracks(
          Audio440426.this,
          R.array.Audio440426_track_files,
          R.array.Audio440426_track_titles,
          R.array.Audio440426_track_descriptions,
          R.array.Audio440426_track_types
        );
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    } else {
      // The manager is already loading, so no new request is sent. On a fresh launch the
      // expandable flag is computed here, and a running expansion shows the spinner.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio440426_track_types, R.array.Audio440426_track_files);
      }
      if (Audio440426_PlaylistManager.isExpanding(this)) {
        hideRefreshAction();
      }
    }
    
    // The hardware volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    if (disp != null) {
      displayRotation = disp.getRotation();
    }

    // -1 makes applyToolbarTheme take the icon colors from the toolbar theme until
    // onToolbarSwatchReady proposes one.
    applyToolbarTheme(-1);

  }
  /**
   * Managed dialogs: 3 is the progress dialog shown while track info loads, and 2 is the info
   * dialog itself. onPrepareDialog fills both each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    
    switch (id) {
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(Audio440426.this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @SuppressWarnings("synthetic-access")
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
      break;
    case 2:
      // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its text
      // and scroll views.
      trackInfoView = LayoutInflater.from(Audio440426.this).inflate(
        R.layout.audio_track_info, null
      );
      dialog = new AlertDialog.Builder(Audio440426.this)
        .setCancelable(true)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok,
          new DialogInterface.OnClickListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          }
        )
        .setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }
        )
        .create();
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    
    // The share item becomes a toolbar action when enabled. The refresh item stays only for
    // expandable playlists, and it shows the spinner at once if one was requested before the menu
    // existed.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareMenuItem) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinnerActive) {
        hideRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
    
  }
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    
    AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  
  }
  @Override
  protected void onDestroy() {
    // Unbinding happens in onStop. Here only the fetch is cancelled and the service reference
    // dropped, so later callbacks find it null.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    
    switch (item.getItemId()) {
    case R.id.shuffle_mode_on:
      shuffleMode = ShuffleMode.SHUFFLE;
      setPlaylistMode(shuffleMode, null);
      break;
    case R.id.shuffle_mode_off:
      shuffleMode = ShuffleMode.SEQUENTIAL;
      setPlaylistMode(shuffleMode, null);
      break;
    case R.id.repeat_mode_off:
      // Repeat items count as handled only when there is a playlist; without one they fall through
      // to the superclass.
      consumed = playlist != null;
      if (consumed) {
        repeatMode = RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        consumed = true;
      }
      break;
    case R.id.repeat_mode_single:
      consumed = playlist != null;
      if (consumed) {
        repeatMode = RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        consumed = true;
      }
      break;
    case R.id.repeat_mode_all:
      consumed = playlist != null;
      if (consumed) {
        repeatMode = RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        consumed = true;
      }
      break;
    // The jump-to-current-track item only shows a no-current-track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      consumed = true;
      break;
    case R.id.refresh:
      savePlaylistState();
      expandPlaylist();
      eventName();
      getActivityTitleForAnalytics();
      consumed = true;
      break;
    case R.id.share:
      // The share text prefers what the prepared player reports, plus the link of a shareable
      // current item. Otherwise it describes the selected track, and as a last resort it names the
      // app.
      String s = "";

      if (audioService != null && audioService.isPrepared()) {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
          s = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isShareableLink()) {
          if (s.length() > 0) {
            s += " ";
          }
          s += currentItem.uri;
        }
      } else {
        if (playlist != null && (playlist.getCurrentIndex() != -1)) {
          AudioItem selectedItem = playlist.getCurrentItem();
          s = describeItem(selectedItem);
        }
      }
      if (s.length() == 0) {
        s = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, s);
      startActivity(intent);
      consumed = true;
      break;
    // Stop is consumed even without a service, so the superclass never sees it.
    case R.id.stop:
      if (audioService != null) {
        intent = new Intent(
          audioService.getStopAction(),
          null, Audio440426.this, audioService.getClass()
        );
        startService(intent);
      }
      consumed = true;
      break;
    }
    
    return consumed || super.onOptionsItemSelected(item);
    
  }
  @Override
  protected void onPause() {
    super.onPause();
    // Saving on every pause keeps the list position and selection even if the process ends before
    // onStop.
    savePlaylistState();
    retainedInstance = false;
  }
  /**
   * Named file shared by the repeat and shuffle modes. savePlaylistState and refreshAdapter use
   * getPreferences, the activity's own file, for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
      "net.mivorio.dev594165.app865689.AudioActivity", MODE_PRIVATE
    );
  }
  /**
   * Reads the stored repeat mode, defaulting to OFF. valueOf throws on a name that is not a
   * RepeatMode constant, and the playlist and service fallbacks apply only when no preferences
   * object is returned.
   */
  private RepeatMode getRepeatMode() {

    // Check activity-level saved mode first - Playlist could be null
    String modeName;
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      modeName = prefs.getString(
        "REPEAT_MODE",
        RepeatMode.OFF.name() // no repeat
      );
      repeatMode = RepeatMode.valueOf(modeName);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = RepeatMode.OFF; // no repeat
        }
      }
    }
    return repeatMode;
  }
  /**
   * Same scheme as getRepeatMode, with "PLAYLIST_MODE" as key and SEQUENTIAL as default.
   */
  private ShuffleMode getShuffleMode() {
    
    // Default shuffle mode is to play the list in sequence
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String shuffleModeName = prefs.getString(
        "PLAYLIST_MODE",
        ShuffleMode.SEQUENTIAL.name()
      );
      shuffleMode = ShuffleMode.valueOf(shuffleModeName);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }
  private void savePlaylistState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, for example while the list is empty. In that case 0 is
      // saved, and refreshAdapter scrolls back to it.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      // Save the list position and the playlist's player state and current track
      int playerTrackIndex;
      String playerState;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt(
            "listIndex", listIndex
          );

          if (playlist != null) {
            // playerState must be non-null here, since name() is called on it directly.
            playerState = playlist.playerState.name();
            prefsEditor.putString(
              "playerState",
              playerState
            );

            playerTrackIndex = playlist.getCurrentIndex();
            prefsEditor.putInt(
              "currentTrack",
              playerTrackIndex
            );
          }

          prefsEditor.commit();
        }
      }
    }
  }
  /**
   * True only when both the service and a list exist and the service's list matches this one. Most
   * UI updates check this so another screen's playback is not shown here.
   */
  private boolean isPlayingPlaylist() {
    boolean playing;
    if (audioService == null || playlist == null) {
      playing = false;
    } else {
      playing = playlist.matches(audioService.getPlaylist());
    }
    return playing;
  }
  private boolean canWriteSettings() {
    // From API 23 (Marshmallow), writing system settings needs a separate user grant; earlier
    // versions always allow it.
    return 
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  
    Settings.System.canWrite(this) :
    true; // before Marshmallow
  }
  /**
   * Explains why write-settings access is needed. OK opens the system screen for this package with
   * request code 50, and onActivityResult continues from there; cancel or dismissing the dialog
   * clears the pending action.
   */
  private void requestWriteSettingsFor(int permissionType, final int playlistPos) {
    pendingPermissionType = permissionType;
    pendingPermissionTrack = playlistPos;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          i.setData(Uri.parse("package:net.mivorio.dev594165.app865689"));
          startActivityForResult(i, 50);
          break;
        default:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    };
    showPermissionDialog(message, clickListener, cancelListener);
  }
  private boolean hasPhoneRadio() {
    // Devices like tablets won't have this service
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
      Context.TELEPHONY_SERVICE
    );
    // A device that reports PHONE_TYPE_NONE has no phone radio; a missing TelephonyManager is
    // treated as having one.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    SubMenu submenu;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    
    // Each time the menu opens, the submenu entries that match the stored modes are checked.
    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        shuffleMode = getShuffleMode();
        item = submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        // OFF, and any mode not listed, keep the repeat_mode_off entry.
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
        }
        item = submenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the pending permission types. On a grant the track stored in
    // pendingPermissionTrack is used; a denial does nothing.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted, proceed with storing media
          setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted, proceed with storing media
          setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted, proceed with storing media
          setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending fields are cleared after every result, whether granted, denied or unrelated.
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    AudioItem item;
    super.onPrepareDialog(id, dialog);
    String title, artist, album, year, shoutcast, description;
    switch (id) {
    // Each section's heading, divider line and text are shown together when its field is non-empty
    // and hidden together otherwise. A missing title falls back to track_has_no_title.
    case 2:
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          title = null;
          artist = null;
          album = null;
          year = null;
          shoutcast = null;
          description = null;

          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            if (!(trackInfoTitle == null || trackInfoTitle.length() == 0)) {
              title = trackInfoTitle;
            }
            textView.setText(
              title != null ? title : getString(R.string.track_has_no_title)
            );
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (!(trackInfoArtist == null || trackInfoArtist.length() == 0)) {
            artist = trackInfoArtist;
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(artist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (!(trackInfoAlbum == null || trackInfoAlbum.length() == 0)) {
            album = trackInfoAlbum;
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(album);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (!(trackInfoYear == null || trackInfoYear.length() == 0)) {
            year = trackInfoYear;
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(year);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (!(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)) {
            shoutcast = trackInfoShoutcast;
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(shoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(
            R.id.description_text
          );
          if (!(trackInfoDescription == null || trackInfoDescription.length() == 0)) {
            description = trackInfoDescription;
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(description);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                R.id.scrollview
              );
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog has laid out its text;
                // scrolling earlier would be clamped to the old height.
                scrollView.post(new Runnable() {
                  @SuppressWarnings("synthetic-access")
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          return;
        }
      }
      break;
    // Starts the info fetch for pendingTrackItem. Live streams fetch the stream page through
    // HtmlFetchTask unless the uri equals lastBadHtml, in which case the dialog opens with an
    // empty result. Other tracks read file metadata, either from the app's assets or from the uri.
    case 3:
      item = pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isBadHtmlChanged(item.uri)) {
            pendingTrackItem = item;
            TrackInfoFetchCallback htmlFetchCallback =
              new TrackInfoFetchCallback(
                this, item
              );
            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlFetchCallback);
            trackInfoTask = htmlFetchTask;
            htmlFetchTask.execute(new String[]{item.uri});
          } else {

            showTrackInfo(item, FetchResult.empty());
          }
        } else {
          pendingTrackItem = item;
          TrackInfoExpandCallback infoCallback = new TrackInfoExpandCallback(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
            trackInfoTask = assetInfoTask;

            try {
              String assetPath = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder
              // uses the uri as is.
              if (!(folder == null || "".equals(folder))) {
                assetPath = folder + "/" + assetPath;
              }
              AssetFileDescriptor fd = getAssets().openFd(assetPath);
              assetInfoTask.execute(new AssetFileDescriptor[]{fd});

            } catch(IOException e) {
              // When the asset cannot be opened, the fetch state is cleared and
              // ShowTrackInfoRunnable is posted for the item.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new ShowTrackInfoRunnable(this, item));
              }
            }

          } else {
            StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
          }
        }
        return;
      }
      // With no pending item, TrackInfoErrorRunnable is posted.
      if (handler != null) {
        handler.post(new TrackInfoErrorRunnable(this));
      }
      break;
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On a return to an expandable list, an EXPANDED status starts a new expansion and SAVED
    // reloads the stored file with a one-day max age; other statuses do nothing.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio440426_PlaylistManager.readStatus(Audio440426.this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is in progress; onPause clears the flag.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The analytics hooks report this screen by its title and by the type "Audio".
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio440426_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent classes come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The keys here must match those read in onCreate. The scroll offset is captured from the live
   * view only while the dialog shows. Otherwise it is not stored, and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is stored only while a fetch is pending, so a restore without it leaves
    // pendingTrackItem null.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString(
      "LastBad7Html", lastBadHtml
    );
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        final View scrollView = trackInfoView.findViewById(
          R.id.scrollview
        );
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString(
      "TrackInfoShoutcast", trackInfoShoutcast
    );
    outState.putString(
      "TrackInfoDescription", trackInfoDescription
    );
    outState.putBoolean(
      "StartProgressWhenActionReady", refreshSpinnerActive
    );
    outState.putBoolean(
      "NeedRefreshAction", needRefreshAction
    );
    outState.putBoolean(
      "PlaylistIsExpandable", playlistExpandable
    );

    outState.putString("StatusText", statusText);

  }
  @Override
  protected void onStart() {
    super.onStart();
    
    // The player type is reread on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to local services
    if (!serviceBound && !serviceBinding) {
      // The player service is bound once per start; the flags guard against a second bind while
      // the first is still pending.
      serviceBinding = true;
      Intent intent = new Intent(
        "net.mivorio.dev594165.app865689.audio.action.START",
        null, this, AudioService.class
      );
      intent.putExtra("net.mivorio.dev594165.app865689.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    Intent cacheIntent = new Intent(
      "net.mivorio.dev594165.app865689.AudioCache.action.START",
      null, this, AudioCacheService.class
    );
    // The cache service is started before it is bound, so it keeps running after onStop unbinds
    // it.
    startService(cacheIntent);
    cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    
    // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
    // app through the same manager reach them.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "net.mivorio.dev594165.app865689.broadcast.STATE_CHANGED"
      );
      filter.addAction("net.mivorio.dev594165.app865689.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev594165.app865689.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev594165.app865689.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev594165.app865689.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(
          audioServiceReceiver, filter
        );
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter;

      filter = new IntentFilter("net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev594165.app865689.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter filter;

      filter = new IntentFilter("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(
          playlistManagerReceiver, filter
        );
      }
    }

    refreshPlaybackUi();
  }
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved unless the manager is already saving one.
    if (playlistExpandable && !Audio440426_PlaylistManager.isSaving(Audio440426.this)) {
      savePlaylist();
    }
    // The cache task is cancelled before the cache service is unbound.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The cached views are dropped so they are looked up again on the next start.
    trackTitleView = null;
    seekBar = null;

    // Leaving the screen removes the spinner; a later PLAYLIST_EXPANDED broadcast would not reach
    // this screen because its receiver is unregistered.
    showRefreshAction(); // cancel spinner
    
}

  @Override
  protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    // A background of -1 keeps the controls' color. The foreground color is always passed on, and
    // there -1 again means theme colors.
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(fgColor);
  }
  @Override
  protected void onUserLeaveHint() {
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  private void setCurrentTime(String s) {
    // Looked up lazily and kept; onStop does not reset it.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }


  /**
   * Tints the transport controls and time labels with primaryIconColor, and the shuffle and repeat
   * indicators with secondaryIconColor. With a proposed -1 and no toolbar_theme attribute,
   * primaryIconColor keeps its previous value.
   */
  private void applyToolbarTheme(int proposed) {
    // -1 means: take the icon color from the toolbar theme
    if (proposed == -1) {
      int resId = ThemeAttrs.getResourceId(
        this, R.attr.toolbar_theme
      );
      if (resId != 0) {
        proposed = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledTheme(this, resId));
        primaryIconColor = proposed;
      }
    } else {
      primaryIconColor = proposed;
    }
    secondaryIconColor = primaryIconColor;
    int resId = ThemeAttrs.getResourceId(
      this, R.attr.toolbar_theme
    );
    if (resId != 0) {
      // The secondary color comes from the toolbar theme, with the primary color given as its
      // fallback argument. It equals the primary color when there is no theme.
      secondaryIconColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledTheme(this, resId), primaryIconColor);
    }
    ImageView iconView = (ImageView)findViewById(R.id.play);
    if (iconView != null) {
      iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView)findViewById(R.id.pause);
    if (iconView != null) {
      iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryIconColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryIconColor);
    }
    iconView = (ImageView)findViewById(R.id.prev);
    if (iconView != null) {
      iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView) findViewById(R.id.next);
    if (iconView != null) {
      iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iconView != null) {
      iconView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView) findViewById(R.id.indicator_repeat);
    if (iconView != null) {
      iconView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryIconColor);
    }
  }

  private void setTotalTime(String s) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(s);
    }
  }
  /**
   * Only the three RingtoneManager types are valid; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }
  /**
   * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
   * and for ringtones a phone radio; each failure shows a toast. Otherwise SetRingtoneService
   * receives the track, the playlist folder and the type.
   */
  private void setRingtoneOfType(int pos, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem selectedTrack = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
        if (selectedTrack != null) {
          if (selectedTrack.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
              Toast.LENGTH_LONG).show();
          } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasPhoneRadio()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("net.mivorio.dev594165.app865689.SetRingtoneService.AUDIO_ITEM", selectedTrack);
            serviceIntent.putExtra("net.mivorio.dev594165.app865689.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("net.mivorio.dev594165.app865689.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Creates the adapter on first use and later only swaps its list. It then scrolls to the
   * position savePlaylistState stored, and handles a pending autoplay once both the list and the
   * service exist.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter == null) {

      adapter = new PlaylistAdapter(
        Audio440426.this,
        Audio440426.this, Audio440426.this, playlist,
        R.layout.audio_list_row_audio440426
      );
      recyclerView.setAdapter(adapter);
    } else {
      adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean needSync = playlist.matches(audioService.getPlaylist());
        // && binds tighter than ||, so this reads isStopped() || (isPaused() && !needSync): a
        // stopped service always gets the autoplay track, a paused one only when it holds
        // another playlist.
        if (audioService.isStopped() || audioService.isPaused() && !needSync) {
          playTrackAt(autoPlayTrack);
        }
        // The request is cleared even when playback was not started, so autoplay is tried at most
        // once.
        autoPlayTrack = -1;
      } else {
        if (autoPlayPending) {
          boolean needSync = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPaused() && !needSync) {
            playTrackAt(0);
          }
        } else {
          // Without an autoplay request the method ends here; autoPlayPending is already false on
          // this path.
          return;
        }
      }
      autoPlayPending = false;
    }
  }
  /**
   * Marks the track as current in the screen's list, hands the list to the service and sends a
   * play intent for index i. Nothing plays when the adapter has no item at i or the service is not
   * bound yet.
   */
  private void playTrackAt(int i) {

    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }
    AudioItem listItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      listItem = (AudioItem)adapter.getItem(i);
    }

    if (listItem != null && audioService != null) {

      // The service is given this list and a pending automatic start is cancelled before playing.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(
        audioService.getPlayAction(),
        null, this, audioService.getClass()
      );
      intent.putExtra(
        "net.mivorio.dev594165.app865689.extra.TRACK_INDEX", i
      );
      startService(intent);

      // Force reload of title
      trackTitleView = null;

      // When no connection exists yet, the play intent doubles as the bind intent; otherwise the
      // UI is refreshed right away.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }
  /**
   * Rebuilds the playback controls from the service. When the service is not playing this list,
   * everything resets to zero and the no-track title. Otherwise the seek bar gets the track's
   * duration as its maximum, plus the current position and labels, and progressUpdater is
   * scheduled while playing.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return; // Nothing to do
    }
    if (audioService == null || !isPlayingPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false/*isPlaying*/);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    if (audioService.isPrepared()) {
      seekBar.setMax(audioService.getDuration());
      // The title is replaced only when no title view is cached, no text was set, or the title
      // shows the no-track text, so a title set by a broadcast is not overwritten.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int position = audioService.getPosition();
      if (position == -1) {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      } else {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormat.format(position));
      }
      int duration = audioService.getDuration();
      if (duration == -1) {
        setTotalTime("0:00");
      } else {
        setTotalTime(TimeFormat.format(duration));
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }
    // A new listener is set on each refresh. A user drag seeks only when the service plays this
    // list, but once the service exists the time label follows the drag in every case.
    seekBar.setOnSeekBarChangeListener(
      new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(
          SeekBar seekBar, int progress, boolean fromUser
        ) {
          if (fromUser) {
            if (audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
        }
        @Override
        public final void onStartTrackingTouch(SeekBar arg0) {
        }
        @Override
        public final void onStopTrackingTouch(SeekBar arg0) {
        }
      }
    );

    updatePlayPauseButtons(audioService.isPlaying());
  }
  /**
   * The SAVE intent names only the file. The list itself travels through the manager's static
   * current playlist, which is set before the service is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev594165.app865689.Audio440426.PlaylistManager.action.SAVE", null, Audio440426.this, Audio440426_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev594165.app865689.PlaylistManager.extra.FILENAME", "Audio440426_playlist.json");
    Audio440426_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  /**
   * statusText is updated even when the view is missing, so the text survives into the saved
   * state.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Both the blinker and the time view must exist. Stopping restores visibility so the label is
   * not left hidden partway through a blink.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the secondary color. SHUFFLE only
     * switches the tint to the primary color and keeps the current drawable.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
      int iconColor;
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
        switch (shuffleMode) {
          case SEQUENTIAL:
            button.setImageDrawable(
              getResources().getDrawable(
                R.drawable.ic_shuffle_black_24dp
              )
            );
            iconColor = secondaryIconColor;
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
          case SHUFFLE:
            iconColor = primaryIconColor;
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
          default:
            button.setImageDrawable(
              getResources().getDrawable(
                R.drawable.ic_shuffle_black_24dp
              )
            );
            button.setColorFilter(
              secondaryIconColor, PorterDuff.Mode.SRC_IN
            );
            break;
        }
      }
    }
    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon, tinted
     * with the primary color for ALL_TRACKS and the secondary color for OFF.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
      int iconColor;
      ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view != null) {
        switch (repeatMode) {
          case OFF:
            view.setImageDrawable(
              getResources().getDrawable(
                R.drawable.ic_repeat_black_24dp
              )
            );
            iconColor = secondaryIconColor;
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
          case ONE_TRACK:
            view.setImageDrawable(
              getResources().getDrawable(
                R.drawable.ic_repeat_one_black_24dp
              )
            );
            iconColor = primaryIconColor;
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
          case ALL_TRACKS:
            view.setImageDrawable(
              getResources().getDrawable(
                R.drawable.ic_repeat_black_24dp
              )
            );
            view.setColorFilter(
              ThemeAttrs.getColor(this, R.attr.colorPrimary)
            );
            iconColor = primaryIconColor;
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
          default:
            view.setImageDrawable(
              getResources().getDrawable(
                R.drawable.ic_repeat_black_24dp
              )
            );
            view.setColorFilter(
              secondaryIconColor, PorterDuff.Mode.SRC_IN
            );
            break;
        }
      }
    }
  
  private void updatePlayPauseButtons(boolean playing) {
      // The buttons show the playing state only while the service plays this screen's list, so
      // exactly one of play and pause is visible.
      playing = playing && isPlayingPlaylist();
      if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
        if (playing) {
          playButton.setVisibility(View.GONE);
        } else {
          playButton.setVisibility(View.VISIBLE);
        }
      }
      if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        if (playing) {
          pauseButton.setVisibility(View.VISIBLE);
        } else {
          pauseButton.setVisibility(View.GONE);
        }
      }
  }
}
