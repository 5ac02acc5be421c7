/*
 * Runs playback as a service that is both started and bound. Commands arrive as intents in
 * onStartCommand: play picks a track, startTrack builds a fresh MediaPlayer and prepares it
 * asynchronously, and the player listeners move the state forward, advance the list or report
 * failures. State changes go through setState, which mirrors them into the playlist, keeps the
 * foreground notification up and broadcasts them. A PLAY for a list the service does not hold is
 * parked as a pending start, and completed when a playlist manager reports that list through the
 * static hooks or its own broadcasts.
 */
package net.mivorio.dev594165.app865689;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Playback service. Plays the tracks of the playlist the screens hand over (one shared instance,
 * never a copy) with a MediaPlayer on the main thread, and reports every change by local
 * broadcast. Started with PLAY/PAUSE/STOP/PREVIOUS/NEXT intents and bound by the screens.
 */
public class AudioService extends Service {

    /**
     * Preparing covers the time between prepareAsync and onPrepared; only Playing and Paused count
     * as prepared, and only then is the player queried.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String P = "net.mivorio.dev594165.app865689";

    // IN ACTIONS
    private static final String ACTION_START = P + ".audio.action.START";
    private static final String ACTION_PLAY = P + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = P + ".audio.action.PAUSE";
    private static final String ACTION_STOP = P + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = P + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = P + ".audio.action.NEXT";

    // OUT ACTIONS
    private static final String BROADCAST_STATE_CHANGED = P + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = P + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = P + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = P + ".broadcast.ERROR";

    // EXTRAS
    private static final String EXTRA_STATE = P + ".extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = P + ".extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = P + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = P + ".extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = P + ".extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = P + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = P + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = P + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + ".extra.PLAYLIST_LOAD_INTENT";
    // The playlist managers' broadcasts carry the id under their own key, without the audio id.
    private static final String EXTRA_MANAGER_PLAYLIST_ID = P + ".PlaylistManager.extra.PLAYLIST_ID";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Used both as the notification id and as the request code of the notification's
     * PendingIntent.
     */
    private static final int NOTIFICATION_ID = 865689;

    /**
     * Set in onCreate and cleared in onDestroy, so the playlist managers' static hooks reach the
     * running service from their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Consecutive track failures. Reset when a track plays; callers reset it on every hand-over or
     * command. Playback gives up once it reaches the playlist size.
     */
    public int startIndex;

    /**
     * startTrack and setState keep this in step with playlist.playerState, so screens that read
     * the playlist see the same state.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * Only echoed back in state broadcasts; playback itself does not depend on it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Used only while no playlist is held; once one is, the playlist's own repeat mode applies.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist playlist;
    /**
     * A new player for each track; the listeners compare against this field, so events from a
     * released player are ignored.
     */
    private MediaPlayer player;
    // The item in the player while Preparing, Playing or Paused, and the PLAY's TITLE for it.
    private AudioItem item;
    private String itemTitle;
    /**
     * True only when the track plays from its uri, not from an asset or a cached file.
     */
    private boolean streaming;
    /**
     * Set by PAUSE during Preparing; onPrepared then stops at Paused instead of starting.
     */
    private boolean pauseWhenPrepared;
    // A seekTo from a client is under way; the ONE_TRACK rewind reports its position itself.
    private boolean seeking;
    /**
     * Decides whether reaching the end of the list also stops the service.
     */
    private boolean bound;

    // Pending start: a PLAY for a playlist the service does not hold yet.
    private boolean autoResume;
    /**
     * Together with autoResume and pendingTitle this describes the parked start; cancelPending
     * clears them and removes the receiver.
     */
    private String pendingId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver pendingReceiver;

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null binder means no cache: then nothing counts as cached.
            if (binder instanceof ServiceBinder) {
                // A reference that yields null or a service of another type also leaves no cache.
                Object service = ((ServiceBinder) binder).serviceRef.get();
                cacheService = service instanceof AudioCacheService ? (AudioCacheService) service : null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Events from a player that has been released and replaced are dropped.
            if (mp != player) {
                return;
            }
            if (pauseWhenPrepared) {
                setState(PlayerState.Paused);
            } else {
                mp.start();
                // A track that prepares resets the failure count, so the next failure counts from
                // one again.
                startIndex = 0;
                setState(PlayerState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player || playlist == null) {
                return;
            }
            if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
                // A live stream is started again with a new player and the same title, not
                // rewound.
                if (item.type.isLiveStream()) {
                    startTrack(playlist.getCurrentIndex(), itemTitle);
                } else {
                    mp.seekTo(0);
                    mp.start();
                    sendPosition(0);
                }
            } else if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                // ALL_TRACKS wraps to the first track inside next().
                startTrack(playlist.getCurrentIndex(), null);
            } else {
                // End of the list under OFF: the index stays on the last track.
                stopPlayback();
                // With no screen bound, the service also ends; a bound screen keeps it alive for
                // the next command.
                if (!bound) {
                    stopSelf();
                }
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                // failed releases this player and may go on to the next track.
                failed("error " + what + "/" + extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Only seeks started by seekTo report here; startTrack clears seeking, so a seek that
            // finishes after a track change is ignored.
            if (mp == player && isPrepared() && seeking) {
                seeking = false;
                sendPosition(mp.getCurrentPosition());
            }
        }
    };

