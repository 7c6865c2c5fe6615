/*
 * Updates a cache map other than the current one from a foreground IntentService. The intent must
 * carry ACTION_SET_DOWNLOADED. The map comes from AudioCacheService's registry when registered,
 * otherwise from its file, otherwise it starts empty. It is then marked and saved under the same
 * filename. The broadcast echoes the key, path and autoplay extras in every outcome, so the
 * receiver can act on them.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Marks a downloaded file in a cache map that is not the current one: the map of
 * EXTRA_AUDIO_CACHE_FILENAME (from the registry, else from its file) gets EXTRA_KEY downloaded at
 * EXTRA_PATH and is written back. Broadcasts SAVED (key, path and the autoplay extras echoed),
 * ERROR or CANCELLED. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheUpdater.broadcast.";

    /** Set when the service is destroyed before its work is done */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheSaver builds the notification, and it is shown on every start, before the
        // intent is queued.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the key is recorded in a new map, and save
                    // then creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Path, flag and status are set in turn. If the map came from the registry, the
                // status change reaches its statusListener.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (Exception e) {
            // Any failure while loading or saving, a corrupt file included, leaves the result as
            // ERROR.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        broadcast.putExtra(AudioCacheService.EXTRA_PATH, path);
        // The autoplay extras are passed through whatever the result, defaulting to false and
        // null.
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
