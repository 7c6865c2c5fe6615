/*
 * Downloads one URI at a time and reports by local broadcast. onStartCommand runs on the main
 * thread: it records ordinary requests in queued and handles CANCEL at once. The IntentService
 * then passes each intent, in order, to onHandleIntent on its worker thread, which skips any
 * intent no longer queued, marks its URI as current and runs download. Each request yields
 * DOWNLOADING, any PROGRESS broadcasts, and then one of DOWNLOADED, CANCELLED or ERROR. The read
 * loop checks cancelRequested between reads.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time, through a temporary file
 * that is renamed when complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
 * ERROR; each one carries the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT. A CANCEL for FROM_URI stops its running download or drops its queued ones.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.action.CANCEL";
    /**
     * The kind is appended to this prefix, for example BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.broadcast.";
    /** Least time between two PROGRESS broadcasts */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Requests received and not started yet. Guards currentUri and cancelRequested too */
    private final List<Intent> queued = new ArrayList<>();
    /** URI being downloaded, null if none */
    private String currentUri;
    /**
     * Set on the main thread and read by the worker's read loop, hence volatile.
     */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here on the main thread, because onHandleIntent would see
        // CANCEL only after the running download ends.
        List<Intent> dropped = new ArrayList<>();
        synchronized (queued) {
            if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // Cancelling the running download only raises the flag; it takes effect at the
                // loop's next check, so a read that blocks delays it.
                if (fromUri != null && fromUri.equals(currentUri)) {
                    cancelRequested = true;
                }
                for (Iterator<Intent> it = queued.iterator(); it.hasNext(); ) {
                    Intent request = it.next();
                    // Every queued request for the same URI is dropped, not only the first.
                    if (fromUri != null && fromUri.equals(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                        it.remove();
                        dropped.add(request);
                    }
                }
            } else if (intent != null) {
                queued.add(intent);
            }
        }
        // CANCELLED for dropped requests is sent outside the lock.
        for (Intent request : dropped) {
            send(result(request, "CANCELLED"));
        }
        // The CANCEL intent still goes to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (queued) {
            // A CANCEL, or a request dropped by one
            if (!queued.remove(intent)) {
                return;
            }
            currentUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Cleared for each new download, so a cancel raised for an earlier one cannot stop
            // this one.
            cancelRequested = false;
        }
        try {
            download(intent);
        } finally {
            synchronized (queued) {
                // Cleared in finally, so a CANCEL arriving after the download ended no longer
                // raises the flag.
                currentUri = null;
            }
        }
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        send(result(request, "DOWNLOADING"));
        File target = new File(toPath);
        // Data goes to "<target>.part" first and is renamed only when complete, so the target path
        // never holds a partial file.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends with ERROR before a temporary file is created.
            if (code < 200 || code > 299) {
                sendError(request, getString(R.string.cache_download_http_error, code, fromUri));
                return;
            }
            String contentType = connection.getContentType();
            // Parameters and case are stripped, so "Audio/MPEG; charset=x" becomes "audio/mpeg";
            // no Content-Type gives "", which the refused list can also contain.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mimeType)) {
                sendError(request, getString(R.string.cache_download_refused_type, fromUri, mimeType));
                return;
            }
            // -1 when the server gives no length; it is passed on unchanged in PROGRESS.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while (!cancelRequested && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports; after that
                    // at most one PROGRESS per interval, and none is forced at the end because
                    // DOWNLOADED follows.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent progress = result(request, "PROGRESS");
                        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes);
                        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download removes its partial file and leaves any existing target as it
            // was.
            if (cancelRequested) {
                temp.delete();
                send(result(request, "CANCELLED"));
                return;
            }
            // An existing target is removed before the rename; if either step fails, the
            // IOException leads to ERROR.
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                throw new IOException(toPath);
            }
            send(result(request, "DOWNLOADED"));
        } catch (IOException e) {
            // Reached for malformed URLs, connection and read failures and a failed rename; the
            // partial file is removed each time.
            temp.delete();
            // String.valueOf turns a null message into the text "null".
            sendError(request, getString(R.string.cache_download_failed, fromUri, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast of the given kind carrying the request's extras */
    private Intent result(Intent request, String kind) {
        Intent intent = new Intent(BROADCAST + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        // AUTOPLAY is false when the request did not set it.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent error = result(request, "ERROR");
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        send(error);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
