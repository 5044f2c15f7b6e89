package com.ellador.lagufatinshidqialubislengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a worker thread. Progress is stored in
 * shared preferences so other components can query it without binding. Results go out as local
 * broadcasts.
 */
public class Audio462745_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * This is static so the playlist outlives the service instance, which IntentService destroys
     * once its queue is empty. EXPAND and SAVE rely on it being set by an earlier LOAD, an earlier
     * EXPAND or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * File being loaded from or saved to local storage
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Playlist Expander object to import tracks from local resources
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Status flag for background tasks on a playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag to check if task was cancelled
     */
    private volatile boolean cancelled;

    /**
     * Intent action to load a playlist from local storage
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Intent action to expand a playlist by importing tracks from resource files
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Intent action to save a playlist to local storage
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Intent action to cancel the running task
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Parameters for intents
    private static final String EXTRA_FILENAME = "com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = "com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ellador.lagufatinshidqialubislengkap.PlaylistManager.extra.STATUS";

    // Shared preferences holding the task status
    private static final String PREFS_NAME = "com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Broadcast events
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

    // Broadcast events for finished tasks
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";


    /**
     * event broadcasted when there is an error loading/saving/expanding playlist
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Default constructor to delegate to super class
     */
    public Audio462745_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio462745_PlaylistManager");
    }

    /**
     * Creates an intent for the load action.
     *
     * @param context  Context object to deal with intent
     * @param fileName name of local file to load
     * @return {@link Intent} object
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio462745_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the age check, so a file loaded through this intent is never rejected as
        // stale.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads a playlist file from disk
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist loaded = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Current time before reading the file
                long now = System.currentTimeMillis();

                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled()
                    && playlistFile.fileState != Playlist.PlaylistFile.FileState.FAILED) {
                    long age = now - playlistFile.lastModified;
                    // A maxAge of zero or less accepts the file at any age. Otherwise the file
                    // must be between 0 and maxAge old. For example, with maxAge 86400000 a file
                    // modified 2 hours ago loads, a 25-hour-old file is STALE, and a file
                    // timestamped in the future gives a negative age and is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loaded = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Reads the status of the background tasks on the playlist from shared preferences
     *
     * @param wrapper Context wrapper to read the shared preferences from
     * @return {@link PlaylistStatus} object
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Try to read status from shared preferences
            if (prefs.contains(PREF_STATUS)) {
                String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // setStatus only ever stores status.name(), so the stored string maps back to a
                // constant. valueOf would throw for any other value under this key.
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }

        return playlistStatus;
    }

    /**
     * Returns the string prefix for constants
     *
     * @return prefix string
     */
    public static String getActionPrefix() {
        return "com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist used by later EXPAND and SAVE requests.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves a playlist to disk
     *
     * @param playlist playlist object to save
     * @param fileName name of file to save to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Null or empty arguments fail before SAVING is recorded, and the error broadcast carries
        // the current status.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is set before the file object exists, so onDestroy will not cancel this save.
        setStatus(PlaylistStatus.SAVING);

        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.fileState = Playlist.PlaylistFile.FileState.RUNNING;
            // Save playlist to local storage
            DataOutputStream outputStream = null;
            try {
                outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                playlistFile.write(outputStream);
                playlistFile.fileState = Playlist.PlaylistFile.FileState.FINISHED;
            } catch (IOException e) {
                // mark the file as failed
                playlistFile.fileState = Playlist.PlaylistFile.FileState.FAILED;
                // The rethrow reaches the outer catch, which falls through to the ERROR_SAVING
                // report below.
                throw e;
            } finally {
                // Flushing and closing can also fail. The write is then reported as an error even
                // though fileState is already FINISHED.
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                }
            }

            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
            // Returning here keeps a successful save from reaching the error path below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Saves the status of the background tasks on the playlist to shared preferences
     *
     * @param status enum status to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }


    /**
     * Broadcast error during load, expand or save of playlist
     *
     * @param fileName         string name of file related to the playlist with an error
     * @param loadedPlaylistId ID of the playlist related to the error
     */
    private void broadcastError(String fileName, String loadedPlaylistId) {
        // Report error status via broadcast event
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell the failure kind from the status that was current when the error was
        // raised.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (loadedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return last loaded or expanded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @param wrapper context wrapper for the activity checking the status
     * @return true if status is expanding
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param wrapper context wrapper for the activity checking the status
     * @return true if status is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @param wrapper context wrapper for the activity checking the status
     * @return true if status is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Results are reported to the app's components through local broadcasts
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is left alone, so teardown never marks an in-progress save as
        // cancelled.
        if (status != PlaylistStatus.SAVING && this.playlistFile != null
            && (this.playlistFile.fileState == Playlist.PlaylistFile.FileState.PENDING
                || this.playlistFile.fileState == Playlist.PlaylistFile.FileState.RUNNING)) {
            this.playlistFile.fileState = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.playlistExpander != null
            && (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sets it to 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            // A load needs a non-empty file name; otherwise ERROR_LOADING is broadcast without
            // reading anything.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // broadcast the error
                broadcastError(fileName, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

            // Cancellation takes precedence over the load result. A playlist that was read
            // successfully is then reported as an error instead of as loaded.
            if (cancelled == true
                || (playlistFile != null && playlistFile.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    // Send intent with filename and ID of the loaded playlist
                    Intent playlistLoaded = new Intent();
                    playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // This assigns the static field; the local variable of the same name shadows
                    // it in this branch.
                    this.loadedPlaylist = loadedPlaylist;
                    playlistLoaded.putExtra(EXTRA_FILENAME, fileName);
                    playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistLoaded);
                }
            } else {
                Intent notFound = new Intent();
                notFound.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notFound.addCategory(Intent.CATEGORY_DEFAULT);
                // The status distinguishes NOT_FOUND, STALE and ERROR_LOADING for the receiver.
                notFound.putExtra(EXTRA_STATUS, status.name());
                notFound.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(notFound);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist loadedPlaylist = Audio462745_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist != null) {
                final String loadedPlaylistId = loadedPlaylist.id;
                // A missing extra yields resource ID 0. getStringArray throws
                // Resources.NotFoundException for that, so all four IDs must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns off save-after-expanding. A null name does not, and it
                // then reaches savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // The flag is set by a cancel intent handled earlier on the main thread. It stays
                // set for the rest of this service instance.
                if (cancelled) {
                    // check if task was cancelled before expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Expander for the tracks listed in the resources
                        this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.baseDir);

                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the file name, title, description,
                            // track type and activity class name of the loaded one.
                            this.playlistExpander.fileName = loadedPlaylist.fileName;
                            this.playlistExpander.title = loadedPlaylist.title;
                            this.playlistExpander.description = loadedPlaylist.description;
                            this.playlistExpander.trackType = loadedPlaylist.trackType;
                            this.playlistExpander.activityClassName = loadedPlaylist.activityClassName;

                            // Add the playlist tracks and bundle them into a playlist
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                }

                // A cancel that arrived while the tracks were being added wins over a built
                // playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Send intent with ID of the new expanded playlist
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        this.loadedPlaylist = expandedPlaylist;
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }

                    // Saving runs after the EXPANDED broadcast. It overwrites the persisted status
                    // with SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else {
                // Nothing has been loaded or expanded yet, so there is no playlist ID to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // This is the static playlist, meaning the last one loaded, expanded or set by
            // setLoadedPlaylist.
            Playlist loadedPlaylist = this.loadedPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // nothing to do here, the action to cancel the task is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // This literal equals ACTION_CANCEL. Cancellation is handled here because onStartCommand
        // runs on the main thread while onHandleIntent may still be busy with an earlier intent on
        // the single worker thread. The cancel intent is still passed to super, so it is queued
        // and later ignored by onHandleIntent.
        if ("com.ellador.lagufatinshidqialubislengkap.Audio462745.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.fileState = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
