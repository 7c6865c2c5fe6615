/*
 * Runs on IntentService's worker thread, one intent at a time. It loads a saved cache map from the
 * app's private files and makes it available through AudioCacheService's registry. The outcome
 * goes out as a local broadcast whose action is BROADCAST plus the result word. The broadcast
 * carries the filename and merge flag, so the receiver can decide what to do with the registered
 * map.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache map of the app's private file EXTRA_FILENAME, registers it with
 * AudioCacheService.registerCacheMap and broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED
 * otherwise. EXTRA_MERGE_AND_DELETE is handed back in the broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheLoader.broadcast.";

    /** Set when the service is destroyed before its work is done */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // onHandleIntent reads this flag on the worker thread, which is why the field is volatile.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Checked after the read, so a service destroyed mid-load never registers the map it
            // just read.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Registered before the broadcast, so the receiver finds it.
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // An unreadable file, or one with an unknown status name
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a loaded map gives the action BROADCAST + "LOADED". The default category is
        // added so that receivers filtering on it match.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
