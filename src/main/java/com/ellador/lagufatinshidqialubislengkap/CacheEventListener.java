package com.ellador.lagufatinshidqialubislengkap;

/**
 * Implemented by AudioCacheService, which owns the cache. CacheEventHandler receives every status
 * change of a cache item.
 */
public interface CacheEventListener {

    interface CacheEventHandler {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
