package com.ellador.lagufatinshidqialubislengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the cache file FILENAME from the app's files folder and registers the map under that name
 * (AudioCacheService.registerCache). Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE, which AudioCacheService uses to merge the map into its current one.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.ellador.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.ellador.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.ellador.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ellador.lagufatinshidqialubislengkap.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.ellador.lagufatinshidqialubislengkap.extra.MERGE_AND_DELETE";

    /**
     * Files with a merge-and-delete load queued or running.
     */
    private static final Set<String> pendingMerges = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static boolean isMergePending(String filename) {
        return pendingMerges.contains(filename);
    }

    /**
     * Runs on the main thread when the request arrives, so a merge counts as pending from then on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
            pendingMerges.add(intent.getStringExtra(EXTRA_FILENAME));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            reply.setAction(BROADCAST_LOADED);
        } catch (FileNotFoundException e) {
            reply.setAction(BROADCAST_FILE_NOT_FOUND);
        } catch (IOException | IllegalArgumentException e) {
            reply.setAction(BROADCAST_ERROR);
        } finally {
            if (mergeAndDelete)
                pendingMerges.remove(filename);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
