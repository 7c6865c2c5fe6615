/*
 * Declares the per-track cache operations, keyed by the track's URI, together with a listener for
 * status changes.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

/**
 * What a holder of the current cache map offers to its clients.
 */
public interface AudioCacheManager {

    interface StatusListener {
        /**
         * Receives the key whose status changed, along with its new status.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemFlag(String fromUri, boolean flag);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setProgress(String fromUri, int progress);

    CacheItem getCacheItem(String key);

    String getCachePath(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    boolean delete(String fromUri);
}
