/*
 * Plays the tracks of one playlist at a time, using one MediaPlayer per track. Commands arrive as
 * start intents, bound clients call the getters, the setters and seekTo, and the playlist
 * manager's static callbacks are posted to a main-looper handler. Each track runs through
 * startCurrentTrack and onPrepared, and ends in onCompletion, onError or stop. setState copies
 * each state into the playlist, a STATE_CHANGED broadcast and the foreground status.
 */
package com.ellador.lagufatinshidqialubislengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: a bundled file from the assets, a
 * downloaded copy from the download cache, or a remote file or live stream by its URL. Clients bind
 * to read the state and start the service with the actions below; every change is sent as a local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startCurrentTrack until onPrepared, and Paused is entered only from
     * Playing by the PAUSE action.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.ellador.lagufatinshidqialubislengkap.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_PREFIX = "com.ellador.lagufatinshidqialubislengkap.extra.";
    private static final String BROADCAST_PREFIX = "com.ellador.lagufatinshidqialubislengkap.broadcast.";
    /**
     * The channel is created in onCreate on API 26 and later, and buildNotification posts to it.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * The running service, reached by the playlist manager's callbacks.
     */
    private static volatile AudioService instance;

    /**
     * Position in ms the next track starts at; used once, then back to 0.
     */
    public int startPosition;
    private boolean autoResume;
    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Set again for each track in startCurrentTrack.
     */
    private boolean streaming;
    /**
     * Taken from each start intent's PLAYER_TYPE extra, kept when the extra is absent, and sent
     * back in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Where onPrepared seeks: startPosition, or the track's saved position in the cache when
     * auto-resume is on.
     */
    private int preparedPosition;
    /**
     * A new player is made for each track, and the field is null after releasePlayer.
     */
    private MediaPlayer player;
    /**
     * A track asked for on a playlist that the manager is still loading.
     */
    private String pendingPlaylistId;
    /**
     * The index played once the pending playlist arrives. For -1, play picks the first track in
     * play order.
     */
    private int pendingTrackIndex = -1;
    /**
     * Runs the manager's callbacks on the main thread, where the rest of the service's state is
     * used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The manager loaded a playlist file. If a PLAY request waits for this playlist, it becomes
     * the service's playlist and the requested track plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read into a local once, so the check and the posted runnable use the same service even
        // if onDestroy clears the field in between.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A loaded playlist that no request is waiting for is ignored. A second PLAY
                    // for another playlist overwrites the id, so only the latest request plays.
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * The manager expanded the service's playlist anew: the new copy is taken, on the track that
     * is playing.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A copy that does not match the current playlist is dropped.
                    if (expanded.isSame(service.playlist)) {
                        // The current index is found from the playing track's uri, so the copy
                        // points at the same track even if its order differs. If the track is
                        // missing, the copy keeps its own index.
                        for (int i = 0; i < expanded.size(); i++) {
                            if (AudioItem.isSame(expanded.getItem(i), service.currentItem)) {
                                expanded.setCurrentIndex(i);
                                break;
                            }
                        }
                        // The running player is left alone. The new copy only affects later
                        // previous, next and completion moves.
                        service.playlist = expanded;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy, so the static callbacks do nothing before creation or after
        // destruction.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (ACTION_PLAY.equals(action)) {
                final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
                final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
                // A PLAY with no playlist id, or with the current playlist's id, plays within the
                // current playlist.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    // Another playlist: the manager loads it and onPlaylistLoaded plays the track.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        ((PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT")).send();
                    } catch (PendingIntent.CanceledException e) {
                        // A canceled load intent means no playlist will arrive, so the waiting
                        // request is dropped.
                        pendingPlaylistId = null;
                    }
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                // A PAUSE during Preparing is ignored, and the track still starts once it is
                // prepared.
                if (playbackState == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // A false result from previous or next leaves the current track as it is.
                if (playlist != null && playlist.previous()) {
                    startCurrentTrack();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                    startCurrentTrack();
                }
            }
        }
        // The system does not restart the service with a null intent after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Drops posted manager callbacks, so none runs on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        instance = null;
        super.onDestroy();
    }

    /**
     * Resumes the track when it is the paused one; otherwise starts the track at index, or the
     * first one in play order for an index that is none.
     */
    private void play(final int index) {
        if (playlist == null) {
            return;
        }
        // Resuming needs all three checks to pass. For example, when paused on index 2, a PLAY for
        // index 2 with the same track resumes at the paused position, while a PLAY for index 3
        // restarts.
        if (playbackState == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // For an index that is none, such as -1, next(MANUAL) then moves to the first track in
        // play order.
        playlist.setCurrentIndex(index);
        if (!playlist.isValidIndex(index)) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
        }
        startCurrentTrack();
    }

    private void startCurrentTrack() {
        // The old player is released first, so two tracks never sound at once.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // No current item, for example with an empty playlist, ends the service.
        if (currentItem == null) {
            stop();
            return;
        }
        // startPosition applies once. If it is set to 30000, this track starts at 30 s and later
        // ones start at 0.
        preparedPosition = startPosition;
        startPosition = 0;
        String path = null;
        // Looked up under the file name the cache services register it by. Without a registered
        // cache, no saved position or downloaded copy is used.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null) {
            // Auto-resume overrides startPosition only for tracks the cache knows. A saved
            // position of 0 starts from the beginning.
            if (autoResume && cache.contains(currentItem.uri)) {
                preparedPosition = cache.getItem(currentItem.uri).savedPosition;
            }
            // The downloaded flag alone is not enough: if the file has gone from external storage,
            // the track is streamed or read from the assets instead.
            if (cache.isCached(currentItem.uri) && new File(cache.getFilePath(currentItem.uri)).exists()) {
                path = cache.getFilePath(currentItem.uri);
            }
        }
        // A uri that is not remote and has no downloaded copy is read from the assets.
        streaming = path == null && currentItem.isRemote();

        // The state and the track broadcasts go out before the player exists, so listeners learn
        // of the new track even if setDataSource fails. fail then follows with Stopped and ERROR.
        setState(PlaybackState.Preparing);
        sendBroadcast("TRACK_CHANGED");
        final Intent textIntent = createBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        localBroadcastManager.sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // A partial wake lock keeps the CPU running while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (path != null) {
                player.setDataSource(path);
            } else if (streaming) {
                player.setDataSource(currentItem.uri);
            } else {
                // The asset path is the playlist folder plus the uri: folder "songs" and uri
                // "a.mp3" give "songs/a.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer keeps its own hold on the descriptor once setDataSource returns,
                    // so this copy can be closed.
                    afd.close();
                }
            }
            // This returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Seeking happens only for a position above 0.
        if (preparedPosition > 0) {
            mp.seekTo(preparedPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Unlike stop, the service keeps running, so a client can show the message and ask for another
     * track.
     */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        final Intent intent = createBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_playing, currentItem.title));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // This ends the started service; bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts the new state; the service is in the foreground while playing.
     */
    private void setState(final PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist carries the state too, for whoever holds the playlist.
            playlist.playerState = state;
        }
        final Intent intent = createBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        localBroadcastManager.sendBroadcast(intent);
        // Playing puts the service in the foreground with the notification. Paused leaves the
        // foreground but keeps the notification, and Stopped removes it. Preparing changes
        // nothing, so the service stays in the foreground between tracks.
        if (state == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (state != PlaybackState.Preparing) {
            stopForeground(state == PlaybackState.Stopped);
        }
    }

    /**
     * Shows the track playing; a tap opens the playlist's screen.
     */
    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);
        // Without an activity class name, tapping the notification opens nothing.
        if (playlist.activityClassName != null) {
            final Intent intent = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private Intent createBroadcast(final String name) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receivers must list CATEGORY_DEFAULT in their filters to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendBroadcast(final String name) {
        localBroadcastManager.sendBroadcast(createBroadcast(name));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        // The player is not touched; the new playlist governs the next track started.
        this.playlist = playlist;
    }

    /**
     * With auto-resume a track starts at the position saved for it in the download cache.
     */
    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * A prepared track: its position and duration are known.
     */
    public boolean isReady() {
        return isPlaying() || isPaused();
    }

    /**
     * The track is played from its URL, not from the assets or the download cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In ms, -1 when not known.
     */
    public int getCurrentPosition() {
        // Returns -1 while Preparing or Stopped, when the player is unprepared or null.
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms, -1 when not known (also for a live stream).
     */
    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    public void seekTo(final int position) {
        if (isReady()) {
            // The POSITION_CHANGED broadcast sends the requested position, not the one the player
            // lands on.
            player.seekTo(position);
            final Intent intent = createBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the defaults are returned.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters let clients build start intents without the private action constants.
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
