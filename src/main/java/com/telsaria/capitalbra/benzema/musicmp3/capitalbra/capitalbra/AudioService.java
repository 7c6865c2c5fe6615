/*
 * Plays playlist tracks through one MediaPlayer that is rebuilt for every track, driven by intents
 * that onStartCommand dispatches to play, pause, stop, previous and next. playTrack picks the
 * source in setDataSource and prepares asynchronously, and the player's listeners then start
 * playback, move to the next track or fail. Every state change goes through setState, which
 * mirrors it into the playlist and broadcasts it locally. Lists loaded on another thread arrive
 * through the static instance and are posted to the service's handler, so takePlaylist runs on the
 * same thread as the commands. A PLAY for a list that is not loaded yet waits in pendingPlaylistId
 * until that list is handed over.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: bundled assets, cached downloads, and remote
 * files or streams. Commands arrive as started intents; state changes go out as local broadcasts.
 */
public class AudioService extends Service {

    /**
     * isPrepared counts only Playing and Paused, so the position and duration getters return -1
     * while a track is Stopped or still Preparing.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, extra and broadcast name is built on this prefix, so the names belong to this
     * package alone.
     */
    private static final String PREFIX = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The live instance, set in onCreate and cleared in onDestroy, for the static hand-overs */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds */
    int startPosition;

    /**
     * Broadcasts sent through this stay inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created in onCreate, so it runs posted work on the thread that created the service; handOver
     * relies on this.
     */
    private Handler handler;
    /**
     * Null when no track is loaded; each track gets a new player, and releasePlayer is the only
     * place that discards one.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * Kept after stop and after a failure, so fail can name the track in its error message.
     */
    private AudioItem currentItem;
    /** The current track's title while it is on the deck, "" once stopped, null before any track */
    private String nowPlayingText;
    /**
     * Set by setDataSource: true only when the track is neither an asset nor an existing cached
     * file.
     */
    private boolean streaming;
    /**
     * Fallback used by getRepeatMode when there is no playlist; setRepeatMode writes it and the
     * playlist's mode together.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Taken from each start intent when that intent has the extra, otherwise kept, and echoed in
     * every state broadcast.
     */
    private int playerType;
    /** When set, a PLAY naming the paused track resumes it instead of starting over. Reset after each command. */
    private boolean autoResume = true;
    /** The id of the playlist a PLAY waits for, and the track to play once it arrives */
    private String pendingPlaylistId;
    /**
     * -1 means the waiting PLAY named no track, so the list's current track, or else its first,
     * plays.
     */
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        // Published so the static hand-overs from the playlist manager can reach the running
        // service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a list handed over during teardown is dropped instead of being posted
        // to a dying service.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Read before dispatching, so the state broadcasts sent by this same command already carry
        // the new player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while Preparing is ignored, so the track still starts once it is prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous returns -1 on an empty list, and playTrack ignores an invalid index.
                playTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playTrack(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        // ACTION_START only creates the service.
        autoResume = true;
        // If the process is killed, the system does not restart the service until another command
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming another playlist than ours takes the playlist manager's list when it has that
     * id, or else asks the manager to load it and plays once onPlaylistLoaded hands it over.
     */
    private void play(Intent intent) {
        // -1 when the intent names no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // No id, or our own list's id: the request plays within the current list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist managerList = Audio470084_PlaylistManager.getCurrentPlaylist();
            // The manager does not have the list either: remember the request, and takePlaylist
            // plays it when a list with this id is handed over. A later PLAY of this kind replaces
            // the one waiting.
            if (managerList == null || !playlistId.equals(managerList.id)) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // The sender may supply an intent that gets the list loaded; if it was cancelled,
                // the request still waits for a list with that id.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            playlist = managerList;
            // mayResume is false, so a track left paused in the previous list is never resumed in
            // the new one.
            playIndex(index, false);
            return;
        }
        playIndex(index, true);
    }

