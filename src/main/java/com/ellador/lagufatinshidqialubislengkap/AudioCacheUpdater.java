package com.ellador.lagufatinshidqialubislengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the cache is taken from the registry or read from its
 * file, KEY is marked downloaded at PATH and the cache is written back. Broadcasts SAVED or ERROR
 * with all the extras of the request, so the autoplay ones come back too.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.ellador.lagufatinshidqialubislengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.ellador.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ellador.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ellador.lagufatinshidqialubislengkap.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.ellador.lagufatinshidqialubislengkap.extra.KEY";
    static final String EXTRA_PATH = "com.ellador.lagufatinshidqialubislengkap.extra.PATH";


    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent reply = new Intent(BROADCAST_ERROR);
        reply.putExtras(intent.getExtras());
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);
            reply.setAction(BROADCAST_SAVED);
        } catch (IOException | IllegalArgumentException e) {
            // Reported as ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
