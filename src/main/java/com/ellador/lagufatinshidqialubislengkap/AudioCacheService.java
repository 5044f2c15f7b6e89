/*
 * Keeps one audio cache map current, tracks downloads into it, and saves and reloads maps by
 * starting separate worker services and waiting for their local broadcasts. Maps sit in a static
 * registry by key, so a worker that is given only a key can find its map, and a map stays
 * reachable after a service instance is destroyed. Saves and loads are gated per key by
 * savingFilename and loadingFilename. Every status change stamps lastChangeTime and every
 * successful save stamps lastSaveTime, so saveCurrentCache writes only when something changed
 * since. Each started download raises activeDownloads; outcomes for tracked downloads lower it,
 * and at zero the map is saved and the foreground notification removed.
 */
package com.ellador.lagufatinshidqialubislengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the current AudioCacheMap, keyed by cacheFileName. It starts FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and turns their local broadcasts into
 * its own ACTION_* broadcasts. It stays in the foreground while activeDownloads is above zero.
 */
public class AudioCacheService extends Service implements CacheEventListener {

    // region Constants

    private static final String TAG_NOT_FOUND = "notfound_";

    /**
     * Name of the private SharedPreferences file that holds the not-found flags, one boolean per
     * cache key stored under TAG_NOT_FOUND followed by that key.
     */
    private static final String SPREF_AUDIO_CACHE = "AudioCacheService";

    /**
     * Channel id used both when onCreate creates the channel on API 26 and up and by the
     * notification builder, so the two must stay the same string.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Broadcasts this service sends to the app through localBroadcastManager, each with
     * CATEGORY_DEFAULT and with the extras defined below.
     */
    static final String ACTION_DOWNLOADED = "com.ellador.lagufatinshidqialubislengkap.AudioCache.broadcast.DOWNLOADED";
    static final String ACTION_DOWNLOADING = "com.ellador.lagufatinshidqialubislengkap.AudioCache.broadcast.DOWNLOADING";
    static final String ACTION_ALREADY_IN_CACHE = "com.ellador.lagufatinshidqialubislengkap.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String ACTION_DELETED = "com.ellador.lagufatinshidqialubislengkap.AudioCache.broadcast.DELETED";
    static final String ACTION_CANCELLED = "com.ellador.lagufatinshidqialubislengkap.AudioCache.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.ellador.lagufatinshidqialubislengkap.AudioCache.broadcast.ERROR";
    static final String ACTION_SAVED = "com.ellador.lagufatinshidqialubislengkap.AudioCache.broadcast.SAVED";
    static final String ACTION_LOADED = "com.ellador.lagufatinshidqialubislengkap.AudioCache.broadcast.LOADED";

    /**
     * Sent by statusCallback for every status change a held map reports, carrying the status enum
     * name in EXTRA_STATUS and the item key in EXTRA_FILE.
     */
    static final String ACTION_STATUS_CHANGE = "com.ellador.lagufatinshidqialubislengkap.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Public extras that appear both in requests to this service and in its outgoing broadcasts;
     * receivers outside the class read results through them.
     */
    public static final String EXTRA_FROM_URI = "com.ellador.lagufatinshidqialubislengkap.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ellador.lagufatinshidqialubislengkap.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.ellador.lagufatinshidqialubislengkap.extra.ERROR_MESSAGE";
    /**
     * Request actions handled by onStartCommand. A request without a matching branch there starts
     * the service and does nothing else.
     */
    private static final String ACTION_DOWNLOAD = "com.ellador.lagufatinshidqialubislengkap.AudioCache.action.DOWNLOAD";
    public static final String EXTRA_STATUS = "com.ellador.lagufatinshidqialubislengkap.extra.STATUS";
    public static final String EXTRA_FILE = "com.ellador.lagufatinshidqialubislengkap.extra.FILE";

    /**
     * ACTION_START falls through onStartCommand untouched, so it only brings the service up, for
     * example before binding.
     */
    private static final String ACTION_START = "com.ellador.lagufatinshidqialubislengkap.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.ellador.lagufatinshidqialubislengkap.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.ellador.lagufatinshidqialubislengkap.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.ellador.lagufatinshidqialubislengkap.AudioCache.action.SET_ITEM";
    private static final String ACTION_DELETE = "com.ellador.lagufatinshidqialubislengkap.AudioCache.action.DELETE";