    /**
     * A playlist manager has loaded playlist p. Fulfils a pending start that waits for p's id.
     * May be called from any thread.
     *
     * @param p Playlist
     */
    public static void onPlaylistLoaded(final Playlist p) {
        final AudioService service = instance;
        if (service != null) {
            // The hooks may run on a manager's worker thread; posting to the main looper keeps all
            // player and pending state on one thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.startPending(p);
                }
            });
        }
    }

    /**
     * A playlist manager has expanded a list into p. Fulfils a pending start that waits for p's
     * id, as a load does.
     *
     * @param p Playlist
     */
    public static void onPlaylistExpanded(final Playlist p) {
        onPlaylistLoaded(p);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Binding creates the cache service if needed; until it connects, cacheService is null and
        // every track plays from its asset or uri.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Set last, so the static hooks never reach a service whose fields are not yet set up.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so hooks from now on find no service; a hook already posted still runs
        // startPending, which does nothing once cancelPending has cleared the pending id.
        instance = null;
        releasePlayer();
        cancelPending();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The PLAY that may come with a bind is also delivered through startService.
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // true: a client that binds again later comes through onRebind, not onBind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // START only records the player type; it neither plays anything nor changes state.
                playerType = toPlayerType(intent.getIntExtra(EXTRA_PLAYER_TYPE, 0));
            } else if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // Every user command drops a parked start, so a list that arrives late cannot
                // override the command.
                cancelPending();
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                } else if (state == PlayerState.Preparing) {
                    // The player is still preparing; onPrepared sees the flag and stops at Paused.
                    pauseWhenPrepared = true;
                }
            } else if (ACTION_STOP.equals(action)) {
                cancelPending();
                if (state != PlayerState.Stopped) {
                    stopPlayback();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                cancelPending();
                // When previous or next reports no move, playback is left as it is.
                if (playlist != null && playlist.previous()) {
                    startTrack(playlist.getCurrentIndex(), null);
                }
            } else if (ACTION_NEXT.equals(action)) {
                cancelPending();
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex(), null);
                }
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // -1 means no index was given; resolveIndex then falls back to the list's current track.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        playerType = toPlayerType(intent.getIntExtra(EXTRA_PLAYER_TYPE, 0));
        final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        // A new PLAY replaces any earlier parked start.
        cancelPending();
        // Example: a PLAY for list B while the service holds list A, or no list, is parked; a PLAY
        // for A itself goes on to pick a track.
        if (id != null && (playlist == null || playlist.size() == 0 || !id.equals(playlist.id))) {
            // Play after a download while the service does not hold that list: have its manager
            // load it, and start once it arrives.
            waitFor(id, index, title, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            return;
        }
        // Without an id and without a usable list there is nothing to play, and no broadcast is
        // sent.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        final int i = resolveIndex(index);
        // item is set in every state except Stopped, because only stopPlayback clears it and
        // startTrack sets it before leaving Stopped.
        if (state != PlayerState.Stopped && i == playlist.getCurrentIndex() && item.isSame(playlist.getItem(i))) {
            // The held track is not restarted: resume it, or repeat the state.
            pauseWhenPrepared = false;
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                // Playing or Preparing: the current state is only broadcast again, so the caller's
                // screen catches up.
                sendState();
            }
            return;
        }
        startTrack(i, title);
    }

    private int resolveIndex(int index) {
        // Example: with index -1 and a current index the list accepts, the current track plays; if
        // neither index is accepted, track 0 plays.
        int i = playlist.isValidIndex(index) ? index : playlist.getCurrentIndex();
        return playlist.isValidIndex(i) ? i : 0;
    }

    private static PlayerType toPlayerType(int n) {
        final PlayerType[] types = PlayerType.values();
        // Example: 1 gives the second constant, while -1 or a number past the last constant gives
        // STREAM.
        return n >= 0 && n < types.length ? types[n] : PlayerType.STREAM;
    }

    /**
     * Start track i of the playlist: Preparing, then Playing once the player is prepared.
     */
    private void startTrack(int i, String title) {
        // The index is set before the player exists, so screens that read the playlist on
        // TRACK_CHANGED already see the new track.
        playlist.setCurrentIndex(i);
        // Releasing first stops the old track before the new one prepares; the old player's late
        // events then fail the mp != player checks.
        releasePlayer();
        item = playlist.getItem(i);
        itemTitle = title;
        pauseWhenPrepared = false;
        seeking = false;
        streaming = false;
        // The service and the playlist both enter Preparing without going through setState,
        // because the broadcasts below follow in a fixed order.
        playlist.playerState = state = PlayerState.Preparing;
        // The foreground notification goes up before preparation, so the service stays in the
        // foreground while the track loads.
        startForeground(NOTIFICATION_ID, buildNotification());
        // The order is TRACK_CHANGED, then the state, then the now-playing text, all sent before
        // the player exists.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        sendState();
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        final MediaPlayer mp = new MediaPlayer();
        // Stored before setDataSource, so failed() releases this player if opening it throws.
        player = mp;
        try {
            setDataSource(mp, item);
            mp.setOnPreparedListener(preparedListener);
            mp.setOnCompletionListener(completionListener);
            mp.setOnErrorListener(errorListener);
            mp.setOnSeekCompleteListener(seekListener);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(e.toString());
        }
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            final String folder = playlist.folder;
            // Example: folder "music" with uri "a.mp3" opens "music/a.mp3", and an empty folder
            // opens the uri as it is.
            final String path = (folder != null && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri;
            // A compressed asset cannot be opened as a file descriptor: that is an IOException.
            final AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                // setDataSource(AssetFileDescriptor) exists from API 24; older versions take the
                // descriptor, offset and length separately.
                if (Build.VERSION.SDK_INT >= 24) {
                    mp.setDataSource(afd);
                } else {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } finally {
                // The caller may close the descriptor once setDataSource has returned.
                afd.close();
            }
        } else if (!item.type.isLiveStream() && cacheService != null && cacheService.isCached(item.uri)
                && new File(cacheService.getPath(item.uri)).exists()) {
            // Reached only for a non-live item that the map marks as cached and whose file is
            // still on disk; if the file is gone, the track streams from its uri.
            mp.setDataSource(cacheService.getPath(item.uri));
        } else {
            mp.setDataSource(item.uri);
            // Only this path sets streaming, so isStreaming is false for assets and cached files.
            streaming = true;
        }
    }

    /**
     * The current track failed: skip to the next one, or give up (Stopped, then ERROR) after a
     * failure of every track in a row or at the end of the list.
     */
    private void failed(String reason) {
        // Example: in a three-track list where every track fails, the first two failures move on,
        // and the third brings the count to 3 and stops.
        startIndex++;
        releasePlayer();
        // The message is built before the list moves, so it names the track that failed.
        final String message = getString(R.string.error_cannot_play,
                item != null ? getNowPlayingText() : "", reason);
        // Math.max(1, ...) makes an empty list give up on the first failure.
        if (startIndex >= Math.max(1, playlist.size()) || !playlist.next(Playlist.AdvanceReason.MANUAL)) {
            stopPlayback();
            sendError(message);
        } else {
            // The error goes out before the next track starts, so its message refers to the track
            // that failed.
            sendError(message);
            startTrack(playlist.getCurrentIndex(), null);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        // With item cleared, getCurrentItem falls back to the playlist's current track.
        item = null;
        itemTitle = null;
        streaming = false;
        // true also removes the notification.
        stopForeground(true);
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Stopped is the only state that leaves the foreground, and stopPlayback has already done
        // that.
        if (newState != PlayerState.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        sendState();
    }

    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // The playlist id is the class name of the screen that plays it.
        if (playlist != null && playlist.id != null) {
            // Example: an id that names a screen's class opens that screen when tapped; an id that
            // names no activity leaves the notification without a tap action.
            final Intent screen = new Intent().setClassName(getPackageName(), playlist.id)
                    .putExtra("fromNotification", true);
            if (screen.resolveActivity(getPackageManager()) != null) {
                builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }

    private void send(Intent intent) {
        // Every outgoing broadcast carries the default category, the same way the cache services'
        // replies do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendState() {
        // The state is sent by enum name and the player type by ordinal, which is how toPlayerType
        // reads it back.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
    }

    private void sendPosition(int position) {
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void waitFor(String id, int index, String title, String prefix, PendingIntent loadIntent) {
        pendingId = id;
        pendingIndex = index;
        pendingTitle = title;
        // Checked by startPending; any command or setAutoResume(false) clears it.
        autoResume = true;
        if (prefix != null) {
            // A list of that id handed over before its manager reported it starts on the report.
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This starts from the held playlist, so it works only after setPlaylist has
                    // handed that list over, since startPending checks the id again.
                    if (pendingId != null && pendingId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))) {
                        startPending(playlist);
                    }
                }
            };
            // The actions are built from the manager's prefix, so only that manager's broadcasts
            // match.
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pendingReceiver, filter);
        }
        if (loadIntent != null) {
            try {
                // Asks the manager to load the list; its arrival comes back through a hook or the
                // receiver.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent brings no list, so the parked start is dropped.
                cancelPending();
            }
        }
    }

    private void startPending(Playlist p) {
        // Example: with pending id B, a list B with no tracks does nothing, and the start stays
        // parked until B arrives with tracks.
        if (autoResume && pendingId != null && p != null && pendingId.equals(p.id) && p.size() > 0) {
            final int index = pendingIndex;
            final String title = pendingTitle;
            // The values are copied out first, because cancelPending clears them.
            cancelPending();
            // The list that arrives replaces the held one, so the service plays the exact instance
            // that was reported.
            playlist = p;
            startTrack(resolveIndex(index), title);
        }
    }

    private void cancelPending() {
        autoResume = false;
        // pendingIndex is left as it is; it is read only while pendingId is set.
        pendingId = null;
        pendingTitle = null;
        if (pendingReceiver != null) {
            // The receiver is unregistered only here, so every way out of a pending start must go
            // through cancelPending.
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hand over the playlist to play from. Playback and the list's index are left as they are;
     * null stops playback.
     */
    public void setPlaylist(Playlist p) {
        if (p == null) {
            if (state != PlayerState.Stopped) {
                stopPlayback();
            }
            playlist = null;
            return;
        }
        playlist = p;
        // A list handed over while a start is parked for its id starts playing at once.
        startPending(p);
    }

    public AudioItem getCurrentItem() {
        if (state != PlayerState.Stopped) {
            return item;
        }
        // While stopped, the item reported is the list's current track, the one a PLAY without an
        // index would start.
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        if (state != PlayerState.Stopped && item != null) {
            if (item.title != null && !item.title.isEmpty()) {
                return item.title;
            }
            // Example: an item with no title, started by a PLAY titled "Radio", shows "Radio";
            // without such a title it shows its uri.
            return itemTitle != null && !itemTitle.isEmpty() ? itemTitle : item.uri;
        }
        // While a start is parked, the title from its PLAY is shown before the list arrives.
        if (autoResume && pendingTitle != null) {
            return pendingTitle;
        }
        return getString(R.string.no_track);
    }

    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return state != PlayerState.Stopped && streaming;
    }

    public int getPosition() {
        // -1 while Preparing or Stopped, when the player is absent or not ready.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Live streams report -1, which also makes seekTo do nothing for them.
        return isPrepared() && !item.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        final int duration = getDuration();
        if (duration >= 0) {
            seeking = true;
            // Example: for a 180000 ms track, seekTo(-500) goes to 0 and seekTo(200000) goes to
            // 180000.
            player.seekTo(Math.max(0, Math.min(ms, duration)));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        // The service keeps the mode as well, and getRepeatMode uses it while no list is held.
        repeatMode = m;
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * false cancels a pending automatic start. End-of-track advance follows the repeat mode alone.
     */
    public void setAutoResume(boolean on) {
        // Setting it to true starts nothing by itself; a parked start also needs pendingId.
        autoResume = on;
        if (!on) {
            cancelPending();
        }
    }

    /**
     * These getters let screens build command intents without knowing the action strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
