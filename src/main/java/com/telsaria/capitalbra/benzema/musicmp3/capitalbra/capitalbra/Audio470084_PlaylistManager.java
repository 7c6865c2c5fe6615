/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can answer status questions from
 * any component without the service instance. The static current playlist links the actions: LOAD
 * or setCurrentPlaylist fill it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND
 * and SAVE need it set first. CANCEL is intercepted in onStartCommand on the main thread, where it
 * flags the running job and stops the service.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470084_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError also sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the file and expander of the job in progress. onStartCommand and onDestroy reach
     * them from the main thread to cancel them, which is why they are volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent, and nothing in this class resets it. Any later LOAD or EXPAND
     * job in the same service instance therefore also ends as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Set in onCreate, which the service lifecycle runs before any intent is handled, so every
     * broadcast depends on that ordering.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives a single service run and can be shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio470084_PlaylistManager() {
        super("Audio470084_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a playlist loaded through this
     * intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.action" +
                ".LOAD", null, context, Audio470084_PlaylistManager.class);
        intent.putExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    // Returns null if the file is missing, unreadable, failed, cancelled or older than maxAgeMillis.
    private Playlist loadPlaylist(String targetFile, long maxAgeMillis) {
        Playlist playlist = null;

        // The do/while(false) only gives break a target; every branch leaves the block after one
        // pass.
        do {
            // Stored in the field before loading so that a CANCEL arriving on the main thread can
            // mark this exact file cancelled.
            this.playlistFile = new Playlist.PlaylistFile();
            try {
                // now is taken before loading, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, targetFile);
                // A cancelled or failed load falls through to the plain break with the status
                // unchanged, so LOADING stays in place and null is returned.
                if(!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                    long timeStored = this.playlistFile.savedAt;
                    long age = now - timeStored;
                    // Example: a maxAgeMillis of 86400000 (one day) and a savedAt two hours ago
                    // give an age of 7200000, which is fresh. With a positive limit, a savedAt in
                    // the future gives a negative age and counts as stale.
                    if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        playlist = new Playlist(this.playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                        break;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        break;
                    }
                }

                break;
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        while(false);

        return playlist;
    }

    /**
     * setStatus stores the value with name(), so valueOf finds the matching constant; with no
     * stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String managerTag = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager";
        SharedPreferences prefs = contextWrapper.getSharedPreferences(managerTag, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at
        // the end.
        if(playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see the save; onDestroy leaves its state alone
            // while the status is SAVING.
            this.playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                Playlist.PlaylistFile pf = this.playlistFile;
                pf.state = Playlist.PlaylistFile.State.RUNNING;

                DataOutputStream dos = null;

                try {
                    // MODE_PRIVATE replaces any existing file of that name in the app's
                    // private storage.
                    dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename,
                            Context.MODE_PRIVATE)));

                    pf.write(dos);
                    pf.state = Playlist.PlaylistFile.State.FINISHED;
                }
                catch(IOException e) {
                    // The state is marked FAILED and the exception rethrown so that the outer
                    // catch turns it into ERROR_SAVING.
                    pf.state = Playlist.PlaylistFile.State.FAILED;
                    throw e;
                }
                finally {
                    // flush runs before close, and close still runs if flush throws; an
                    // IOException from either one also reaches the outer catch.
                    if(dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }

                // Reached only when writing, flushing and closing all succeeded.
                this.setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.FILENAME",
                        filename);
                this.broadcaster.sendBroadcast(intent);
                // The return skips the error reporting below, which every failing path reaches.
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so a readStatus call made right afterwards returns the new
        // value.
        this.status = status;

        String managerTag = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager";
        SharedPreferences prefs = this.getSharedPreferences(managerTag, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the filename and id
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast"
                + ".ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.STATUS",
                this.status.name());
        if(filename != null) {
            intent.putExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if(playlistId != null) {
            intent.putExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any
     * ContextWrapper and still report the last status after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file still pending or running is marked cancelled when the service is destroyed,
        // unless a save is in progress.
        if(this.status != PlaylistStatus.SAVING && this.playlistFile != null
                && (this.playlistFile.state == Playlist.PlaylistFile.State.PENDING
                || this.playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if(this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistExpander
                .State.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander
                .State.RUNNING)) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService queues the intents, so only one of these actions runs at a time.
        if(intent != null) {
            String action = intent.getAction();
            if("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.action.LOAD".
                    equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if(filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading and wins over any result, even a playlist
                // that loaded successfully.
                if(this.cancelRequested
                        || (this.playlistFile != null && this.playlistFile.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // The broadcast carries the status that loadPlaylist left behind: STALE,
                // NOT_FOUND, ERROR_LOADING, or LOADING for a failed file.
                if(playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager" +
                                    ".broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.STATUS",
                            this.status.name());
                    broadcastIntent.putExtra(
                    "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra" +
                            ".PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager" +
                        ".broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so that receivers calling getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(
                        "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastIntent.putExtra(
                        "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                this.broadcaster.sendBroadcast(broadcastIntent);
                return;
            } else if("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.action.EXPAND".
                    equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current at the time, whether it came from
                // an earlier LOAD or from setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                if(playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing.
                int filesResId = intent.getIntExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.FILES_RES_ID"
                        , 0);
                int titlesResId = intent.getIntExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.TITLES_RES_ID"
                        , 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra" +
                                ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra" +
                                ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager"
                        + ".extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename also passes this test; savePlaylist later rejects it and reports
                // ERROR_SAVING.
                if(!"".equals(filename)) {
                    if(intent.getBooleanExtra(
                            "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra" +
                                    ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                }

                // The flag is checked only once, before expansion; a cancel during expansion is
                // seen through the expander's state below.
                if(this.cancelRequested) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if(playlist != null) {
                    Resources resources = this.getResources();
                    if(resources != null) {
                        // Created before the arrays are read, so a CANCEL from the main thread can
                        // reach it.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander pe = this.playlistExpander;
                        // The expander copies the current playlist's metadata, and the four
                        // resource arrays supply the tracks.
                        pe.author = playlist.author;
                        pe.coverImage = playlist.coverImage;
                        pe.description = playlist.description;
                        pe.category = playlist.category;
                        Playlist.PlaylistExpander expander =
                                pe.expand(files, titles, descriptions,
                                        trackTypes);

                        expanded = expander.build();
                    } else {
                        expanded = null;
                    }
                }

                // expanded is null when resources are missing or when expansion fails. Those cases
                // end as ERROR_EXPANDING unless the expander itself was cancelled.
                if(this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if(expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // As with loading, AudioService is notified before currentPlaylist changes
                        // and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra" +
                                        ".Audio470084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(
                                "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra" +
                                        ".PlaylistManager.extra.PLAYLIST_ID",
                                expanded.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);

                        // A save here moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so in that case EXPANDED is not the final stored status.
                        if(saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }

                        return;
                    }

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                // Reached only when the expander reports that it was cancelled.
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            } else if("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.action.SAVE".
                    equals(action)) {
                // SAVE uses the current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.FILENAME"));
                return;
            } else if("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.action.CANCEL".
                    equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
        // reach a job that is still running on the worker thread.
        if(intent != null && ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.action"
                + ".CANCEL").equals(intent.getAction())) {
            this.cancelRequested = true;
            if(this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if(this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            // stopSelf asks the service to stop, which leads to onDestroy.
            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
