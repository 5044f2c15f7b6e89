package com.ellador.lagufatinshidqialubislengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files folder, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.ellador.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ellador.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ellador.lagufatinshidqialubislengkap.extra.FILENAME";

    /**
     * The channel that AudioCacheService creates; it starts this service and AudioCacheUpdater.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must go to the foreground from API 26 on.
     */
    static void startInForeground(Service service, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            service.startForeground(notificationId, new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(service.getString(R.string.saving_download_cache))
                    .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply = new Intent(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.save(this, filename);
                reply.setAction(BROADCAST_SAVED);
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
