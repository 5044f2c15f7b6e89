package com.ellador.lagufatinshidqialubislengkap;

/**
 * The download cache's record of one track, keyed by the track's uri in AudioCacheMap.
 */
public class CacheItem {

    /**
     * One status, set and read by both the cache service and the playlist screen.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Name of the downloaded file inside the cache folder, "" before a download is started.
     */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    /**
     * Download progress in percent.
     */
    public int progress;
    /**
     * Playback position in milliseconds to resume from.
     */
    public int savedPosition;

    public static CacheItem empty() {
        return EMPTY;
    }
}
