/*
 * Runs one audio playlist screen: a track list, a player bar and a context menu per track, while
 * playback and downloads run in bound services that the activity drives with Intents and watches
 * through local broadcasts. onCreate either builds the playlist from resource arrays or asks
 * Audio462745_PlaylistManager to load or expand it, and the manager's broadcasts later swap the
 * playlist in. onStart binds AudioService and AudioCacheService and registers three receivers, and
 * onStop undoes all of that and may save the playlist. The local `playlist` and the service's
 * playlist are kept in step through isSame checks, syncServicePlaylist and setPlaylist calls.
 * Track-info dialogs, "set as" ringtone flows with their permission steps, and cache
 * reconciliation in PlaylistCacheTask all hang off these shared fields.
 */
package com.ellador.lagufatinshidqialubislengkap;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player buttons and its own track-click and
 * context-menu listener for PlaylistAdapter rows; refreshList passes `this` for all three roles
 * when it creates the adapter.
 */
public class Audio462745 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    // Request codes and context menu groups for the "set as" actions.
    private static final int RINGTONE_INDEX = 1;
    /**
     * Each of these values does three jobs: it is a context-menu group id, it is the value held in
     * requestWriteIndex while a permission flow is pending, and it is the permission request code
     * that onRequestPermissionsResult switches on. The download and playback groups use the
     * literals 11 to 19, so new groups here must avoid that range.
     */
    private static final int NOTIFICATION_INDEX = 2;
    private static final int ALARM_INDEX = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * Dialog ids for the managed showDialog / onCreateDialog / onPrepareDialog cycle.
     * PROGRESS_DIALOG is shown while track metadata is fetched; once the fetch ends it is removed
     * and TRACK_INFO_DIALOG is shown with the results.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    private static boolean firstRun = true;
    /**
     * Static and shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the LocalBinder in onServiceConnected and cleared in onDestroy. Most playback paths
     * do nothing when it is null, because commands are addressed through its action strings and
     * class.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService in onStart, so it is true once a bind has been issued even
     * before onServiceConnected fires. onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync pass is kept here. startCacheSync cancels the previous pass before it
     * starts a new one, and onStop cancels and drops it.
     */
    private PlaylistCacheTask cacheSyncTask;
    /**
     * Root of the inflated track-info layout. onCreateDialog creates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These track-info fields are written into the saved-state bundle and restored in onCreate, so
     * a dialog open across a rotation comes back with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. If it is non-null at save time, onCreate treats track info
     * as pending even when ShowingTrackInfo was false, and that forces an immediate playlist
     * reload.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or listener fetch. The progress dialog's cancel handler and onDestroy
     * both cancel it with interruption allowed.
     */
    PlaylistLoadTask currentTask;
    /**
     * Compared by isNewUrl to choose between fetching listener statistics and showing empty ones.
     * It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastUrl;
    /**
     * True when Playlist.isExpandable reports that the playlist is built by the manager rather
     * than from resources. In that case onStop saves the playlist and onRestart checks the
     * manager's status.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the service and the playlist are present plays track 0.
     * onServiceConnected and refreshList clear it once they have acted on it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The Refresh menu item, captured in onCreateOptionsMenu only when needRefresh is set. It is
     * null when the item was removed or the menu is not yet built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds this set, and the flag is saved across
     * recreation.
     */
    private boolean refreshInProgress;
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * Local master copy of the playlist. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded playlist, and in onServiceConnected when the service already holds an
     * equivalent one.
     */
    private Playlist playlist;
    private CacheEventListener cacheRef;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class's simple name in R.array.activity_000_classes, computed once in
     * onCreate; -1 when the name is not in the array. ActivityNames.getTitle uses it for the share
     * fallback text.
     */
    int parentClassIndex = -1;
    /**
     * While a "set as" permission flow is pending, requestWriteIndex holds the group id
     * (RINGTONE_INDEX, NOTIFICATION_INDEX or ALARM_INDEX) and requestSetType holds the track
     * position. Both go back to -1 when the flow ends.
     */
    private int requestWriteIndex = -1;
    private int requestSetType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new mode message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls and
     * onToolbarSwatchReady calls again.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only on connection. bindRequested marks a bind already issued, so
     * onStart does not bind twice before the connection arrives and onStop still unbinds a pending
     * bind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the time-label blink, toggled by blinkHelper's runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created during activity construction, so it posts to the main looper. Fetch callbacks go
     * through it before they touch dialogs or fields read by the UI.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * priority over pendingAutoPlay and is cleared once it has been acted on.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is the app's LocalBinder. Its serviceRef yields the service instance,
            // which is cast to AudioService so the activity can call it directly.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first against the current local playlist; the playlist
            // reconciliation below may then swap in the service's own object.
            refreshPlaybackUi();

            // Restores the blinking time label when the screen reconnects to a paused track of
            // this playlist.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Re-sync our local playlist reference against the service's active playlist.
            if (playlist != null && audioService != null) {
                // If the service already has a non-empty playlist equivalent to ours, the activity
                // adopts the service's object so both share one current index and state; the
                // adapter is pointed at it too. If the service's playlist is null or empty, ours
                // is handed over. A non-empty, different service playlist is left untouched.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and autoResume off are applied on both branches, so a
                        // later play command starts from the beginning rather than resuming.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A launch-requested track wins over the generic auto-play of track 0. Both flags
                // are cleared, so auto-play happens at most once per connection; for example
                // AutoPlayTrack=3 plays index 3 and leaves pendingAutoPlay false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are redrawn here because getSavedShuffleMode and getSavedRepeatMode can
            // fall back to the service's modes, which only now are available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // Same LocalBinder pattern as the player connection; the instance is used directly for
            // cache queries, downloads and deletes.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // Switch the cache service over to the shared cache file, saving any other one first.
            final String sharedCacheName = "audio_cache.dat";
            // Puts the cache service on the shared file. With no cache map loaded, the shared file
            // is selected directly. With a map loaded from no named file, it is selected with the
            // second argument true. With a different named file open, say "other.dat", that file
            // is saved and closed first and the shared file is then selected with false.
            if (sharedCacheName.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!sharedCacheName.equals(audioCacheService.cacheFileName)) {
                        if (audioCacheService.cacheFileName == null || audioCacheService.cacheFileName.length() <= 0) {
                            audioCacheService.selectCache(sharedCacheName, true);
                        } else {
                            audioCacheService.saveFile(audioCacheService.cacheFileName);
                            audioCacheService.closeCache(audioCacheService.cacheFileName);
                            audioCacheService.selectCache(sharedCacheName, false);
                        }
                    }
                } else {
                    audioCacheService.selectCache(sharedCacheName, false);
                }
            }

            // Merge this activity's own cache file into the shared one and delete it.
            final String activityCacheName = "Audio462745_cache.dat";
            // Folds this screen's own cache file into the shared one by starting AudioCacheLoader
            // with the FILENAME and MERGE_AND_DELETE extras. The merge is skipped when one is
            // already pending for that file or when it is the file currently selected.
            if (activityCacheName.length() > 0 && !AudioCacheService.isMergePending(audioCacheService, activityCacheName)
                    && !activityCacheName.equals(audioCacheService.cacheFileName)) {
                final Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.FILENAME",
                        activityCacheName);
                intent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // Cache state is now reachable, so a sync pass can mark downloaded and playing items;
            // if the playlist is not built yet, startCacheSync does nothing and refreshList starts
            // the pass later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Only the flags are reset; audioCacheService keeps its last reference.
            cacheRef = null;
        }
    };
    /**
     * ProgressBlinker holds the handler, the runnable, the interval and the running flag that
     * startBlink and resetBlink drive. Each run flips the current-time label between visible and
     * invisible.
     */
    private ProgressBlinker blinkHelper = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service about once per second while it plays. It re-posts itself only while
     * isPlaying is true, so polling ends by itself on pause or stop, and a position of -1 shows as
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event", built by lower-casing "Audio" and appending "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * First step of a "set as" action when system settings are not writable. The group id and
     * position are stored, and on OK the system write-settings screen for this package opens with
     * request code 50. Its result returns through onActivityResult, which resumes the flow.
     * Cancel, back or any other button clears both stored values.
     */
    private void requestWriteSettingsPermission(final int index, final int type) {
        requestWriteIndex = index;
        requestSetType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                requestWriteIndex = -1;
                                requestSetType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        requestWriteIndex = -1;
                        requestSetType = -1;
                    }
                }
        );
    }

    /**
     * Carries out a "set as" for the track at `index`, with `type` being one of the
     * RingtoneManager types. External storage must be mounted. A null playlist, an invalid index,
     * a live stream, or a ringtone request on a device without telephony each end in a toast.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the type, and
     * it reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSetTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ellador.lagufatinshidqialubislengkap.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.ellador.lagufatinshidqialubislengkap.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ellador.lagufatinshidqialubislengkap.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toast text; each caller passes one of
     * the three handled types.
     */
    private String getSetTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            // Only the prev and next branches read this; it stays true only when there is neither
            // a matching service playlist nor a local playlist.
            boolean showToast = true;
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this screen's playlist before the play Intent, so Play
                    // resumes this list at its current index, or at 0 when there is no playlist,
                    // even if another list was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    showToast = false;
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    showToast = false;
                }
                if (showToast) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    showToast = false;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    showToast = false;
                }
                if (showToast) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(
                                        R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(
                                        R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The Playlist object travels to the manager through the static setLoadedPlaylist rather than
     * in the Intent; the Intent only carries the SAVE action and the file name. The manager
     * answers with PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.action.SAVE",
                null, this, Audio462745_PlaylistManager.class);
        intent.putExtra("com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.FILENAME",
                "Audio462745_playlist.json");
        Audio462745_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio462745_activity_title);

        // The player bar comes from a ViewStub. With the inflated id set to View.NO_ID, the
        // inflated root keeps the id from its own layout. The stub is hidden if inflation yields
        // nothing.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other controls only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list and its layout manager exist before any playlist does. refreshList attaches the
        // adapter later, and savePlaybackState and refreshList read the scroll position from
        // layoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Cache the parent class index values.
        if (parentClassIndex == -1) {
            final String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            final String fullClassName = this.getClass().getName();
            final String packageName = this.getPackageName() + ".";
            boolean classFound = false;
            int foundIndex = 0;
            for (final String className : classNamesArray) {
                final String name = packageName + className;
                if (fullClassName.equals(name)) {
                    classFound = true;
                    break;
                }
                foundIndex++;
            }
            parentClassIndex = classFound ? foundIndex : -1;
        }

        boolean trackInfoPending;

        // Only restore persistent state because we have no retained objects.
        if (savedInstanceState != null) {
            // Restores state from the bundle. A non-null saved pendingItem marks track info as
            // pending even when the dialog itself was not showing yet, so the load below uses a
            // max age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status line is shown again at once, before any service connection supplies
            // a fresh one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // Read on every creation, so a recreated activity re-applies the launching auto-play
            // request.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Three paths. When the manager is idle and the playlist is expandable, a LOAD is
        // requested and the result comes back as a broadcast. When the manager is idle and the
        // playlist is not expandable, it is built here from the four resource arrays. When the
        // manager is already busy, the pending broadcast supplies the playlist, and only the
        // refresh flags and spinner are set.
        if (!Audio462745_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                // Always try to place a Refresh action on the UI so the user can refresh if desired.
                needRefresh = true;
                // Force a reload while track info is involved, otherwise only reload a playlist
                // older than 24 hours.
                loadPlaylistService(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The builder id matches the one used in expandPlaylist, and the saved shuffle and
                // repeat modes are applied so a rebuilt list honours the user's last choices.
                final Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);

                builder.id = "Audio462745/playlist_890312_636870_462745";
                builder.expandState =
                        Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;
                final Resources res = getResources();

                // Build the playlist.
                builder.addTracks(res.getStringArray(R.array.Audio462745_track_files),
                        res.getStringArray(R.array.Audio462745_track_titles),
                        res.getStringArray(R.array.Audio462745_track_descriptions),
                        res.getStringArray(R.array.Audio462745_track_types));
                builder.creationMode =
                        Playlist.CreationMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityClassName = this.getClass().getName();
                // refreshList attaches the adapter, starts a cache sync and restores the scroll
                // position.
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Flags are recomputed only on a fresh start; after recreation the values restored
                // from the bundle stand.
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio462745_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }

        // Allows volume controls to adjust media playback volume from this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();

        // Stores the screen rotation at creation in lastRotation.
        final Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Use default colors until the toolbar image has been processed.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        // Called by the AndromoActivity base to supply this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide or show the Share menu item.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Hide or show the Refresh menu item.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class variant takes the inflater and a boolean, here false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio462745_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position and playback state are persisted before the expansion replaces
                // the playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                // Share text falls back in three steps: the service's now-playing text (unless it
                // is the "no track" string) plus the URI of a remote item; else the local current
                // item formatted by buildNowPlayingText; else "listening to" with this screen's
                // title.
                String nowPlaying = "";
                if (audioService != null && audioService.isReady()) {
                    final String serviceNowPlaying = audioService.getNowPlayingText();
                    if (serviceNowPlaying != null && serviceNowPlaying.length() > 0 &&
                            !serviceNowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, serviceNowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ActivityNames.getTitle(this, parentClassIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stops playback through the service's stop action; the item counts as handled even
            // without a service.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onContextCreate(final ContextMenu contextMenu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem clickedItem = playlist.getItem(position);
            if (clickedItem != null) {
                contextMenu.setHeaderTitle(clickedItem.title);
                contextMenu.add(TRACK_INFO_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(RINGTONE_INDEX, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(NOTIFICATION_INDEX, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(ALARM_INDEX, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(SHARE_GROUP, position, 0,
                        R.string.audio_context_menu_share);
            }
            // Download cache and playback groups 11 to 19, as handled in onContextItemSelected.
            final boolean current = audioService != null && playlist.isSame(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            final String uri = playlist.getItemUri(position);
            // Without a cache map the status counts as NONE, so neither cancel nor a queued state
            // is offered.
            final CacheItem.Status cacheStatus = audioCacheService != null && audioCacheService.cacheMap != null
                    ? audioCacheService.cacheMap.getStatus(uri) : CacheItem.Status.NONE;
            final boolean cached = audioCacheService != null && audioCacheService.isCached(uri);
            // A queued or running download offers only Cancel. Otherwise Download-and-play and
            // Download are offered for downloadable, non-live, not-yet-cached items.
            if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()
                    && !cached) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Exactly one of Pause, Resume or Play is added: Pause for the current playing track,
            // Resume for the current paused one, Play in every other case.
            if (current && audioService.isPlaying()) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else if (current && audioService.isPaused()) {
                contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (current && !audioService.isStopped()) {
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind appears for the current track while it is not stopped, or for any track with
            // a saved position above 0 in the cache.
            if ((current && !audioService.isStopped()) || (audioCacheService != null
                    && audioCacheService.getItem(uri).savedPosition > 0)) {
                contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (cached) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Brings the cache flags in line with the files and the service once both the playlist and the
     * cache service are there. A pass still running is replaced.
     */
    private void startCacheSync() {
        // Runs only once both the playlist and the cache service exist; cache connection and
        // refreshList both call it. The activity reference is set before execute because
        // doInBackground reads everything through it.
        if (playlist != null && audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == TRACK_INFO_GROUP) {
            if (playlist != null) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case RINGTONE_INDEX:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSetAsPermission(RINGTONE_INDEX, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_INDEX, position);
                    }
                }
                return true;

            case NOTIFICATION_INDEX:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSetAsPermission(NOTIFICATION_INDEX, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_INDEX, position);
                    }
                }
                return true;

            case ALARM_INDEX:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSetAsPermission(ALARM_INDEX, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_INDEX, position);
                    }
                }
                return true;

            // Builds share text for the long-pressed item rather than the current one, with the
            // same activity-title fallback as the toolbar Share.
            case SHARE_GROUP:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ActivityNames.getTitle(this, parentClassIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Download-and-play. A play Intent for this track is prepared with the playlist id,
            // the manager prefix, the title, and a PendingIntent that reloads the playlist file;
            // this Intent is wrapped in a PendingIntent that the cache fires when the download
            // completes.
            case 11:
                // Download the track and play it when it is ready.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Get a unique request ID for the pending intent.
                        final int requestId = RequestCodes.next();
                        final String trackName = item.title;

                        final Intent playTrackIntent =
                                new Intent("com.ellador.lagufatinshidqialubislengkap.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                        playTrackIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.TRACK_INDEX",
                                position);
                        playTrackIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            playTrackIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playTrackIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio462745_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playTrackIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.TITLE",
                                    trackName);
                        }
                        final Intent loadIntent = Audio462745_PlaylistManager.createLoadIntent(this,
                                "Audio462745_playlist.json");
                        playTrackIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent resultPendingIntent =
                                PendingIntent.getService(this, requestId, playTrackIntent, 0);

                        if (resultPendingIntent != null) {
                            // Call directly into the cache service if it is bound, otherwise
                            // use an explicit Intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true,
                                        resultPendingIntent);
                            } else {
                                // Fallback while the cache service is not bound: the same request
                                // goes as a DOWNLOAD Intent with the source URI, AUTOPLAY true and
                                // the PendingIntent to fire when ready.
                                final Intent requestIntent =
                                        new Intent("com.ellador.lagufatinshidqialubislengkap.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                requestIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.FROM_URI",
                                        item.uri);
                                requestIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.AUTOPLAY",
                                        true);
                                requestIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.AUTOPLAY_INTENT",
                                        resultPendingIntent);
                                startService(requestIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Download only. The bound service queues it directly; otherwise a DOWNLOAD Intent
            // with AUTOPLAY false is sent. Live streams and items that are not downloadable are
            // ignored.
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        final Intent requestIntent =
                                new Intent("com.ellador.lagufatinshidqialubislengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                        requestIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.FROM_URI",
                                item.uri);
                        requestIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.AUTOPLAY",
                                false);
                        startService(requestIntent);
                        return true;
                    }
                }
                return true;

            // The status is checked again at selection time, since the download may have finished
            // after the menu was built. The cancel goes to FileDownloader with the URI, the
            // current time and the active cache file name.
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        final String uri = item.uri;
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            final CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                final Intent cancelIntent = new Intent("com.ellador.lagufatinshidqialubislengkap.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.FROM_URI",
                                        uri);
                                cancelIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.cacheFileName);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;

            // Play and Resume share one path; playTrack hands this playlist to the service and
            // starts the chosen index.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and Stop act only if the row is still the service's current track of this
            // playlist, since the menu may be stale.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // For the current track, rewind seeks the player to 0 and clears the saved position;
            // for any other track only the cache's saved position is cleared. The list is redrawn
            // whenever something changed, so the row no longer shows a resume point.
            case 18:
                // Rewind the track to its start.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSavedPosition(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSavedPosition(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file, directly when the cache service is bound and through a
            // DELETE Intent otherwise.
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                            return true;
                        }
                        final Intent requestIntent =
                                new Intent("com.ellador.lagufatinshidqialubislengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                        requestIntent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.FROM_URI",
                                item.uri);
                        startService(requestIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Makes `index` current in the local playlist and looks the item up in the adapter's playlist.
     * If that item exists and a service instance is known, the playlist is handed over and a play
     * Intent is sent. When the service is not bound, the same Intent is used to bind, and
     * onServiceConnected refreshes the UI. When audioService is null, only the index changes.
     */
    private void playTrack(final int index) {
        // Set the current track index in our master copy of the playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            if (adapter.playlist != null) {
                item = adapter.playlist.getItem(index);
            }
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ellador.lagufatinshidqialubislengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ellador.lagufatinshidqialubislengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true when the bind was accepted, so a failed bind leaves
            // cacheBound false and is retried on the next onStart.
            cacheBound = bindService(new Intent("com.ellador.lagufatinshidqialubislengkap.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.ellador.lagufatinshidqialubislengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.ellador.lagufatinshidqialubislengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellador.lagufatinshidqialubislengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellador.lagufatinshidqialubislengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellador.lagufatinshidqialubislengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.ellador.lagufatinshidqialubislengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellador.lagufatinshidqialubislengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.checkRefresh();
            final PlaylistStatus status =
                    Audio462745_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            titleTextView.setText((trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0) ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }
                        View headingView =
                                trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView =
                                (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null &&
                                trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView =
                                trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView =
                                (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null &&
                                trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView =
                                trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView =
                                trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null &&
                                trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll restore is posted so it runs after the dialog has
                                // laid out the new text; scrolling earlier would be clamped to the
                                // old content height.
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Live streams get listener statistics, fetched only when isNewUrl reports a URL
            // different from lastUrl; otherwise empty statistics show just the title. Other items
            // get file metadata, read from an asset descriptor for assets and from the URI for the
            // rest. A null pendingItem only removes the progress dialog.
            case PROGRESS_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            final ListingFetchListener streamListener = new ListingFetchListener() {
                                @Override
                                public void callback(final StreamStatistics streamStatistics) {
                                    showTrackInfo(item, streamStatistics);
                                }
                            };
                            final ListingFetchTask streamTask = new ListingFetchTask(streamListener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Pass empty statistics so the title shows.
                            showTrackInfo(item, StreamStatistics.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    // A null result falls back to a title-only dialog. A real result clears the
                    // fetch state and then, through the handler, swaps the progress dialog for the
                    // track-info dialog filled from the metadata.
                    final MetadataFetchListener metadataListener = new MetadataFetchListener() {
                        @Override
                        public void callback(final MetaData metaData) {
                            if (metaData == null) {
                                showTrackInfo(item, null);
                                return;
                            }
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        trackInfoTitle = metaData.getTitle();
                                        trackInfoArtist = metaData.getArtist();
                                        trackInfoAlbum = metaData.getAlbum();
                                        trackInfoYear = metaData.getYear();
                                        // An empty stream field hides the stream section, since
                                        // that data applies only to live streams.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        final AssetMetadataFetchTask assetTask = new AssetMetadataFetchTask(metadataListener);
                        currentTask = assetTask;
                        try {
                            final String uri = item.uri;
                            // Asset path building: with folder "audio" and uri "a.mp3", openFd
                            // gets "audio/a.mp3"; with a null or empty folder it gets "a.mp3".
                            final String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    final MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                    currentTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }

            case PROGRESS_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio462745_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was made, connected or not yet. Both flags are reset so onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancel any pending track info request.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor,
                                        final int statusColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Two outcomes. When the service plays this playlist, the seek bar is enabled and set to the
     * service's duration and position, the title is filled in if missing, polling starts if
     * playing, and the buttons follow the play state. Otherwise the bar is disabled and zeroed,
     * the "no track" title is shown, blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is applied only when there is no cached view, no status
                    // text, or the status is still "no track", so a shown error message is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString;
                    int value = audioService.getCurrentPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        timeString = TimeFormatter.format(value);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    value = audioService.getDuration();
                    setTotalTimeText(value != -1 ? TimeFormatter.format(value) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks only while the service plays this playlist, but the time label
                // follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                                        final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Nothing of ours is playing, so disable the SeekBar.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetBlink();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pause is shown only while playing this playlist; in every other case Play is shown, so the
     * two buttons never appear together when both exist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads "REPEAT_MODE" from the shared preferences with OFF as the default. The fallback to the
     * playlist or the service is reached only when the preferences object is null. A stored name
     * that is not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, using the "PLAYLIST_MODE" key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * True whenever the service holds a playlist equivalent to ours, whether it is playing, paused
     * or stopped; receivers and controls use it to decide whether service events belong to this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Asks the manager to rebuild the playlist. The builder gets only the id, modes and class
     * name, no tracks; the four track arrays travel as resource ids. SAVE_AFTER_EXPANDING makes
     * the manager write the file itself, and the result arrives as PLAYLIST_EXPANDED, which stops
     * the spinner.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio462745_PlaylistManager.class);

        final Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.id = "Audio462745/playlist_890312_636870_462745";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = this.getClass().getName();

        // Pass in the managed playlist for expansion.
        Audio462745_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio462745_track_files);
        intent.putExtra("com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio462745_track_titles);
        intent.putExtra("com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio462745_track_descriptions);
        intent.putExtra("com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio462745_track_types);
        intent.putExtra("com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.FILENAME",
                "Audio462745_playlist.json");
        // Save the playlist after expanding.
        intent.putExtra("com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAnimation();
    }

    /**
     * The manager reloads the saved file when it is younger than maxAgeMillis. With 86400000 ms
     * (24 × 60 × 60 × 1000), a file up to one day old is used; 0 forces a reload. The result
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylistService(final long maxAgeMillis) {
        final Intent intent = new Intent("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.action.LOAD",
                null, this, Audio462745_PlaylistManager.class);
        intent.putExtra("com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.FILENAME",
                "Audio462745_playlist.json");
        intent.putExtra("com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time, then starts a
     * cache sync and restores the scroll position saved by savePlaybackState. If the service is
     * known, a pending auto-play is carried out here.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null && audioService != null) {
            // Start a requested track if the service is not already playing this playlist.
            if (autoPlayTrack >= 0) {
                final boolean equalPlaylists = playlist.isSame(audioService.getPlaylist());
                // Auto-play only takes over a stopped service, or a paused one on a different
                // playlist. For example, with a paused service on this same list, AutoPlayTrack=2
                // is dropped and the paused track stays.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !equalPlaylists) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                final boolean equalPlaylists = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !equalPlaylists) {
                    playTrack(0);
                }
            } else {
                // Without any auto-play request, pendingAutoPlay is left as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and later
     * comparisons see the latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Zeroes the bar and the time label, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The running flag prevents a second post, which would make two blink cycles run at once.
     */
    private void startBlink() {
        // Start blinking the current time unless it already blinks.
        if (blinkHelper != null) {
            if (!blinkHelper.running) {
                blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.interval);
                blinkHelper.running = true;
            }
        }
    }

    /**
     * Does nothing while currentTimeView is still null, so it cannot leave the label hidden
     * without a view to show again.
     */
    private void resetBlink() {
        // Stop blinking and leave the current time visible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.handler.removeCallbacks(blinkHelper.runnable);
            blinkHelper.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the Refresh item's view for the progress layout. Without the item, refreshInProgress
     * is set so onCreateOptionsMenu applies the spinner when the menu is built.
     */
    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
            refreshInProgress = false;
        } else {
            // Start the animation once the menu item exists.
            refreshInProgress = true;
        }
    }

    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * The first fully visible row is stored as "listIndex", with -1 (no such row) stored as 0. The
     * playlist's player state and current index are stored with it. commit writes synchronously,
     * so the values are on disk before the activity may be killed after onPause.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both indicators are redrawn from the saved modes rather than the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Prepares the service for a freshly loaded playlist. Ours counts as the same as the service's
     * when it is the same object or matches it field by field. When it differs and the service's
     * playlist is not isSame to the new one, the service is left alone. Otherwise the service's
     * current track is located in the new list, first by equals and then by a case-insensitive URI
     * match. That index becomes current if valid, and the playback state is copied before the new
     * list is handed over.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                final Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.url, current.url)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.creationMode, current.creationMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on within the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item still equals the service's
                    // current item; otherwise a search starts, and with no current item the index
                    // stays -1 and the new list's index is left unchanged.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets list rows show the right play or pause
                // marker for the new playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's copy, then saves it and
     * shows the toast when text is given. The service copy reuses the local shuffle order when the
     * sizes match or the service list is empty; with 12 local entries and 12 service items the
     * order is copied, while 10 service items make the service reshuffle. This keeps the on-screen
     * and playing orders identical when possible.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Regenerate the shuffle list if needed.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean regenerateList = true;
                if (playlist != null) {
                    // Reuse the local shuffle order when it fits the service's playlist.
                    if (playlist != null && playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size()
                                            == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder =
                                new ArrayList<>(playlist.shuffleOrder);
                        regenerateList = false;
                    }
                }
                if (regenerateList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE tints the icon with the accent colour; SEQUENTIAL and any other mode use the plain
     * icon with the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int filterColor = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    filterColor = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, persists
     * "REPEAT_MODE" and shows the toast when text is given; the options menu passes null text to
     * skip the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reuses the single Toast so rapid mode changes replace the text on screen rather than
     * stacking messages.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. List position and player state
     * go instead to getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ellador.lagufatinshidqialubislengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * OFF keeps the inactive tint. ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS to
     * the plain repeat icon; both finish with the accent tint applied in SRC_IN mode.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int filterColor = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    filterColor = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Second step of a "set as" flow, with requestId being the group id and position the track.
     * When storage permission is missing, a request is made (after an explanation dialog if the
     * system advises one) with the group id as request code, and onRequestPermissionsResult
     * continues. When granted, the group maps to a RingtoneManager type, setAsRingtone runs and
     * the stored values are cleared.
     */
    private void handleSetAsPermission(final int requestId, final int position) {
        requestWriteIndex = requestId;
        requestSetType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio462745.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestWriteIndex);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        requestWriteIndex = -1;
                                        requestSetType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                requestWriteIndex = -1;
                                requestSetType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            switch (requestId) {
                case RINGTONE_INDEX:
                    setAsRingtone(requestSetType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_INDEX:
                    setAsRingtone(requestSetType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_INDEX:
                    setAsRingtone(requestSetType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            requestWriteIndex = -1;
            requestSetType = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers tell them apart by the `which` argument.
     */
    private void showConfirmDialog(final String messageText,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_INDEX:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestSetType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_INDEX:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestSetType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_INDEX:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestSetType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        requestWriteIndex = -1;
        requestSetType = -1;
    }

    // Needed for requesting WRITE_SETTINGS permission since this request has no callback.
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // When settings became writable, the flow resumes at the storage-permission step with the
        // saved group and position, as long as both are set; otherwise it is abandoned.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (requestWriteIndex != -1 && requestSetType != -1) {
                    handleSetAsPermission(requestWriteIndex, requestSetType);
                }
            } else {
                requestWriteIndex = -1;
                requestSetType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below Android M the write-settings check does not exist, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * disables ringtone setting.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the accent colour, then the inactive colour derived from it. A statusColor of -1 takes
     * the accent from the toolbar theme's text colour, and without such a theme the previous
     * accent is kept. Controls and time labels get the accent, while the shuffle and repeat
     * indicators get the inactive colour until their update methods retint them by mode.
     */
    private void applyThemeColors(int statusColor) {
        if (statusColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                statusColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = statusColor;
            }
        } else {
            accentColor = statusColor;
        }
        inactiveColor = accentColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor =
                    ThemeUtils.getInactiveColor(
                            ThemeUtils.getThemedContext(this, themeId),
                            accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * True for any non-null URL different from lastUrl; a null URL never counts as new.
     */
    private boolean isNewUrl(final String newUrl) {
        return newUrl != null && !newUrl.equals(lastUrl);
    }

    /**
     * Clears the fetch state immediately, then on the main thread replaces the progress dialog
     * with track info. Real statistics, meaning not the StreamStatistics.empty() instance by
     * reference, add the current song under the title after two line separators and fill the
     * stream section with status, listeners, peak, maximum and bitrate. Artist, album and year are
     * blanked, so only the title, stream and description sections can show.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatistics streamStatistics) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String property = "";
                    if (streamStatistics != null &&
                            streamStatistics != StreamStatistics.empty()) {
                        property = System.getProperty("line.separator");
                        trackInfoTitle = streamStatistics.getSongTitle().length() > 0 ?
                                (item.title + property + property +
                                        streamStatistics.getSongTitle()) : item.title;

                        // Include all Shoutcast info in the description.
                        property =
                                getString((streamStatistics.streamStatus != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        property +
                                        getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(streamStatistics.currentListeners),
                                                Integer.valueOf(streamStatistics.uniqueListeners)) +
                                        property +
                                        getString(R.string.metadata_peak_listeners,
                                                Integer.valueOf(streamStatistics.peakListeners)) +
                                        property +
                                        getString(R.string.metadata_max_listeners,
                                                Integer.valueOf(streamStatistics.maxListeners)) +
                                        property +
                                        getString(R.string.metadata_bitrate,
                                                Integer.valueOf(streamStatistics.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = property;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Formats share text. Title "Song" with album "A" and year "2001" becomes "Song (A, 2001)",
     * and a remote item appends its URI after a space. An untitled item falls back to its URI. The
     * result is wrapped in the "listening to" string even when empty.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", ";
                            details += artist;
                        }
                        if (hasYear) {
                            details += ", ";
                            details += year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", ";
                            details += year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Background pass that reconciles cache entries with the files on storage and with what the
     * service is playing. It reads and writes cache state through the activity reference, stops at
     * the next item once cancelled, and reports whether any entry changed.
     */
    final class PlaylistCacheTask
            extends AsyncTask {

        Audio462745 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean callNotify = false;

            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    // Cached files count as readable on read-only media too, since only their
                    // existence is checked.
                    final String storageState = Environment.getExternalStorageState();
                    final boolean readOk =
                            (Environment.MEDIA_MOUNTED.equals(storageState) ||
                                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));

                    final boolean downloadsAllowed = ConnectivityCheck.isDownloadAllowed();

                    // With a service, the track it is on is marked PLAYING, STREAMING or PAUSED.
                    // Stale PLAYING or STREAMING marks on other tracks become STOPPED, and queued
                    // downloads are re-enqueued when downloads are allowed. An AudioItem.empty()
                    // stands for the service track when it plays another playlist.
                    if (activity.audioService != null) {
                        final boolean equalPlaylists =
                                activity.playlist.isSame(activity.audioService.getPlaylist());

                        // The track the service is on, if it plays this playlist.
                        final AudioItem servicePlaylistItem;
                        if (equalPlaylists) {
                            servicePlaylistItem = activity.audioService.getCurrentItem();
                        } else {
                            servicePlaylistItem = AudioItem.empty();
                        }

                        final int playlistSize = activity.playlist.size();
                        for (int index = 0;
                             index < playlistSize && !isCancelled(); ++index) {
                            final AudioItem localPlaylistItem =
                                    activity.playlist.getItem(index);
                            if (localPlaylistItem != null) {
                                final String localUri = localPlaylistItem.uri;
                                boolean sameTrack = false;
                                if (servicePlaylistItem != null &&
                                        localPlaylistItem.uri != null &&
                                        servicePlaylistItem.uri != null) {
                                    // Tracks are matched by normalised URI ignoring case, so
                                    // different spellings of the same address still count as one
                                    // track.
                                    sameTrack = AudioItem.normalizeUri(localPlaylistItem.uri).
                                            equalsIgnoreCase(AudioItem.normalizeUri(servicePlaylistItem.uri));
                                }

                                if (activity.audioCacheService.hasItem(localUri)) {
                                    final CacheItem cacheItem =
                                            activity.audioCacheService.getItem(localUri);
                                    // A downloaded flag whose file has vanished is cleared. A
                                    // DOWNLOADED status without the flag gets the flag when the
                                    // file exists and is reset to NONE when it does not.
                                    if (cacheItem.downloaded) {
                                        if (!(readOk && activity.cachedFileExists(cacheItem.fileName))) {
                                            activity.audioCacheService.setItemFlag(localUri, false);
                                            callNotify = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        if (readOk && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(localUri, true);
                                        } else {
                                            activity.audioCacheService.
                                                    setItemStatus(localUri, CacheItem.Status.NONE);
                                        }
                                        callNotify = true;
                                    }

                                    final CacheItem.Status itemStatus = cacheItem.status;

                                    if (downloadsAllowed && itemStatus == CacheItem.Status.QUEUED) {
                                        if (localPlaylistItem.isDownloadable() &&
                                                !localPlaylistItem.type.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(
                                                    localPlaylistItem.uri);
                                        }
                                    } else if ((itemStatus == CacheItem.Status.PLAYING ||
                                            itemStatus == CacheItem.Status.STREAMING)
                                            && (!equalPlaylists || !sameTrack)) {
                                        activity.audioCacheService.
                                                setItemStatus(localUri, CacheItem.Status.STOPPED);
                                        callNotify = true;
                                    }
                                }

                                // If we are playing this track, mark it as having that state.
                                if (equalPlaylists && sameTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        activity.audioCacheService.setItemStatus(localUri,
                                                activity.audioService.isStreaming()
                                                        ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                        callNotify = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(localUri,
                                                CacheItem.Status.PAUSED);
                                        callNotify = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Service is not bound. We can use only the local playlist.
                        final int playlistSize = activity.playlist.size();
                        for (int index = 0;
                             index < playlistSize && !isCancelled(); ++index) {
                            final AudioItem localPlaylistItem =
                                    activity.playlist.getItem(index);
                            if (localPlaylistItem != null) {
                                final String localUri = localPlaylistItem.uri;

                                if (activity.audioCacheService.hasItem(localUri)) {
                                    final CacheItem cacheItem =
                                            activity.audioCacheService.getItem(localUri);
                                    if (cacheItem.downloaded) {
                                        if (readOk && activity.cachedFileExists(cacheItem.fileName)) {
                                            continue;
                                        }
                                        activity.audioCacheService.setItemFlag(localUri, false);
                                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        if (readOk && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(localUri, true);
                                        } else {
                                            activity.audioCacheService.
                                                    setItemStatus(localUri, CacheItem.Status.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                    callNotify = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returns the changed flag boxed for the raw AsyncTask signature; onPostExecute
            // unboxes it.
            return new Boolean(callNotify);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean callNotify = (Boolean) result;
            if (!isCancelled() && callNotify && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED replace the local playlist, apply the
     * saved modes, sync the service, refresh the list and indicators, and hand the list to the
     * service when it was on the old one. LOADED also saves the playlist and refreshes the player;
     * EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old local playlist before replacement. It is false without
                // a service or when the service holds a different non-null playlist, and true when
                // the service holds none.
                boolean equalPlaylists = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    equalPlaylists = false;
                }

                Playlist.RepeatMode repeatMode =
                        getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getSavedShuffleMode();

                Playlist loadedPlaylist = Audio462745_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Replace the current one with the new playlist and restore the saved modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Sync the UI if it's loaded.
                    updateModeIndicators();

                    // Save the new playlist.
                    savePlaylist();

                    if (equalPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean equalPlaylists = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    equalPlaylists = false;
                }

                Playlist.RepeatMode repeatMode =
                        getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getSavedShuffleMode();

                final Playlist expandedPlaylist =
                        Audio462745_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Sync the UI if it's loaded.
                    updateModeIndicators();

                    if (equalPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAnimation();
            } else if ("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to update.
            } else if ("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus constant; a name that is not one makes
                // valueOf throw IllegalArgumentException.
                final String statusString =
                        intent.getStringExtra("com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ellador.lagufatinshidqialubislengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ellador.lagufatinshidqialubislengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the player bar from service broadcasts, ignoring every broadcast while the service
     * is not on this screen's playlist. STATE_CHANGED adjusts the buttons, blink and progress by
     * playback state and then redraws all rows. POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only bother processing if we own this playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ellador.lagufatinshidqialubislengkap.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateName =
                        intent.getStringExtra("com.ellador.lagufatinshidqialubislengkap.extra.STATE");
                intent.getIntExtra("com.ellador.lagufatinshidqialubislengkap.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playbackStateName);
                // Preparing shows Pause early and zeroes progress. Stopped resets progress and
                // clears the title unless it is "no track". Playing runs a full refresh that also
                // restarts polling. Paused shows Play and starts the blink.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Update the state for all items if we have an adapter.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ellador.lagufatinshidqialubislengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in the SEEK_POSITION extra, defaulting to 0 when it is missing.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.ellador.lagufatinshidqialubislengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.ellador.lagufatinshidqialubislengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String textToDraw =
                        intent.getStringExtra("com.ellador.lagufatinshidqialubislengkap.extra.NOW_PLAYING_TEXT");
                if (textToDraw != null && textToDraw.length() != 0) {
                    // While stopped, keep the title empty so any error message persists.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        textToDraw = "";
                    }
                } else {
                    // An empty or missing text shows the "no track" string, which
                    // refreshPlaybackUi treats as a title still to be filled in.
                    textToDraw = getString(R.string.no_track);
                }
                setTrackTitle(textToDraw);

            } else if (!"com.ellador.lagufatinshidqialubislengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ellador.lagufatinshidqialubislengkap.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message replaces the title, and a
                // missing message leaves the title as it was.
                final String errorMessage =
                        intent.getStringExtra("com.ellador.lagufatinshidqialubislengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