    /**
     * Actions broadcast by FileDownloader; onCreate registers FileDownloaderReceiver for all five
     * of them.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.ellador.lagufatinshidqialubislengkap.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.ellador.lagufatinshidqialubislengkap.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.ellador.lagufatinshidqialubislengkap.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.ellador.lagufatinshidqialubislengkap.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.ellador.lagufatinshidqialubislengkap.FileDownloader.broadcast.ERROR";

    /**
     * Saver replies; AudioCacheSaverReceiver acts on one only when its filename equals
     * savingFilename.
     */
    private static final String SAVER_SAVED = "com.ellador.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.ellador.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.ellador.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader replies; each carries EXTRA_FILENAME and may carry EXTRA_MERGE_AND_DELETE, which
     * picks the branch taken in AudioCacheLoaderReceiver.
     */
    private static final String LOADER_LOADED = "com.ellador.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.ellador.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.ellador.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.ellador.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.ERROR";

    /**
     * Updater replies carry EXTRA_KEY and EXTRA_PATH. UPDATER_SET_DOWNLOADED is not listened for:
     * it is the action of the request sent to AudioCacheUpdater.
     */
    private static final String UPDATER_SAVED = "com.ellador.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.ellador.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.ellador.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.ERROR";
    private static final String UPDATER_SET_DOWNLOADED = "com.ellador.lagufatinshidqialubislengkap.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Extras exchanged with the worker services. EXTRA_AUDIO_CACHE_FILENAME tags a download with
     * the cache key that was current when it started, so later replies can be told apart.
     */
    private static final String EXTRA_FILENAME = "com.ellador.lagufatinshidqialubislengkap.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.ellador.lagufatinshidqialubislengkap.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE = "com.ellador.lagufatinshidqialubislengkap.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.ellador.lagufatinshidqialubislengkap.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ellador.lagufatinshidqialubislengkap.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ellador.lagufatinshidqialubislengkap.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.ellador.lagufatinshidqialubislengkap.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.ellador.lagufatinshidqialubislengkap.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ellador.lagufatinshidqialubislengkap.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.ellador.lagufatinshidqialubislengkap.extra.KEY";
    private static final String EXTRA_PATH = "com.ellador.lagufatinshidqialubislengkap.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ellador.lagufatinshidqialubislengkap.extra.MERGE_AND_DELETE";
    /**
     * Progress and size of a running download, read as longs in the progress handler and cast to
     * int for the notification bar.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.ellador.lagufatinshidqialubislengkap.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ellador.lagufatinshidqialubislengkap.extra.TOTAL_BYTES";

    // endregion

    // region Fields

    private static Map<String, AudioCacheMap> caches;
    /**
     * Created on first use and then reused, so each progress update edits the same notification
     * instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Package-private so the inner receivers and the broadcast helpers share the one instance set
     * in onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Key of the current map; empty before any selectCache and after closeCache of the current
     * key. Empty makes save and load requests without a filename do nothing.
     */
    String cacheFileName = "";
    /**
     * Both times start at 0, so hasChanged is false until statusCallback or setSavedPosition
     * stamps lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Uris whose downloads this service tracks. It is null whenever empty: created on the first
     * add and dropped again when the last uri is removed.
     */
    private Set<String> downloadingUris;
    private NotificationManager notificationManager;
    /**
     * A key to load after the running save ends. Each saver outcome loads it and clears it, and
     * loadFile clears it when it starts that same key itself.
     */
    private String pendingFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads holding the foreground notification. It is raised in download and
     * lowered by outcome handlers, and reset to 0 if it would go below.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Key of the save in flight, or empty. While set, saveCache refuses a second save of that same
     * key; the saver reply clears it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Key of the plain load in flight, or empty; loadFile refuses to start the same key again
     * until a reply clears it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to every map this service holds. A map calls it after deleting a file, and it turns
     * the result into DELETED or into ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = (key, path, success) -> {
        if (success)
            broadcastDeleted(key, path);
        else {
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Runs before onCreate; onCreate keeps this map unless it is null or AudioCacheMap.EMPTY and
     * then attaches statusCallback to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Optional second listener; when non-null it is told of each status change after the broadcast
     * has gone out.
     */
    private CacheEventListener.CacheEventHandler statusListener;

    /**
     * Stamping lastChangeTime first makes hasChanged true, so the next saveCurrentCache writes the
     * map. Example: a change at 5000 after a save at 4000 gives 5000 > 4000.
     */
    private CacheEventListener.CacheEventHandler statusCallback = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    };

    // endregion

    // region Static Methods

    public static void registerCache(String key, AudioCacheMap cache) {
        // A null or empty key is ignored. A null cache removes the key instead, which matters
        // because ConcurrentHashMap rejects null values. The map is created lazily on the first
        // registration.
        if ((key != null) && (key.length() > 0)) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(key, cache);
                else
                    caches.remove(key);
            }
        }
    }

    /**
     * The key must not be null, since length() is called on it directly. An empty key or a missing
     * flag gives false.
     */
    static boolean wasNotFound(Context context, String cacheKey) {
        if (cacheKey.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(SPREF_AUDIO_CACHE, Context.MODE_PRIVATE);
            if (preferences != null)
                return preferences.getBoolean(TAG_NOT_FOUND + cacheKey, false);
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, before any map was registered, and for keys removed
     * after a merge.
     */
    public static AudioCacheMap getCache(String filename) {
        return ((filename != null) && (filename.length() > 0) && (caches != null)) ? caches.get(filename) : null;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * wasNotFound call right after already sees the flag.
     */
    private static void markNotFound(Context context, String cacheKey) {
        if ((cacheKey != null) && (cacheKey.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(SPREF_AUDIO_CACHE, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(TAG_NOT_FOUND + cacheKey, true);
                    editor.apply();
                }
            }
        }
    }

    // endregion

    // region Private Methods

    private void saveCurrentCache() {
        // Skips the save when no change happened since the last successful save reply, for example
        // when the map was only loaded and then saved.
        if (hasChanged()) {
            System.currentTimeMillis();
            saveCache(cacheFileName, cacheMap);
        }
    }

    /**
     * The saver is given only the key, so the map is registered first where getCache can find it.
     * A request for a key whose save is still running is dropped, not queued.
     */
    private void saveCache(String key, AudioCacheMap cache) {
        if ((key != null) && (key.length() > 0) &&
                (cache != null) &&
                (!key.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(key, cache);
            intent.putExtra(EXTRA_FILENAME, key);
            savingFilename = key;
            // ContextCompat starts it as a foreground service on API 26 and up and as a plain
            // service below that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private boolean hasChanged() {
        // Compares the last change with the time the last SAVED reply arrived; a cancelled or
        // failed save leaves lastSaveTime unchanged, so the map still counts as changed.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Ongoing and alert-once, so the repeated notify calls from the progress handler update
        // the entry quietly instead of sounding again.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    private void addDownloading(String cacheKey) {
        // ArraySet keeps one copy of each uri, so a uri added here by download and again by a
        // DOWNLOADING reply is stored once.
        if (downloadingUris == null)
            downloadingUris = new ArraySet<>();
        downloadingUris.add(cacheKey);
    }

    // endregion

    // region overridden Service methods

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this instance on each bind, giving clients direct calls to the public
        // methods below.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The channel must exist before the first startForeground on API 26 and up; low
        // importance, no badge, lights or vibration, and hidden on the lock screen.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Only a missing map or the shared EMPTY one is replaced, so the map built by the field
        // initializer is kept and only gets statusCallback attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;
        // Each receiver is registered once, guarded by its null check. Resetting savingFilename
        // and loadingFilename to empty here means the first save and load are never refused.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_PROGRESS);
            intentFilter.addAction(DOWNLOADER_CANCELLED);
            intentFilter.addAction(DOWNLOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SAVER_SAVED);
            intentFilter.addAction(SAVER_CANCELLED);
            intentFilter.addAction(SAVER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(LOADER_LOADED);
            intentFilter.addAction(LOADER_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_CANCELLED);
            intentFilter.addAction(LOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(UPDATER_SAVED);
            intentFilter.addAction(UPDATER_CANCELLED);
            intentFilter.addAction(UPDATER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no late worker reply reaches this instance after it is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveCurrentCache below, so a save still marked as running cannot
            // block this final save of the same key.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save still reaches AudioCacheSaver, because saveCache registers the map in the
        // static registry, which outlives this service.
        saveCurrentCache();
        if (cacheMap != null) {
            // Detaching the callbacks stops the map from broadcasting through a destroyed service.
            // Public accessors then find cacheMap null and return their defaults.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only delegates; no cached data is released here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch reads its own extras; save and load fall back to cacheFileName as the
        // existing comment below describes.
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename falls back to cacheFileName. If both are empty, saveFile and
                // loadFile ignore the request.
                if (((filename == null) || (filename.length() == 0)) &&
                        (cacheFileName != null) && (cacheFileName.length() > 0))
                    filename = cacheFileName;
                // With onlyIfChanged true and nothing changed since the last successful save, no
                // saver is started at all.
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || hasChanged())
                    saveFile(filename);
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (((filename == null) || (filename.length() == 0)) &&
                        (cacheFileName != null) && (cacheFileName.length() > 0))
                    filename = cacheFileName;
                loadFile(filename);
            } else if (action.equals(ACTION_SET_ITEM)) {
                // Nothing to do for this action.
            } else if (action.equals(ACTION_DOWNLOAD)) {
                // The PendingIntent is passed on untouched and later fired when the download
                // completes with autoplay set.
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                download(uri, overwrite, autoplay, playIntent);
            } else if (action.equals(ACTION_DELETE)) {
                // Deletion goes through deleteCache, which needs a current map, a cached item and
                // connectivity.
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCache(uri);
            }
        }
        // START_NOT_STICKY tells the system not to restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only delegates; downloads already started keep running in their own services.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    // endregion

    // region Service cache implementation

    final void selectCache(String key, boolean merge) {
        // For an unknown key a fresh empty map becomes current, is registered and is loaded; merge
        // is ignored in that case. For a registered key the map takes this service's callbacks
        // and, when merge is set and it differs from the current map, merge is called on it with
        // the current map before it becomes current.
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusCallback;
            registerCache(key, cacheMap);
            loadFile(key);
        }
        else {
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusCallback;
            if (merge && (cacheMap != null))
                if (cache != cacheMap)
                    cache.merge(cacheMap);
            cacheMap = cache;
        }
        // Set in both cases, so later saves, loads and downloads tag themselves with the newly
        // selected key.
        cacheFileName = key;
    }

    /**
     * Always saves the current map under the given key, even when that key is not cacheFileName.
     */
    final void saveFile(String key) {
        // An empty key, a null map or a save of that same key still running makes this a no-op
        // through saveCache.
        saveCache(key, cacheMap);
    }

    final void loadFile(String key) {
        // A repeat request for the key already loading is refused. The loader is started as a
        // plain service, unlike the savers, which are started as foreground services.
        if ((key != null) && (key.length() > 0) &&
                (!key.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, key);
            loadingFilename = key;
            startService(intent);
            // Clearing the pending key here stops the saver receiver from starting a second load
            // of it once the running save ends.
            if (key.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    public final boolean hasItem(String uri) {
        // Like the accessors below, this answers with a default (false) when cacheMap is null,
        // which is the case after onDestroy.
        return (cacheMap != null) && cacheMap.contains(uri);
    }

    public final boolean isCached(String uri) {
        return (cacheMap != null) && cacheMap.isCached(uri);
    }

    public final String getCachePath(String uri) {
        // Gives an empty path once the service is destroyed.
        return (cacheMap != null) ? cacheMap.getFilePath(uri) : "";
    }

    public final CacheItem getItem(String uri) {
        // Gives CacheItem.empty() once the service is destroyed, so callers need no null check.
        return ((cacheMap != null)) ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final void setItemProgress(String uri, int progress) {
        // Ignored once cacheMap is null; otherwise the map may report the change through
        // statusCallback.
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public final void setItemStatus(String uri, CacheItem.Status status) {
        // Status changes on a live map reach statusCallback, which stamps lastChangeTime and
        // broadcasts STATUS_CHANGE.
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    public final void setItemFlag(String uri, boolean flag) {
        // Sets the cached flag that download and deleteCache test before they look at the file.
        if (cacheMap != null)
            cacheMap.setCached(uri, flag);
    }

    final boolean isDownloading(String uri) {
        // Null-safe on both sides; a null set means nothing is tracked.
        return (downloadingUris != null) && (uri != null) && (downloadingUris.contains(uri));
    }

    public final boolean enqueueDownload(String uri) {
        // Starts a download with no overwrite, no playback and no play intent.
        return download(uri, false, false, null);
    }

    public final boolean download(String uri, boolean overwrite, boolean startPlayback, PendingIntent playIntent) {
        // A uri already tracked reports success without starting again, so activeDownloads is
        // raised once per running download.
        if (isDownloading(uri))
            return true;
        // Returns false when there is no map, the uri is empty, or the device is offline and the
        // file is not already present.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // Check if already in cache.
            if (!overwrite && cacheMap.isCached(uri)) {
                // Only a cached flag together with an existing file counts. A flagged item whose
                // file is gone falls through and is downloaded again.
                String cachePath = cacheMap.getFilePath(uri);
                File file = new File(cachePath);
                if (file.exists()) {
                    // Marked READY and announced with ALREADY_IN_CACHE rather than DOWNLOADED;
                    // activeDownloads and the notification are left untouched.
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, cachePath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // If connected, start downloading.
            if (ConnectivityCheck.isConnected()) {
                // Set status to QUEUED.
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // Initialize file name.
                File cacheFolder = new File(cacheMap.getFolder());
                // The folder must exist before the path is handed to the downloader;
                // createFileName and setFileName fix the name that getFilePath then returns.
                cacheFolder.mkdirs();
                String fileName = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, fileName);
                // Create and initialize intent to start downloader.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                // The downloader receives an audio accept header and a list of MIME types to
                // refuse, here text/html.
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, startPlayback);
                // Tags the request with the key current now, so replies after a later selectCache
                // can still be routed to the right cache.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (playIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMediaTypes = new ArrayList<>();
                unacceptableMediaTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMediaTypes);
                // Display notification.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raised before startForeground; two starts give 2, and the notification stays
                // until both outcomes have brought the count back to 0.
                activeDownloads++;
                // Each call reposts the shared notification id, so concurrent downloads share one
                // entry.
                startForeground(R.id.audio_download_notification, notification);
                // Start downloader and save URI to track running downloads.
                startService(intent);
                // Tracked after the start; replies come through broadcasts that are delivered
                // later, so the uri is in the set before they arrive.
                addDownloading(uri);
                return true;
            }
        }
        return false;
    }

    public final boolean deleteCache(String uri) {
        // Returns false without a map, with an empty uri, when offline, or when the item is not
        // flagged cached.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && ConnectivityCheck.isConnected()) {
            if (cacheMap.isCached(uri)) {
                String cachePath = cacheMap.getFilePath(uri);
                if ((cachePath != null) && (cachePath.length() > 0)) {
                    File file = new File(cachePath);
                    if (file.exists()) {
                        // The deletion runs asynchronously. The item is reset and DELETED
                        // broadcast only once the file is actually gone, on the map held here,
                        // as cacheMap is null once the service is destroyed.
                        final AudioCacheMap map = cacheMap;
                        // The callback clears the cached flag, marks the item READY and broadcasts
                        // DELETED on success, or broadcasts ERROR naming the path on failure.
                        FileDeleteTask deleteTask = new FileDeleteTask(success -> {
                            if (success) {
                                map.setCached(uri, false);
                                map.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, cachePath);
                            } else
                                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, cachePath));
                        });
                        deleteTask.execute(cachePath);
                        return true;
                    } else {
                        // The file is already gone, so the item is reset at once and no broadcast
                        // is sent. A cached item with an empty path is left as it is but still
                        // gives true.
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The caller saves the file first. The map stays registered, so the running save still finds
     * it and its entries are kept; it only stops reporting to this service and is no longer
     * current.
     */
    final void closeCache(String key) {
        AudioCacheMap cache = getCache(key);
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        // cacheMap is left pointing at the same map; only a later selectCache replaces it.
        if ((key != null) && key.equals(cacheFileName))
            cacheFileName = "";
    }

    /**
     * True while a merge-and-delete load of the file is queued or running, and once the file has
     * been merged or found missing, so no second merge of it is queued.
     */
    static boolean isMergePending(AudioCacheService service, String key) {
        return AudioCacheLoader.isMergePending(key) || wasNotFound(service, key);
    }

    public final void setSavedPosition(String uri, int position) {
        if (cacheMap != null) {
            cacheMap.setSavedPosition(uri, position);
            // Stamped here directly, so the new position is included in the next saveCurrentCache.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Path of a downloaded file in the cache folder.
     */
    public final String getCacheFilePath(String fileName) {
        // Falls back to the folder of AudioCacheMap.EMPTY when the service has been destroyed.
        return new File(((cacheMap != null) ? cacheMap : AudioCacheMap.EMPTY).getFolder(), fileName).getAbsolutePath();
    }

    // endregion

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is ignored.
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals(LOADER_LOADED)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    // A merge-and-delete load folds another key's map into the current one.
                    // Example: current key B, loaded key A: A's map takes the callbacks, merge is
                    // called on it with B's map, it becomes current and is registered under B, A's
                    // file is deleted, flagged not found and dropped from the registry.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // When the loaded key is cacheFileName, this branch does nothing.
                        if ((filename != null) && (filename.length() > 0) &&
                                !filename.equals(cacheFileName)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusCallback = statusCallback;
                                if ((cache != cacheMap) && (cacheMap != null))
                                    cache.merge(cacheMap);
                                cacheMap = cache;
                                // The combined map is registered under cacheFileName, so it is
                                // saved and found under that key from now on.
                                registerCache(cacheFileName, cacheMap);
                                // Delete the merged cache file and forget it.
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the key as a file name in the app's
                                // private files directory.
                                String absolutePath = file.getAbsolutePath();
                                if (file.exists())
                                    new FileDeleteTask(success -> {
                                    }).execute(absolutePath);
                                // With the flag set, wasNotFound reports this key from now on,
                                // even though its file is being deleted in the background.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (caches != null))
                                    caches.remove(filename);
                                // Stamping the change makes the combined map count as unsaved, so
                                // the next saveCurrentCache writes it under cacheFileName.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is applied only while its key is still current. A load for
                        // a key the user has left is ignored, and no longer blocks a later load.
                        if (filename.equals(cacheFileName)) {
                            // Here the loaded key is current, so selectCache finds the loader's
                            // registered map and merges entries the current map gathered while the
                            // load was running.
                            selectCache(filename, true);
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so the load stays guarded until the selection and the
                            // LOADED broadcast are done.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename))
                            loadingFilename = "";
                    }
                }
            } else if (action.equals(LOADER_CANCELLED)) {
                // Only a cancel for the load in flight is announced; others are ignored.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if (action.equals(LOADER_FILE_NOT_FOUND)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file during a merge just sets the not-found flag; a missing file
                // during the current plain load becomes a generic error.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            } else if (action.equals(LOADER_ERROR)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Failed merge loads are dropped silently; only the plain load in flight turns
                // into a generic error.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && (filename != null) && filename.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is ignored.
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals(SAVER_SAVED)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A reply for any key other than savingFilename is ignored, so a stale reply
                // cannot clear a newer save's guard.
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime, which makes hasChanged false
                    // until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // A queued load runs after every outcome of the save, so the file it reads is
                    // no longer being written.
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (action.equals(SAVER_CANCELLED)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // lastSaveTime stays as it was, so the map still counts as changed and a later
                    // saveCurrentCache tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (action.equals(SAVER_ERROR)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // A failed save is announced without a file or message, and its queued load
                    // still runs.
                    broadcastGenericError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // region Broadcast methods

    final void broadcastLoaded(String key) {
        // Announces a finished load of the given key, both for plain loads and for merges.
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        // Announces a cancelled save or load by key in EXTRA_FILENAME.
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String toPath) {
        // Announces a finished download with its source uri and target path.
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        // Shared by deleteCallback and the deleteCache task, so both kinds of deletion look the
        // same to listeners.
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String uri, String message) {
        // Error tied to one item; EXTRA_FILE holds the uri or key and EXTRA_ERROR_MESSAGE the text
        // to show.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastGenericError() {
        // EXTRA_FILE is empty and no message is set, so listeners cannot tie this error to any
        // item.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // endregion

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Downloader results are handled when the download was tagged with cacheFileName, or when
         * the current map contains its uri.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A download started under the current key is handled even when its uri is missing
            // from the map.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean currentCache = ((filename != null) && filename.equals(cacheFileName));
            // The handlers below are separate ifs, not an else-if chain, but each tests a
            // different action, so exactly one body runs.
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((downloadUri != null) && (downloadUri.length() > 0)) {
                    if (currentCache || cacheMap.contains(downloadUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Adding the uri again tracks a download that reaches here even if
                        // download did not add it, and ArraySet keeps it once.
                        cacheMap.setStatus(downloadUri, CacheItem.Status.DOWNLOADING);
                        addDownloading(downloadUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(ACTION_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, downloadUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((downloadUri != null) && (downloadUri.length() > 0)) {
                    if (currentCache || cacheMap.contains(downloadUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is flagged cached before its status changes, so a STATUS_CHANGE
                        // listener already sees it as cached.
                        cacheMap.setCached(downloadUri, true);
                        cacheMap.setStatus(downloadUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // A download that AudioCacheUpdater records below for another cache key
                        // is played and announced by its reply, so only once.
                        boolean byUpdater = !currentCache && (filename != null) && !filename.isEmpty()
                                && (toPath != null) && !toPath.isEmpty();
                        // Example: current key B, reply tagged A, uri also in B's map, path set:
                        // byUpdater is true, so playback and the DOWNLOADED broadcast wait for the
                        // updater reply.
                        if (autoplay && !byUpdater) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException dex) {
                                }
                            }
                        }
                        // Computed before the uri leaves the set, because isDownloading reads that
                        // set.
                        boolean shouldCount = currentCache || isDownloading(downloadUri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(downloadUri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        if (!byUpdater)
                            broadcastDownloaded(downloadUri, toPath);
                        // At zero the count is clamped, the current map saved and
                        // stopForeground(true) removes the notification.
                        if (shouldCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map holds the uri. All original extras,
                    // including autoplay and the play intent, are copied before the key, uri and
                    // path are set.
                    if (!currentCache) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty()
                                && downloadUri != null && !downloadUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Mark the item as downloaded in the cache file it belongs to.
                            Intent updateIntent = new Intent(UPDATER_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updateIntent.putExtra(EXTRA_KEY, downloadUri);
                            updateIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if (DOWNLOADER_PROGRESS.equals(action)) {
                String downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((downloadUri != null) && (downloadUri.length() > 0)) {
                    if (currentCache || cacheMap.contains(downloadUri)) {
                        // Missing values read as 0; the title is the part after the last slash or
                        // backslash, so a path such as /a/b/song.mp3 shows song.mp3.
                        long bytesRead = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long contentLength = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileTitle = "";
                        if ((toPath != null)) {
                            int n = toPath.lastIndexOf('/');
                            if (n < 0)
                                n = toPath.lastIndexOf('\\');
                            fileTitle = ((n >= 0) ? toPath.substring(n + 1) : toPath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileTitle)
                                .setProgress((int) contentLength, (int) bytesRead, false)
                                .build();
                        // Notifying with the foreground id updates the existing notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if (DOWNLOADER_CANCELLED.equals(action)) {
                String downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((downloadUri != null) && (downloadUri.length() > 0)) {
                    if (currentCache || cacheMap.contains(downloadUri)) {
                        // A cancel is not announced to listeners; it only updates the status and
                        // releases the download's share of the count.
                        cacheMap.setStatus(downloadUri, CacheItem.Status.CANCELLED);
                        boolean shouldCount = currentCache || isDownloading(downloadUri);
                        if (shouldCount) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(downloadUri);
                                if (downloadingUris.isEmpty())
                                    downloadingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if (DOWNLOADER_ERROR.equals(action)) {
                String downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((downloadUri != null) && (downloadUri.length() > 0)) {
                    if (currentCache || cacheMap.contains(downloadUri)) {
                        // A message from the downloader goes out with the uri; without one, a
                        // generic error is sent.
                        cacheMap.setStatus(downloadUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            errorIntent.putExtra(EXTRA_FILE, downloadUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastGenericError();
                        // Same release as for completion: the uri leaves the set and the count
                        // drops, saving and leaving the foreground at zero.
                        boolean shouldCount = currentCache || isDownloading(downloadUri);
                        if (shouldCount) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(downloadUri);
                                if (downloadingUris.isEmpty())
                                    downloadingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            // Autoplay runs from the forwarded extras, because the downloader receiver leaves it,
            // and the announcement, to this reply for items outside the current cache.
            if (UPDATER_SAVED.equals(action)) {
                // Replies without a key are ignored.
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException dex) {
                            }
                        }
                    }
                    // A tracked key also gives up its share of the count; either way DOWNLOADED is
                    // broadcast exactly once from this reply.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                // A cancelled update is not announced; a tracked key only gives up its share of
                // the count.
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0))
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
            } else if (UPDATER_ERROR.equals(action)) {
                // A failed update is not announced either; a tracked key is released the same way
                // as on cancel.
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0))
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
            }
        }
    }

}
