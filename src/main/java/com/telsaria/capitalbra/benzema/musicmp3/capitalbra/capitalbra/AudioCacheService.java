/*
 * Keeps one audio cache map in memory as the current map and runs the worker services that load
 * it, save it, download files into it, update other cache files and delete cached files. Clients
 * reach it either by start intents, which onStartCommand turns into method calls, or by binding
 * and calling the AudioCacheManager methods directly. Worker results come back as local
 * broadcasts, which the four inner receivers turn into changes to cacheMap, the bookkeeping fields
 * and new local broadcasts for listeners. currentFilename, savingFilename, loadingFilename and
 * queuedFilename hold the state the receivers check, so that only replies to jobs this service
 * started are acted on and the same file is not loaded or saved twice at once. Downloads are
 * counted in activeDownloads while a foreground notification is shown; when the count reaches zero
 * the map is saved if it changed and the notification is removed.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service driven by action intents and as a bound AudioCacheManager, and
 * both paths share the same cacheMap and bookkeeping fields.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Actions read by onStartCommand; SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE lead to work,
     * and an action not listed here falls through every branch.
     */
    public static final String ACTION_START = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.action.DELETE";

    /**
     * Names the cache file in save and load commands and in the LOADED, CANCELLED and SAVED
     * broadcasts; when a command leaves it empty, the current filename is used instead.
     */
    public static final String EXTRA_FILENAME = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.FILENAME";

    /**
     * All broadcasts go through localBroadcastManager, so only receivers in this process get them,
     * and each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_LOADED = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.broadcast.CANCELLED";

    /**
     * STATUS_CHANGE carries the item key in EXTRA_FILE and the CacheStatus as its enum name in
     * EXTRA_STATUS.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DELETED = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.broadcast.ERROR";
    /**
     * EXTRA_FROM_URI holds the source url, which is also the item key in the cache map, and
     * EXTRA_TO_PATH holds the local file path of that item.
     */
    public static final String EXTRA_FROM_URI = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.ERROR_MESSAGE";

    /**
     * Shared between the outgoing broadcasts and the intents this service builds for its worker
     * services.
     */
    public static final String EXTRA_STATUS = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.STATUS";
    public static final String EXTRA_FILE = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.FILE";

    /**
     * Boolean options read with a default of false, so a missing extra means "not only if
     * changed", "no overwrite" and "no autoplay".
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.MERGE_AND_DELETE";
    public static final String EXTRA_TIMESTAMP = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.TIMESTAMP";
    /**
     * Download sizes read as longs; the progress notification casts them to int.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.TOTAL_BYTES";
    /**
     * Tags a download with the cache filename that was current when it started;
     * FileDownloaderReceiver compares it with currentFilename to decide which map the result
     * belongs to.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.KEY";
    public static final String EXTRA_PATH = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Id of the low-importance channel created in onCreate on API 26 and later, and used by the
     * download notification builder.
     */
    private static final String CHANNEL_ID = "audio_cache";
    /** SharedPreferences for the service itself */
    private static final String SERVICE_PREFS = "AudioCacheService";
    /**
     * The marker key is this prefix plus the cache filename, so marking the file "list" stores the
     * boolean "notfound_list" as true in the SERVICE_PREFS file.
     */
    private static final String PREF_NOTFOUND = "notfound_";

    /** Cache maps kept in memory, registered by filename */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each bind gets a new ServiceBinder around this instance, so bound clients call the same
     * methods that the start intents reach.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the framework to call onRebind rather than onBind when clients bind
     * again after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /** Local broadcast manager used to send the service's broadcasts and receive the workers' ones */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Set to the current time on every item status change and after each load or merge; hasChanged
     * compares it with lastSaveTime.
     */
    @SuppressWarnings("WeakerAccess")
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file being saved, so a cancelled or failed
     * save leaves hasChanged true.
     */
    private long lastSaveTime;

    /**
     * Sets up notifications, makes sure a usable current map exists and registers one local
     * receiver for each worker type; the receivers stay registered until onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any status change can
        // broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //Create a global notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration, so repeated progress updates
        // stay quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already made a map, so it is replaced only when it is null or is
        // the shared AudioCacheMap.EMPTY instance, compared by identity.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this listener, status changes would not update lastChangeTime, and saveIfChanged
        // would treat the map as unchanged.
        cacheMap.statusListener = statusListener;
        // register receivers
        if (fileDownloaderReceiver == null) {
            // The five FileDownloader outcomes that FileDownloaderReceiver tells apart by action;
            // the null check keeps the receiver from being registered twice.
            IntentFilter filter = new IntentFilter("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        // savingFilename has no field initializer, so giving it the empty string here is what
        // makes the "none" value hold before the first save.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        // Same as for the saver: loadingFilename starts at the empty string, which means no load
        // is running.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        // The updater reports on downloads that were tagged with a cache file other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);

        }

    }

    /**
     * One builder is kept for the service's lifetime, so each progress update changes the same
     * notification instead of making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Lazily creates the builder of the download notification
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Because the builder is reused, values set by earlier calls stay until they are changed
        // again; download sets only an empty content text, so a previous progress bar can still
        // show.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Unregisters every receiver first so that no worker result is handled while the service is
     * being torn down, then saves and detaches the map.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before cacheMap is cleared: startSaver registers the map in the static
        // registry under currentFilename, so the saver can still find it after this instance drops
        // its reference.
        saveIfChanged();
        // The map may stay in the static registry after this instance is gone, so its callbacks
        // into this service are removed.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.cacheEventListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /** The filename of the current cache map.
     * Empty string if none */
    String currentFilename = "";

    /**
     * Turns each start intent into a method call; START_NOT_STICKY means the system does not
     * restart the service after killing it just to deliver a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the command has no filename, the current one is used; if both are empty, the
            // filename stays empty and saveCache then does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // filename not set: take current
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged set, the save runs only if a change came after the last save; for
            // example, lastChangeTime 1000 and lastSaveTime 1200 skips it.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // filename not set: take current
                filename = currentFilename;
            }
            // loadCache ignores an empty name and a name that is already loading.
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // May be null; download then sends no autoplay intent to the downloader.
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is dropped here; listeners learn the outcome from the DELETED or
            // ERROR broadcast.
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    /** the file name being saved. Empty string if none */
    private String savingFilename;
    /** the filename being loaded. Empty string if none */
    private String loadingFilename;
    /** Pending filename.
     * Loaded once the current save has ended, cancelled or failed. Empty string if none.
     */
    private String queuedFilename = "";

    /**
     * Makes the map registered for filename the current one; if none is registered, a new empty
     * map is registered at once and the loader is started for it, and the previous map is dropped
     * without a merge. When the loader later reports LOADED for this name,
     * AudioCacheLoaderReceiver calls back here and takes the registered branch.
     */
    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    final void setCurrentFile(String filename, boolean merge) {
        // Looks in the static registry; an empty filename always gives null, so it takes the
        // new-map branch.
        AudioCacheMap otherCacheMap = getCacheMap(filename);
        if (otherCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            // The registered map may have had its listeners cleared by onDestroy, or may still
            // point at another instance, so this instance's listeners are attached before it
            // becomes current.
            otherCacheMap.cacheEventListener = mapListener;
            otherCacheMap.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself; with merge on, the old
            // current map is passed to merge on the registered one.
            if (merge && cacheMap != null && otherCacheMap != cacheMap) {
                otherCacheMap.merge(cacheMap);
            }
            cacheMap = otherCacheMap;
        }
        // Set last, after loadCache, which reads loadingFilename and queuedFilename but not
        // currentFilename.
        currentFilename = filename;
    }

    /**
     * Saves the current cache map under the given filename,
     * which is not necessarily the current filename
     * @param filename the filename of the items map that is being saved
     */
    @SuppressWarnings("WeakerAccess")
    final void saveCache(String filename) {
        // Does nothing when filename is empty, the map is null or that filename is already being
        // saved.
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader with a plain startService, unlike the saver and updater, which are
     * started as foreground services. A second request for the name in loadingFilename is ignored
     * until the loader reports back and the receiver clears it.
     */
    @SuppressWarnings("WeakerAccess")
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            boolean doLoad = !filename.equals(loadingFilename);
            if (doLoad) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Set before the loader starts so that its LOADED, CANCELLED or ERROR reply is
                // recognised as the one this service asked for.
                loadingFilename = filename;
                startService(intent);
                // A queued load for this name is served by this start, so the queue is cleared.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Declared before the cacheMap field, whose initializer passes it in, so that map gets a
     * non-null listener; it turns the map's file-deletion results into DELETED or ERROR
     * broadcasts.
     */
    private AudioCacheMap.CacheEventListener mapListener = new AudioCacheMap.CacheEventListener() {

        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // The error message is the string resource filled with the path that could not be
                // deleted.
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /** Current cache map. This map can be loaded from disk, or restored
     * from a map saved in memory */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /** Status listener set by the owner of the service. Null if none */
    private AudioCacheManager.StatusListener statusCallback;

    /**
     * Attached to every map that becomes current; each change marks the map as modified,
     * broadcasts STATUS_CHANGE and then calls statusCallback if one is set.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // This timestamp is what makes hasChanged, and so saveIfChanged and onlyIfChanged
            // saves, see the change.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Sent after a loaded map is taken as current or merged into it.
     */
    @SuppressWarnings("unused")
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the deletion callback in delete and by mapListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads of the current map and also for other cache files once the updater has
     * saved them.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("unused")
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message; used for loader and saver failures and for
     * download errors without a message.
     */
    @SuppressWarnings("unused")
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass a source url as filename, so EXTRA_FILE holds the item key here.
     */
    final void broadcastError(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the next two setters hand the change to the current map and do nothing once
     * onDestroy has set cacheMap to null.
     */
    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /** Pending downloads */
    private Set<String> pendingDownloads;

    /**
     * A null set or a null key is treated as not pending, so callers need no checks of their own.
     */
    @SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /** the number of files being downloaded.
     * Decremented when we get the DOWNLOADED, CANCELLED or ERROR broadcast.
     * When 0, we remove the notification */
    private int activeDownloads;

    /**
     * Convenience method to set pending downloads (an internal set of url's)
     * @param key the key of the pending download
     */
    private void addPendingDownload(String key) {
        // Created lazily as a small ArraySet; adding the same url twice keeps one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Removes a key from the pending downloads
     * @param key the key of the pending download
     */
    @SuppressWarnings("WeakerAccess")
    final void removePendingDownload(String key) {
        // The set is dropped once empty, so a service with no downloads holds no set.
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /** To be called when a download finished. */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /** Receiver of the FileDownloader broadcasts, registered on creation. */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /** Receiver of the AudioCacheLoader broadcasts, registered on creation. */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** Receiver of the AudioCacheSaver broadcasts, registered on creation. */
    private AudioCacheSaverReceiver saverReceiver;
    /** Receiver of the AudioCacheUpdater broadcasts, registered on creation. */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles the loader's outcomes; a reply is acted on only when it matches loadingFilename or
     * currentFilename, or when it is a merge request.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // the file was loaded without error
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // A merge load brings in a file that is not current, to fold into the current
                    // map and then delete.
                    boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    if (merge) {
                        // the loader loaded a map from a file that's not current
                        // and is asked to merge it and delete it
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // if the map has been loaded for current filename, or by a load command
                        // for another name, capture it
                        if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                            // Also switches currentFilename to the loaded name, and the old
                            // current map's items are merged into the loaded one.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so loadCache will start this file again on a later
                            // request.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // the loader has cancelled the file loading.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is waiting for is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // the file to load does not exist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    // the file to merge is missing: mark it so that it is not tried again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // the file being loaded is missing: treat it as an error
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // a problem occurred with the loader.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped silently; only the awaited load produces an
                // ERROR broadcast.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the saver's outcomes for the file in savingFilename; every outcome clears it and
     * then starts any queued load, and only SAVED also updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // the file was saved without error
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    // check that it is the file being saved
                    if (filename.equals(savingFilename)) {
                        // Stamping the save time makes hasChanged false until the next status
                        // change.
                        lastSaveTime = System.currentTimeMillis();
                        // broadcastSaved reads savingFilename, so it has to run before the field
                        // is cleared.
                        broadcastSaved();
                        savingFilename = "";
                        // now check if a queued load is pending
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            // Started only after the save has finished, so the load cannot overlap
                            // it.
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // the saver has cancelled the file saving.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // now check if a queued load is pending
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // a problem occurred with the saver.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // now check if a queued load is pending
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads made for another cache file, which the updater writes into
     * that file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // the updater has saved the downloaded item
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent fires only after the item has been saved; a
                    // CanceledException, raised when the intent was cancelled, is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a key in pendingDownloads counts against activeDownloads, but
                    // DOWNLOADED is broadcast either way.
                    if (isPendingDownload(key)) {
                        // we were waiting for the key
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        // we were not waiting for the key
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // the updater has been cancelled.
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancellation and error only settle the bookkeeping; no broadcast is sent for
                // them.
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // a problem occurred with the updater.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Starts an updater
     * @param filename      the cache filename the download was started for
     * @param fromUri       url of the file to be saved
     * @param path          value received from downloader
     * @param srcIntent     the intent that came from the downloader
     */
    private void startUpdater(String filename, String fromUri, String path, Intent srcIntent) {
        // All three values must be non-empty; for example, a DOWNLOADED broadcast with no cache
        // filename extra starts no updater.
        if ((filename != null) && !filename.isEmpty()
                && (fromUri != null) && !fromUri.isEmpty()
                && (path != null) && !path.isEmpty()) {
            Intent intent = new Intent("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (srcIntent != null) {
                // The downloader's extras are copied first, keeping items such as the autoplay
                // flag and intent, and the three extras put after them take precedence.
                intent.putExtras(srcIntent.getExtras());
            }
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
            intent.putExtra(EXTRA_KEY, fromUri);
            intent.putExtra(EXTRA_PATH, path);
            // ContextCompat uses startForegroundService on API 26 and later and startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Decides for each downloader broadcast whether it concerns the current map: either the
     * download was tagged with currentFilename or its url is already an item of cacheMap.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // Computed once per broadcast; a missing filename extra makes it false.
            boolean sameFilename = filename != null && filename.equals(currentFilename);

            if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // A FileDownloader service has started to download a file
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // If the download is for the current filename or the fromUri is in the current map, we treat the broadcast
                if (fromUri != null && fromUri.length() > 0 && (sameFilename || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // A download has finished.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // forCurrentMap is true when the download belongs to the current map, either
                    // through the same filename or a known item.
                    boolean forCurrentMap = sameFilename || cacheMap.hasItem(fromUri);
                    // If the fromUri is in the current map, we treat the broadcast
                    if (forCurrentMap) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set before the status so that a status listener already sees
                        // the item as present.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be read before removePendingDownload, which would make
                        // isPendingDownload false.
                        boolean wasWaiting = sameFilename || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasWaiting) {
                            onDownloadFinished();
                        }
                    }
                    // Any download not tagged with the current filename is passed to the updater
                    // so that its own cache file records it; startUpdater ignores it when the tag
                    // is missing.
                    if (!sameFilename) {
                        // The download was for another cache file: we want to update that map
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(filename, fromUri, path, intent);
                    }
                }
            } else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress: update the notification.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean forCurrentMap = sameFilename || cacheMap.hasItem(fromUri);
                    if (forCurrentMap) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown; for example, "/music/a/song.mp3"
                        // shows "song.mp3".
                        String title = path != null ? getFileName(path) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground in download, so the foreground
                        // notification itself is updated.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            } else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A download has been cancelled.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean forCurrentMap = sameFilename || cacheMap.hasItem(fromUri);
                    // If the fromUri is in the map of the current filename, we treat the broadcast
                    if (forCurrentMap) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Only downloads tagged with the current file or still pending lower the
                        // active count.
                        if (sameFilename || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.broadcast.ERROR".equals(action)) {
                // A download has given an error
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean forCurrentMap = sameFilename || cacheMap.hasItem(fromUri);
                    // If the fromUri is in the current map, we treat the broadcast
                    if (forCurrentMap) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty downloader message is passed on without an EXTRA_FILE;
                        // otherwise the generic error with an empty EXTRA_FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (sameFilename || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the filename held in savingFilename, not one passed in.
     */
    @SuppressWarnings("WeakerAccess")
    final void broadcastSaved() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, savingFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so a new instance reports no change until a status change or a load;
     * for example, a change at 5000 after a save at 4000 gives true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the cache map if it has changed since last save
     */
    private void saveIfChanged() {
        // Saves under currentFilename, so nothing is written while no file is current.
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Registry shared, through a static field, by every instance in the process; it returns null
     * for an empty key or before anything is registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        } else {
            return null;
        }
    }

    /**
     * A null map unregisters the key; the checks are needed because a ConcurrentHashMap throws on
     * null keys and values.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * The key must not be null, since length is called before any null check; an empty key always
     * gives false.
     */
    static boolean hasNotFoundMarker(Context context, String key) {
        if (key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean(PREF_NOTFOUND + key, false);
            }
        }
        return false;
    }

    /**
     * apply writes the preferences file in the background, but the in-memory value is visible to
     * hasNotFoundMarker at once.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds the map loaded for key and the current map into one: the loaded map gets the current
     * map's items, becomes current under currentFilename, its file is deleted and its key is
     * marked not found and removed from the registry. Returns true only when a registered map for
     * key was found.
     */
    private boolean mergeAndDelete(String key) {
        // move stuff from map that is being loaded to current map
        // this leaves one map instead of two
        if (key != null && key.length() > 0 && !key.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(key);
            if (map != null) {
                map.cacheEventListener = mapListener;
                map.statusListener = statusListener;
                if (map != cacheMap && cacheMap != null) {
                    map.merge(cacheMap);
                }
                cacheMap = map;
                // Registered under the current name, so later saves of the current file write the
                // merged map.
                registerCacheMap(currentFilename, cacheMap);
                // delete the file of the merged map
                File file = getFileStreamPath(key);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion result is ignored; the marker below is set whether or not the
                    // file goes away.
                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean ok)  {
                        }
                    });
                    task.execute(path);
                }
                // put mark in prefs so that we don't try it again
                markNotFound(AudioCacheService.this, key);
                if (cacheMaps != null) {
                    // get rid of the cache map
                    cacheMaps.remove(key);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the text after the last '/' or, if there is none, after the last '\\'; "a/b.mp3" gives
     * "b.mp3", "c:\\x\\y.mp3" gives "y.mp3", "song" stays "song" and null gives "".
     */
    private static String getFileName(String filename) {
        String onlyName;
        if (filename == null) {
            onlyName = "";
        } else {
            int pos = filename.lastIndexOf('/');
            if (pos < 0) {
                pos = filename.lastIndexOf('\\');
            }
            if (pos >= 0) {
                onlyName = filename.substring(pos + 1);
            } else {
                onlyName = filename;
            }
        }
        return onlyName;
    }

    /**
     * Registers the map under key so it can be found through getCacheMap, records key as the save
     * in progress and starts the saver in the foreground. A second save of the same key is ignored
     * until the saver reports back.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null) {
            boolean doSave = !key.equals(savingFilename);
            if (doSave) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // register the cache map in memory for the saver
                registerCacheMap(key, map);
                intent.putExtra(EXTRA_FILENAME, key);
                savingFilename = key;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCachePath(String key) {
        // Returns an empty path when there is no current map.
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    @Override
    public final boolean hasItem(String key) {
        return cacheMap != null && cacheMap.hasItem(key);
    }

    @Override
    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    /**
     * Returns false when there is no map, the url is empty, NetworkChecker reports no network or
     * the item is not cached. Otherwise it returns true: at once after resetting the item when its
     * file is already missing, or right after starting the deleter, whose result arrives later as
     * a DELETED or ERROR broadcast. An empty stored path also returns true with no change.
     */
    @Override
    public final boolean delete(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (NetworkChecker.isAvailable()) {
                    if (cacheMap.isCached(fromUri)) {
                        String toPath = cacheMap.getPath(fromUri);
                        if (toPath != null && toPath.length() > 0) {
                            File file = new File(toPath);
                            if (file.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(boolean wasDeleted) {
                                        if (wasDeleted) {
                                            cacheMap.setFlag(fromUri, false);
                                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(fromUri, toPath);
                                        } else {
                                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    }
                                });
                                deleter.execute(toPath);
                                return true;
                            } else {
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts the download of a file into the cache.
     * @param fromUri       The url of the file to load
     * @param overwrite     if the file should be overwritten
     * @param autoplay      whether we should autoplay when ready
     * @param autoplayIntent      the pending intent to autoplay the item when ready
     * @return              true if the file is already being downloaded, already in the cache, or the download was started
     */
    public final boolean download(String fromUri, boolean overwrite,
                            boolean autoplay, PendingIntent autoplayIntent) {
        // If we are already downloading the file, we don't have to do anything.
        if (isPendingDownload(fromUri)) {
            // Checked before any null test; isPendingDownload is false for a null url, so a null
            // url goes on to return false below.
            return true;
        }
        // Built before anything is checked, but used only when a download actually starts.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cached item whose file still exists is just set to READY and announced as
                // ALREADY_IN_CACHE, with no download and no change to the count; if the file is
                // gone, it is downloaded again.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        // file already exists and no need to overwrite: broadcast it
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                // file does not exist or overwrite accepted
                // download file from url
                boolean isOnline = NetworkChecker.isAvailable();
                // When offline, the item status is left as it was and false is returned.
                if (isOnline) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    // if not already here, create folders
                    File file = new File(cacheMap.getFolder());
                    // Creates the map's folder if it is missing; the result of mkdirs is not
                    // checked.
                    file.mkdirs();
                    String tempPath = cacheMap.buildPath(fromUri);
                    // The path is stored in the map before the downloader starts, so getPath and
                    // the DOWNLOADING broadcast refer to the same target.
                    cacheMap.setPath(fromUri, tempPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tags the download with the current cache filename, which the receivers
                    // compare with currentFilename when results arrive.
                    intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader always gets overwrite false; the overwrite argument only
                    // skips the already-cached check above.
                    intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // Goes with the audio Accept header: a text/html response is listed as not
                    // acceptable.
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                    // Counts this download, so that onDownloadFinished removes the foreground
                    // notification only when the count returns to zero.
                    activeDownloads++;
                    // Counted and made foreground before the downloader starts, so a finish
                    // broadcast can never arrive before its own count.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // Marked pending after the start; a later DOWNLOADING broadcast adds the same
                    // url again, which changes nothing.
                    addPendingDownload(fromUri);
                    return true;
                } // else return false and do nothing
            }
        }
        return false;
    }

    /**
     * Alias method. By default, we do not overwrite and do not autoplay.
     * @param fromUri The url of the file to load
     * @return the result of the download call
     */
    public final boolean download(String fromUri) {
        // Same as the full download call with no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

}