    /**
     * -1 resumes a paused track, or plays the list's current one (the first when none). With
     * autoResume, naming the paused track resumes it too. A list just taken over never resumes.
     */
    private void playIndex(int index, boolean mayResume) {
        if (playlist == null) {
            return;
        }
        // Example: paused on index 3, a PLAY naming 3 resumes it; after setAutoResume(false) the
        // same PLAY restarts track 3; a PLAY naming 5 always starts track 5.
        if (mayResume && isPaused() && (index == -1 || (autoResume && playlist.isCurrentIndex(index)))) {
            player.start();
            setState(State.Playing);
            return;
        }
        // A list without a cursor (-1) starts at index 0.
        playTrack(index == -1 ? Math.max(playlist.getCurrentIndex(), 0) : index);
    }

    private void playTrack(int index) {
        // An invalid index leaves whatever is playing untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before the new one exists, so its listeners cannot fire for
        // the new track.
        releasePlayer();
        // The cursor is set before preparing, so advance in onCompletion moves on from this track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // startPosition is applied at every preparation and is reset only when a track
                // ends, so a value set once also holds for manual next and previous.
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                }
                mp.start();
                setState(State.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The playlist applies the repeat mode: the same index again, the next one, or -1.
                int next = playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
                if (next == -1) {
                    stop();
                } else {
                    // A track reached because the previous one ended always starts at its
                    // beginning.
                    startPosition = 0;
                    playTrack(next);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // Track and title broadcasts go out before preparation, so listeners show the new title
        // while the state is still Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText(getNowPlayingText());
        try {
            setDataSource(currentItem);
            // Preparing is announced only once the data source is accepted; a failure goes through
            // fail instead and ends in Stopped.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * A bundled track is read from the playlist's asset folder, a downloaded one from the cache,
     * and anything else from its URL, which counts as streaming.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // The asset path joins the playlist folder and the item uri, for example folder "rock"
            // and uri "a.mp3" open "rock/a.mp3".
            AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // With a FileDescriptor source, MediaPlayer leaves closing the descriptor to the
            // caller, and it may be closed as soon as setDataSource returns.
            fd.close();
            return;
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioCacheMap.CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            String path = cacheMap.getPath(item.uri);
            // A cache entry whose file has disappeared falls through to playing from the URL.
            if (path != null && new File(path).exists()) {
                player.setDataSource(path);
                return;
            }
        }
        streaming = true;
        player.setDataSource(item.uri);
    }

    private void fail() {
        // Read before the player is released; an empty title when no track was ever chosen.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(State.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title));
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Set after the state change, so getNowPlayingText returns "" rather than the no-track
        // text once stopped; no title broadcast is sent here.
        nowPlayingText = "";
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist carries the same state, so anyone holding the list sees it.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers match only if their filter lists CATEGORY_DEFAULT, because every category of
        // an intent must appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Called by the playlist manager, on its worker thread, when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called by the playlist manager, on its worker thread, when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist list) {
        // The volatile field is read once, so the null check and the post use the same service.
        final AudioService service = instance;
        if (service != null && list != null) {
            // Posting moves takePlaylist off the manager's worker thread onto the service's own
            // thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(list);
                }
            });
        }
    }

    /**
     * The list replaces ours when it has the same content, keeping the current index, or when a
     * PLAY waits for its id, which then plays.
     */
    private void takePlaylist(Playlist list) {
        // A waiting PLAY takes precedence over the content match below.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(list.id)) {
            pendingPlaylistId = null;
            playlist = list;
            playIndex(pendingIndex, false);
        } else if (list.isSameAs(playlist)) {
            list.setCurrentIndex(playlist.getCurrentIndex());
            list.playerState = state;
            playlist = list;
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the player or the pending request.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        // Falls back to the no-track string only while no track has ever been chosen.
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Refused unless a track is prepared */
    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins over the service's fallback.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist; there is no service-side shuffle setting.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
