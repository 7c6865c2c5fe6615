/*
 * All work runs in onHandleIntent on the IntentService's single worker thread, one request at a
 * time. openTrack picks the source stream, getDirectory the public folder for the type, and copy
 * moves the bytes and closes both streams before the new row becomes the default. Every failure, a
 * missing download or any runtime exception included, ends in the ERROR broadcast rather than a
 * crash.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the public folder for
 * that kind of sound, registers the copy with the media store and makes it the default (from
 * Android 10 the media store makes the file and the track is written through it). Answers with a
 * local RINGTONE_SET broadcast carrying the type, or ERROR carrying a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An absent type means ringtone; the type is echoed in both broadcasts so a receiver knows
        // which sound the answer is about.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // A null track makes isAsset() throw NullPointerException, which the catch below turns
            // into ERROR like any other failure.
            InputStream in = openTrack(audioItem, folder);
            String name = AudioItem.getBaseName(audioItem.uri);
            // A name whose extension is not recognised gives null, and the row then falls back to
            // audio/mpeg.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null ? audioItem.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For a type other than the three known ones all flags are false, while getDirectory
            // still picks the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the public folder and refuses
                // a DATA path, so the track is written through the new entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
                // copy closes both the track stream and the media store stream, even when a read
                // or write fails.
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
                // A folder that cannot be made makes FileOutputStream throw, which reports ERROR.
                dir.mkdirs();
                // A file of the same name in that folder is overwritten.
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    // No media store took the copy; the file itself is the sound.
                    uri = Uri.fromFile(file);
                }
            }
            // Writing the system default can throw SecurityException when the app may not change
            // system settings; it is caught as a RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent done = new Intent(BROADCAST_RINGTONE_SET);
            // An IntentFilter matches only if it lists every category of the intent, so receivers
            // must declare CATEGORY_DEFAULT.
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent error = new Intent(BROADCAST_ERROR);
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(EXTRA_RINGTONE_TYPE, type);
            // A null message becomes the text "null", so the extra is always present.
            error.putExtra(EXTRA_MESSAGE, String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Each write uses n, the count actually read, since a read may fill less than the 8 KB
            // buffer.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * A bundled track is read from the playlist folder in the assets, a remote one from its
     * cached download; anything else has nothing to copy.
     */
    private InputStream openTrack(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            // Example: folder "pop" and uri "a.mp3" open the asset "pop/a.mp3"; a null or empty
            // folder opens the uri at the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + audioItem.uri : audioItem.uri);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioCacheMap.CACHE_FILENAME);
        // Only a cached download can be copied, so a track that has only been streamed is reported
        // as not downloaded.
        if (cacheMap == null || !cacheMap.isCached(audioItem.uri)) {
            throw new IOException("Not downloaded: " + audioItem.uri);
        }
        return new FileInputStream(cacheMap.getPath(audioItem.uri));
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
