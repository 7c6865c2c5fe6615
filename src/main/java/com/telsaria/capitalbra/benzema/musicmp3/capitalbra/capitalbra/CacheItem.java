/*
 * One track's cache record: whether it has been downloaded and under which file name, its status
 * and a saved position. empty gives a fresh record with status NONE, nothing downloaded and
 * position 0.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

/**
 * The cache entry of one track, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem {

    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** True once the file has been downloaded into the cache folder */
    boolean downloaded;
    /** Name of the downloaded file inside the cache folder. Null if none */
    String localFilename;
    CacheStatus status = CacheStatus.NONE;
    /** Saved playback position */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
