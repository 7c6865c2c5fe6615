/*
 * Persists one registered cache map from an IntentService that runs in the foreground while it
 * works. onStartCommand promotes the service with an ongoing notification before the intent is
 * queued. onHandleIntent looks the map up by filename and saves it. onDestroy marks the service
 * cancelled and removes the notification. AudioCacheUpdater reuses buildNotification.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME (AudioCacheService.registerCacheMap) to
 * the app's private file of that name, then broadcasts SAVED, CANCELLED or ERROR.
 * It is started with startForegroundService, so it goes to the foreground on every start.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheSaver.broadcast.";

    /** Set when the service is destroyed before its work is done */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a foreground cache job, on AudioCacheService's channel */
    static Notification buildNotification(Context context, int titleResId) {
        // The notification is ongoing, shows no timestamp and uses a system sync icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleResId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the superclass queues the intent, so the foreground notification is up
        // on every start, as startForegroundService requires.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this, R.string.audio_cache_saving));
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
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR covers both a failed write and a filename with no registered map.
        String result = "ERROR";
        // Cancellation is checked only before writing; once save starts, it runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
