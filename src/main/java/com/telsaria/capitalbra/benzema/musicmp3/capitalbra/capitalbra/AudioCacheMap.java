/*
 * Keeps the per-track download state in a HashMap guarded by this object's monitor and persists it
 * with DataOutputStream in the format below. Setters create an entry on first use through obtain,
 * while getters never create one and return an empty item instead. Maps move between the services
 * as files: load builds a fresh map from a private file, save writes a snapshot, and merge folds
 * another map's entries into this one. Status changes are the only events reported to
 * statusListener, and only when the status actually differs.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of the tracks, keyed by each track's URI (fromUri). Downloaded files live in
 * one folder on external storage, under the base name of their URI.
 *
 * The file format (private app file) is: int version, int count, then per entry the key (UTF),
 * the downloaded flag (boolean), the local filename (UTF, empty if none), the status name (UTF)
 * and progress (int).
 */
public class AudioCacheMap {

    private static final int VERSION = 1;

    /** The activity's cache file, whose downloads the player, the list and the ringtone setter use */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /** Shared placeholder for "no map" */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface CacheEventListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * A map built by load starts without this listener.
     */
    CacheEventListener cacheEventListener;
    /** Told of every status change */
    AudioCacheManager.StatusListener statusListener;

    /** Guarded by this: the map is used from the main thread and from workers */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(CacheEventListener cacheEventListener) {
        this.cacheEventListener = cacheEventListener;
    }

    /** The entry of key, created when missing. Null for an empty key */
    private CacheItem obtain(String key) {
        // Callers hold the lock. Every setter goes through here, so each of them ignores a null or
        // empty key.
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setFlag(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Setting the same status again changes nothing and notifies no one.
            if (item != null && item.status != status) {
                item.status = status;
                changed = true;
            }
        }
        // The listener is called outside the lock, as it broadcasts.
        AudioCacheManager.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** Records the downloaded file of key; only its name is kept, as it lives in getFolder() */
    synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            // Example: "/sdcard/x/cache/audio/a.wav" is stored as "a.wav", and getPath later puts
            // the folder back in front.
            item.localFilename = path != null ? new File(path).getName() : null;
        }
    }

    /** The entry of key, or an empty item when there is none */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The empty item is never put into the map, so changes made to it do not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = getItem(key);
        // Both the flag and a non-empty filename are needed. read stores a missing name as "",
        // which fails this test.
        return item.downloaded && item.localFilename != null && item.localFilename.length() > 0;
    }

    /**
     * The full path of the downloaded file of an entry's key, or of a CacheItem.localFilename.
     * Empty string if unknown.
     */
    synchronized String getPath(String keyOrFilename) {
        if (keyOrFilename == null || keyOrFilename.length() == 0) {
            return "";
        }
        // A known key yields its entry's filename; otherwise the argument itself is taken as a
        // filename.
        CacheItem item = items.get(keyOrFilename);
        String filename = item != null ? item.localFilename : keyOrFilename;
        if (filename == null || filename.length() == 0 || (item == null && filename.indexOf('/') >= 0)) {
            return "";
        }
        return getFolder() + "/" + filename;
    }

    /** The cache folder on external storage */
    String getFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra/cache/audio").getPath();
    }

    /** The path a download of key is written to */
    String buildPath(String key) {
        return getFolder() + "/" + AudioItem.getBaseName(key);
    }

    /**
     * Takes from's entries, the newer ones (the map in use): they replace this map's entries of
     * the same key, except that an entry of from with status NONE only fills a missing key.
     */
    void merge(AudioCacheMap from) {
        // from is copied under its own lock first, so the locks of the two maps are never held at
        // the same time.
        List<Map.Entry<String, CacheItem>> entries = from.copyEntries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Example: if this map has key K as DOWNLOADED and from has K as NONE, K stays
                // DOWNLOADED. A key absent here is always taken from from.
                if (!items.containsKey(entry.getKey()) || entry.getValue().status != CacheItem.CacheStatus.NONE) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Copies of the entries, taken under the lock */
    private synchronized List<Map.Entry<String, CacheItem>> copyEntries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        // Items are copied field by field, so callers working outside the lock never share the
        // live CacheItem objects.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem copy = CacheItem.empty();
            copy.downloaded = item.downloaded;
            copy.localFilename = item.localFilename;
            copy.status = item.status;
            copy.progress = item.progress;
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy));
        }
        return entries;
    }

    void write(DataOutputStream out) throws IOException {
        // A snapshot is written, so the map can keep changing while the stream is being written.
        List<Map.Entry<String, CacheItem>> entries = copyEntries();
        out.writeInt(VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.localFilename != null ? item.localFilename : "");
            // Statuses are stored by enum name, so renaming a constant makes files written earlier
            // fail in read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        // Only VERSION is accepted; any other value makes load fail with an IOException.
        if (version != VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        // Entries are added to whatever the map already holds; if a key appears twice, the last
        // entry read wins.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = CacheItem.empty();
            String key = in.readUTF();
            item.downloaded = in.readBoolean();
            item.localFilename = in.readUTF();
            // An unknown status name throws IllegalArgumentException here, not an IOException.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(key, item);
        }
    }

    /** Reads a map from the app's private file; FileNotFoundException when there is none */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename))));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            // The stream is closed even when read fails.
            in.close();
        }
    }

    /** Writes the map to the app's private file, replacing it */
    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any existing contents instead of appending to them.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            write(out);
        } finally {
            out.close();
        }
    }
}
