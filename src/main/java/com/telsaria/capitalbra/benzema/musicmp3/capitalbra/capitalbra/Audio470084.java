/*
 * Runs one audio playlist screen: it gets its playlist from string-array resources or from a
 * playlist manager service, lists it in a RecyclerView, and drives bound playback and cache
 * services through intents and direct calls. Results come back asynchronously through the two
 * ServiceConnection callbacks, the inner broadcast receivers and a once-a-second progress poller,
 * so most steps first check audioService, audioCacheService or playlist for null. onStart binds
 * and registers, and onStop saves, unbinds and unregisters. PlaybackSyncTask reconciles each
 * item's cache record with stored files and with the player's state. Sound-setting requests pass a
 * write-settings check and then a storage permission check, carried in pendingRequestCode and
 * pendingRequestIndex.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport buttons and receives item clicks and
 * context-menu requests from AudioListAdapter, which refreshPlaylistView constructs with this
 * activity in all three listener roles.
 */
public class Audio470084 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
    /**
     * Each receiver reference is non-null exactly while it is registered: onStart creates and
     * registers it only when it is null, and onStop unregisters it and sets it back to null, so a
     * second onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered on it, so they only see broadcasts
     * sent through this same local manager inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; onServiceDisconnected clears
     * serviceBound but leaves this reference as it was, so the code here decides whether the
     * service is usable by testing this field for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True from a successful connection callback until the unbind in onStop or a disconnect;
     * onStart uses them to avoid binding again.
     */
    private boolean serviceBound, cacheServiceBound;
    /**
     * Set as soon as bindService is called for the player, before the connection arrives, so
     * onStart does not bind a second time while the first bind is pending; onStop unbinds when
     * either this or serviceBound is set, because a pending bind still has to be released.
     */
    private boolean serviceBindRequested = false;
    /**
     * Callback for the playback service binding; on connect it reconciles the service's playlist
     * with ours and then acts on any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder)
        {
            // The binder is expected to be this app's ServiceBinder; the service instance comes
            // from its serviceReference, and the code after this tests audioService for null
            // rather than assuming the lookup succeeded.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            // Refreshed before the playlist reconciliation below, so the controls first show
            // whatever the service is already doing, for example a track still playing from an
            // earlier visit.
            refreshPlayerUi();

            // A service paused on our playlist is shown by blinking the current time; stopBlinking
            // undoes it once playback resumes or stops.
            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.State state = audioService.getState();
                if (state == AudioService.State.Paused)
                {
                    startBlinking();
                }
            }

            // The reconciliation needs both our playlist and the service; when the playlist only
            // arrives later from the manager, PlaylistManagerReceiver does the equivalent work
            // through syncServicePlaylist.
            if (playlist != null && audioService != null)
            {
                // Check whether the service already has a playlist. If so, use it if it matches the
                // playlist we have. If not, use ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases are possible: the service has no playlist or an empty one, it holds
                // a playlist with the same content, or a different one. In the last case nothing
                // is handed over, so the service keeps its own list and isPlayingThisPlaylist
                // stays false until the user starts a track here.
                if (servicePlaylist == null || servicePlaylist.getSize() == 0)
                {
                    // No playlist -- use the one we have
                    audioService.setPlaylist (playlist);
                    // With a zero start position and auto-resume off, merely connecting does not
                    // resume anything; only an explicit play request below or from the user starts
                    // sound.
                    audioService.startPosition = 0;
                    audioService.setAutoResume (false);
                }
                else if (playlist.isSameAs (servicePlaylist))
                {
                    // We both have the same playlist. Use the one the service has.
                    playlist = servicePlaylist;
                    // Adopting the service's own instance means both sides share one current index
                    // and shuffle order, so track changes made by the service show in this list
                    // without any copying.
                    audioService.startPosition = 0;
                    audioService.setAutoResume (false);

                    // The adapter keeps its own playlist reference, which playTrack reads through
                    // adapter.playlist, so it must be pointed at the adopted instance too.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist (servicePlaylist);
                    }
                }

                // An explicit track from the launching intent takes priority over a generic
                // auto-play request. Example: launched with AutoPlayTrack = 3, the first
                // connection calls playTrack(3) and resets the field to -1, so a later
                // reconnection does not restart the track.
                if (autoPlayTrack >= 0)
                {
                    playTrack (autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayRequested = false;
                }
                else if (autoPlayRequested)
                {
                    playTrack (0);
                    autoPlayRequested = false;
                }
            }

            // Both indicators read the stored preference values, so they stay correct even when
            // the service connected with a playlist carrying other modes.
            updateShuffleIndicator (getShuffleMode());
            updateRepeatIndicator (getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected (ComponentName componentName)
        {
            serviceBound = false;
        }
    };
    /**
     * Callback for the cache service binding; on connect it makes sure the cache service has the
     * shared cache map loaded, starts a background merge of this screen's own cache data when
     * needed, and then triggers a playback sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // Stored before the setup below, so audioCacheService is already set when
            // startPlaybackSync's task reads it at the end of this callback.
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            // The shared cache map name comes from AudioCacheMap; the length check skips all
            // switching when that name is empty.
            String cacheFilename = AudioCacheMap.CACHE_FILENAME;
            if (cacheFilename.length() > 0)
            {
                // Three cases are handled: no map loaded yet, a map loaded under no name, and a
                // map loaded under another name. Only the last one registers and saves the current
                // map before switching, so its contents are written out before setCurrentFile
                // replaces it.
                if (cacheService.cacheMap == null)
                {
                    cacheService.setCurrentFile (cacheFilename, false);
                }
                else if (!cacheFilename.equals (cacheService.currentFilename))
                {
                    if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0)
                    {
                        cacheService.setCurrentFile (cacheFilename, true);
                    }
                    else
                    {
                        // Save the current cache and switch to the new cache
                        AudioCacheService.registerCacheMap (cacheService.currentFilename, cacheService.cacheMap);
                        cacheService.saveCache (cacheService.currentFilename);
                        cacheService.setCurrentFile (cacheFilename, false);
                    }
                }
            }

            cacheService = audioCacheService;
            // A second cache name specific to this screen; if the cache service has no not-found
            // marker for it and it is not the file now current, AudioCacheLoader is started with
            // the merge-and-delete flag set and this name as its file.
            String loaderCacheFilename = "Audio470084_cache.dat";
            if (loaderCacheFilename.length() > 0)
            {
                // Make sure there's a background service pulling info from other caches
                // and merging it into our cache.
                if (!AudioCacheService.hasNotFoundMarker (cacheService, loaderCacheFilename))
                {
                    // This comparison runs after the switch above, so it is made against the file
                    // that has just been made current.
                    if (!loaderCacheFilename.equals (cacheService.currentFilename))
                    {
                        Intent loaderIntent = new Intent (cacheService, AudioCacheLoader.class);
                        loaderIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.FILENAME", loaderCacheFilename);
                        loaderIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.MERGE_AND_DELETE", true);
                        cacheService.startService (loaderIntent);
                    }
                }
            }
            // The sync task needs audioCacheService, so it is restarted here once the cache
            // service is available; a run started earlier by refreshPlaylistView, before this
            // connection, changes nothing.
            startPlaybackSync();
        }

        @Override
        public final void onServiceDisconnected (ComponentName componentName)
        {
            // Only the bound flag and the manager field are cleared; audioCacheService itself is
            // left set, and callers test that reference for null.
            cacheServiceBound = false;
            cacheManager = null;
        }
    };
    /**
     * Looked up again on every refreshPlayerUi call and cleared in onStop; progressUpdater and the
     * receiver test it for null, so a poll arriving after onStop does nothing.
     */
    private SeekBar seekBar;
    /**
     * Current phase of the blink: progressBlinker shows or hides currentTimeView according to this
     * flag and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Cached on first use by setCurrentTimeText and setTotalTimeText; stopBlinking relies on
     * currentTimeView being cached before it restores the view's visibility.
     */
    private TextView currentTimeView,
            totalTimeView;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources;
     * saved across re-creation, and it decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; while true, the next service connection or playlist refresh starts
     * the first track and then clears it.
     */
    private boolean autoPlayRequested;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
     * configuration change in progress.
     */
    private boolean configChanging;
    /**
     * Cached title view; playTrack and onStop set it to null, so the next setTrackTitle looks it
     * up again, and refreshPlayerUi treats a null cache as a reason to take the service's
     * now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Read from PodcastPreferences on every onStart, so a change made in settings applies when the
     * screen becomes visible again.
     */
    private StreamingMode streamType = StreamingMode.STREAM;
    /**
     * A single Toast reused by showToast, so repeated messages replace each other instead of
     * queueing up.
     */
    private Toast toast = null;
    private AudioCacheManager cacheManager;
    /**
     * Cached on first lookup; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Position of this class in the activity_000_classes array, or -1 when not found; the share
     * fallback passes it to ActivityNames to get this screen's display name.
     */
    int activityIndex = -1;
    /**
     * Starting colours only; applyThemeColors replaces them from the toolbar theme or title
     * colour, and the controls and indicators are tinted from these fields.
     */
    private int primaryColor = -536870913,
            accentColor = -536870913;
    /**
     * Assumed present in the layout: onCreate configures it without a null check, and several
     * handlers call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows; it may be replaced by the manager's loaded or expanded playlist
     * or by the service's own instance, and isPlayingThisPlaylist compares it with the service's
     * playlist by content.
     */
    private Playlist playlist;
    /**
     * The refresh action item; set only when onCreateOptionsMenu keeps the refresh entry and null
     * otherwise, and updateRefreshMenu and hideRefreshMenu act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should be shown while the menu item did not exist yet;
     * onCreateOptionsMenu applies it once the item is found, and it is saved across re-creation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; it is true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * At most one sync task runs at a time: startPlaybackSync cancels the previous one before
     * starting another, and onStop cancels it and clears the field.
     */
    private PlaybackSyncTask playbackSyncTask;
    /**
     * Shared across instances; isParentReachable asks it whether the current theme has the
     * material style.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
    /**
     * Last swatch colour passed to onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarSwatch;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether a title may be
     * replaced or blanked.
     */
    private String statusText;
    /**
     * Feature switches, all on here: the first three gate the sound entries of the context menu
     * and their handlers, shareEnabled gates the share entry, and shareVisible decides whether the
     * toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Created with the activity, so it posts to the thread that built the activity; the metadata
     * paths use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    // Used for context menus
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * Group ids select the action in onContextItemSelected, while each menu item's own id carries
     * the track's position in the playlist, so the values only need to differ from each other.
     */
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PLAY_TRACK_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int SEEK_TO_START_MENU_GROUP = 18;
    private static final int DELETE_CACHE_MENU_GROUP = 19;

    // Permission request codes, one for each kind of sound
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Each code is used both as the permission request code and as pendingRequestCode;
     * onRequestPermissionsResult and setSoundWithPermission switch on it to pick the
     * RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * 86,400,000 ms, that is 24 hours; the age limit passed to the playlist manager on a normal
     * load and on onRestart's reload.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Display rotation recorded once at creation.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launching intent, -1 when none; consumed once and reset to -1
     * by whichever of onServiceConnected or refreshPlaylistView acts on it first.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;
    
    /**
     * Sound type and track position of a sound request waiting on a dialog, the settings screen or
     * a permission request; -1 means nothing is pending, and each outcome path resets both.
     */
    private int pendingRequestCode = -1, pendingRequestIndex = -1;
    
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        
        // Obtain a local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle(R.string.Audio470084_activity_title);

        // The stub is inflated before the buttons are looked up, because the controls live in the
        // inflated layout. setInflatedId(View.NO_ID) keeps the id the layout itself gives.
        ViewStub viewStub = (ViewStub)findViewById (R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource (R.layout.music_controls);
            viewStub.setInflatedId (View.NO_ID);
            View inflated = viewStub.inflate ();
            if (inflated == null) {
                viewStub.setVisibility (View.GONE);
            }
        }

        // The play and pause buttons are cached in fields for updatePlayPauseButtons; the others
        // are only wired up. Every click goes to onClick, which switches on the view id, and a
        // button missing from the layout is simply skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener (this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener (this);
        }
        
        ImageButton button = (ImageButton)findViewById (R.id.prev);
        if (button != null) {
            button.setOnClickListener (this);
        }
        
        button = (ImageButton)findViewById (R.id.next);
        if (button != null) {
            button.setOnClickListener (this);
        }
        
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener (this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener (this);
        }
        
        recyclerView = (RecyclerView)findViewById (R.id.recycler);
        // Declares that the list's own size does not depend on its contents, so the frequent
        // notifyDataSetChanged calls here do not force it to re-measure itself.
        recyclerView.setHasFixedSize (true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);

        // Get the index of this class within the data file, so we know
        // which strings to use in the share intent.
        if (activityIndex == -1)
        {
            // Example: with package name p and an array entry Audio470084 at index 2, the class
            // name p.Audio470084 matches and activityIndex becomes 2; with no match it stays -1.
            String[] parentClasses = getResources().getStringArray (R.array.activity_000_classes);
            String thisClass = getClass().getName();
            String prefix = getPackageName() + ".";
            activityIndex = -1;
            int size = parentClasses.length;
            for (int index = 0; index < size; index++)
            {
                if (thisClass.equals (prefix + parentClasses[index]))
                {
                    activityIndex = index;
                    break;
                }
            }
        }
        
        // Check to see if other state needs to be restored.
        boolean gettingMetadata = false;
        // Present only after re-creation; it restores the track info dialog state and the refresh
        // action state so the screen comes back as it was.
        if (savedInstanceState != null) {
            // Show the previous thing that we were showing, such as a
            // "retrieving metadata" dialog.
            showingTrackInfo = savedInstanceState.getBoolean (KEY_SHOWING_TRACK_INFO);
            // gettingMetadata becomes true when the track info dialog was showing or a metadata
            // request was still pending; further down it makes loadPlaylist receive an age limit
            // of 0 instead of the usual one.
            gettingMetadata = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString (KEY_LAST_BAD_HTML);
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable (KEY_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                gettingMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString (KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString (KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString (KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString (KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString (KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString (KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt (KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString (KEY_STATUS_TEXT);
            // Restores the last title at once; later broadcasts or refreshPlayerUi may replace it.
            if (statusText != null) {
                setTrackTitle (statusText);
            }

            // Restore the state of the refresh button from before
            startProgressWhenReady = savedInstanceState.getBoolean (KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean (KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean (KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // See if we have been asked to start a particular track
        Intent intent = getIntent();
        if (intent != null) {
            // An int extra of that name starts that track once both the service and the playlist
            // are available; without the extra the value is -1.
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
        }
        autoPlayRequested = false;

        // On config changes, this activity will be re-created. Don't re-expand or re-load the playlist in that case.
        if (!Audio470084_PlaylistManager.isLoadingOrExpanding (this))
        {
            // Expandable playlists come from the manager service: loadPlaylist returns at once and
            // the playlist arrives later as a broadcast. Example: a fresh start passes 86,400,000,
            // while a re-creation with the track info dialog showing passes 0.
            playlistExpandable = Playlist.isExpandable (this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo || gettingMetadata ? 0 : MAX_PLAYLIST_AGE_MILLISECS;
                loadPlaylist (maxAge);
            }
            else
            {
                // Create our playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
                expander.path = "Audio470084/playlist_899010_702461_470084";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources resources = getResources();
                String[] filenames = resources.getStringArray (R.array.Audio470084_track_files);
                String[] titles = resources.getStringArray (R.array.Audio470084_track_titles);
                String[] descriptions = resources.getStringArray (R.array.Audio470084_track_descriptions);
                String[] trackTypes = resources.getStringArray (R.array.Audio470084_track_types);
                expander.setTracks (filenames, titles, descriptions, trackTypes);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                // Shows the built list at once; the playback service picks the list up when it
                // connects.
                refreshPlaylistView();
            }
        }
        else
        {
            // We are already loading or expanding. Only determine whether the playlist is
            // expandable when there is no saved state to take it from.
            if (savedInstanceState == null) {
                // With saved state, playlistExpandable and needRefreshAction were already restored
                // above, so they are recomputed only on a fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable (this);
            }
            // An expansion still running from before means the refresh action must show progress
            // again; updateRefreshMenu defers this until the menu exists.
            if (Audio470084_PlaylistManager.isExpanding (this)) {
                updateRefreshMenu();
            }
        }

        // Make sure the hardware volume controls affects our music.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        
        // Loads content ads into the layout's ad container; onDelayedAdLoad repeats this later.
        LinearLayout contentLayout = (LinearLayout)findViewById (R.id.contentAdLayout);
        ContentAds.load (this, contentLayout);
        
        // The window manager is assumed available; only the display is checked for null.
        Display display = ((WindowManager)getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the title colour from the toolbar theme, since no
        // toolbar swatch is known yet.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);

        // The pending item is saved only while a metadata request was in flight; onCreate treats
        // its presence as meaning metadata was still being fetched.
        if (pendingAudioItem != null) {
            outState.putParcelable (KEY_GETTING_TRACK_INFO, pendingAudioItem);  // Item for which we're still retrieving title
        }
        outState.putString (KEY_LAST_BAD_HTML, lastBadHtml);    // So we won't try again
        outState.putBoolean (KEY_SHOWING_TRACK_INFO, showingTrackInfo); // Whether the metadata dialog is showing

        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt (KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString (KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString (KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString (KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString (KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString (KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString (KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // These three let onCreate rebuild the refresh action and the playlist kind without asking
        // the manager again.
        outState.putBoolean (KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean (KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean (KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString (KEY_STATUS_TEXT, statusText);
    }

    /**
     * Nothing extra is restored here; onCreate already read every saved value, because the
     * playlist load there depends on them.
     */
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }

    /**
     * Supplies the screen layout; the music controls are added to it afterwards from the stub in
     * onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView (R.layout.audio_main);
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString (R.string.Audio470084_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClasses = getResources().getStringArray (R.array.activity_000_classes);
        return parentClasses;
    }


    /**
     * Up navigation is offered only when the theme checker finds the material style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.hasStyle (this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * -1 means no swatch was extracted, so the controls background is left as it is; the title
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady (int swatchColor, int titleColor)
    {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById (R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor (toolbarSwatch);
            }
        }
        
        applyThemeColors (titleColor);
    }
    
    /**
     * Derives primaryColor and accentColor and tints the controls: transport buttons and time
     * texts get the primary colour, shuffle and repeat indicators the accent colour. With -1 the
     * primary colour comes from the toolbar theme, and if that theme cannot be resolved the
     * previous primaryColor is kept. updateShuffleIndicator and updateRepeatIndicator later
     * re-tint the indicators per mode.
     */
    private void applyThemeColors(int toolbarTitleColor)
    {
        if (toolbarTitleColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeResId (this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarTitleColor = ThemeUtils.getTitleColor (ThemeUtils.wrap (this, themeId));
                primaryColor = toolbarTitleColor;
            }
        }
        else
        {
            primaryColor = toolbarTitleColor;
        }
        // Starts equal to the primary colour, so when no toolbar theme resolves, both colours stay
        // the same.
        accentColor = primaryColor;

        int themeId = ThemeUtils.resolveThemeResId (this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // The accent is the theme's secondary title colour, computed with the primary colour
            // passed in.
            accentColor = ThemeUtils.getSecondaryTitleColor (ThemeUtils.wrap (this, themeId), primaryColor);
        }
        ImageView imageView = (ImageView)findViewById (R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById (R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById (R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        
        textView = (TextView)findViewById (R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        
        imageView = (ImageView)findViewById (R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById (R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById (R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById (R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById (R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver falls back
     * to expandPlaylist on the second.
     */
    private void loadPlaylist (long maxAgeMillis)
    {
        String filename = "Audio470084_playlist.json";

        // Tell the PlaylistManager to start loading the playlist
        Intent intent = new Intent ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.action.LOAD", null, this, Audio470084_PlaylistManager.class);
        intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService (intent);
    }


    private void savePlaylist()
    {
        // Tell the PlaylistManager to save the playlist
        Intent intent = new Intent ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.action.SAVE", null, this, Audio470084_PlaylistManager.class);
        intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.FILENAME", "Audio470084_playlist.json");
        // Make the current playlist available to the PlaylistManager
        Audio470084_PlaylistManager.setCurrentPlaylist (playlist);
        // startService comes after setCurrentPlaylist, so the manager's static slot already holds
        // this playlist when the intent is delivered.
        startService (intent);
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists need work on return: a status of EXPANDED triggers a new
        // expansion and SAVED a reload with the usual age limit, while any other status leaves the
        // current list as it is.
        if (playlistExpandable) {
            ContentAds.reset();
            PlaylistStatus status = Audio470084_PlaylistManager.readStatus (this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist (MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restarts the cache
     * sync, restores the scroll position saved by saveListState, and then handles any pending
     * auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter receives this activity as its context, its item click listener and its
            // context menu listener.
            recyclerView.setAdapter (new AudioListAdapter (this, this, this, playlist));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist (playlist);
            }
        }

        // Restarted because the adapter may now show a different playlist whose cache records need
        // checking.
        startPlaybackSync();

        // The position comes from this activity's own preferences, written by saveListState under
        // listIndex, not from the shared mode preferences returned by getPrefs.
        SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt ("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition (listIndex);
            }
        }

        // If we have a request to start playing the playlist, do so. We may have been asked
        // to play a particular track. Note that on subsequent calls to this method,
        // autoPlayTrack and autoPlayRequested should be -1 and false, so we won't try playing again.
        if (playlist != null && audioService != null)
        {
            // A track is auto-played only when the service is stopped, or paused on a different
            // playlist. Example: the service is paused on this same list, so the request is
            // dropped and the paused track stays paused; the service is paused on another list, so
            // playTrack switches it to ours.
            if (autoPlayTrack >= 0) {
                boolean isInSync = playlist.isSameAs (audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isInSync))
                {
                    playTrack (autoPlayTrack);
                }
                autoPlayTrack = -1; // so we won't try again
            }
            else {
                // Without a pending request nothing more happens and autoPlayRequested is left
                // unchanged.
                if (!autoPlayRequested) {
                    return;
                }

                boolean isInSync = playlist.isSameAs (audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isInSync))
                {
                    playTrack (0);
                }
            }
            autoPlayRequested = false;  // so we won't try again
        }
    }

    /**
     * Replaces any running sync task with a fresh one; the task reads the activity's fields in the
     * background, so it is given the activity before execute.
     */
    private void startPlaybackSync()
    {
        if (playbackSyncTask != null) {
            playbackSyncTask.cancel (true);
        }
        playbackSyncTask = new PlaybackSyncTask();
        playbackSyncTask.activity = this;
        playbackSyncTask.execute();
    }

    /**
     * Selects the track in our playlist, hands the playlist to the service with a zero start
     * position and auto-resume off, and sends a play intent carrying the index. The item is read
     * from the adapter's playlist; when that list is missing, the index has no item, or the
     * service is unknown, nothing is sent.
     */
    private void playTrack (int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex (index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem (index) : null) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist (playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume (false);

            // The action string and the target class both come from the service instance, so this
            // intent reaches that same service.
            Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.TRACK_INDEX", index);
            startService (intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Bind to the service if we aren't yet; the UI is refreshed once it is connected.
            if (!serviceBound)
            {
                // This branch is reached only when audioService is still set but the connection
                // was lost; binding with the same intent reconnects, and onServiceConnected then
                // refreshes the controls, so refreshPlayerUi is skipped here.
                serviceBindRequested = true;
                bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    @Override
    public final void onItemClick (int position)
    {
        // Negative positions are ignored; any other position starts that track through playTrack.
        if (position >= 0)
        {
            playTrack (position);

            String eventKey = getEventKey();
            if (eventKey != null)
            {
                String activityTitle = getActivityTitleForAnalytics();
            }
        }
    }

    
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, final int position)
    {
        // Builds the per-track menu, where the group id picks the action and the item id is the
        // track position. Sound entries depend on the feature switches, the ringtone entry also on
        // telephony, the download entries on the cache record, and the playback entries on whether
        // this track is the service's current one.
        if (playlist == null || !playlist.isValidIndex (position))
        {
            return;
        }
        
        AudioItem item = playlist.getItem (position);
        if (item != null)
        {
            String title = item.title;
            menu.setHeaderTitle (title);
            menu.add (TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle (R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneCapable())
        {
            menu.add (RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add (NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add (ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add (SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }

        // The track is on deck when the service holds a playlist with the same content and this
        // position is that playlist's current index.
        boolean onDeck = audioService != null && playlist.isSameAs (audioService.getPlaylist()) && playlist.isCurrentIndex (position);
        String key = item != null ? item.uri : null;
        boolean cached = audioCacheService != null && audioCacheService.isCached (key);
        // Null when no cache service is bound or the track has no cache record; the track then
        // counts as not downloading.
        CacheItem.CacheStatus cacheStatus = audioCacheService != null && audioCacheService.hasItem (key) ? audioCacheService.getCacheItem (key).status : null;
        boolean downloading = cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
        // Download entries appear only for downloadable, non-live tracks that are neither cached
        // nor already queued or downloading. Example: a queued track gets Cancel download instead
        // of the two download entries.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
            menu.add (DOWNLOAD_AND_PLAY_MENU_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add (DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add (CANCEL_DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // At most one play entry appears: on deck and paused gives Play; not on deck, or on deck
        // and stopped, gives Play track; on deck and playing gives neither, only Pause and Stop.
        if (onDeck && audioService.isPaused()) {
            menu.add (PLAY_MENU_GROUP, position, 0, R.string.audio_context_menu_play);
        } else if (!onDeck || !audioService.isPlaying()) {
            menu.add (PLAY_TRACK_MENU_GROUP, position, 0, R.string.audio_context_menu_play_track);
        }
        if (onDeck && audioService.isPlaying()) {
            menu.add (PAUSE_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
        }
        if (onDeck && !audioService.isStopped()) {
            menu.add (STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
        }
        // Seek to start is offered for the track on deck and for any track with a cache record, so
        // a stored progress can be reset without playing the track.
        if (audioService != null && (onDeck || cacheStatus != null)) {
            menu.add (SEEK_TO_START_MENU_GROUP, position, 0, R.string.audio_context_menu_seek_to_start);
        }
        if (cached) {
            menu.add (DELETE_CACHE_MENU_GROUP, position, 0, R.string.audio_context_menu_delete_cache);
        }
    }
    

    @Override
    protected void onPause()
    {
        // Saves the first visible row and the player state before the screen may be destroyed.
        super.onPause();
        
        // Remember the index of the visible item so we can restore it
        // later.
        saveListState();
        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change follows.
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The system calls this only when the activity is re-created for a configuration change,
        // so the flag marks exactly that case.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the task and clearing pendingAudioItem keeps a late metadata result from
        // opening a dialog on this finished activity; any saved instance state has already
        // captured the pending item by now.
        if (metadataTask != null) {
            metadataTask.cancel (true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        
        // onStop has already unbound the service; dropping the reference makes anything still
        // running treat the service as unavailable.
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void onStart()
    {
        // Binds the player with the START action and player type 0 and binds the cache service,
        // each only when not already bound or pending, registers the three receivers, and
        // refreshes the controls, which show the idle state until the player connects.
        super.onStart();

        streamType = PodcastPreferences.getStreamingMode (this);
        
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.audio.action.START", null, this, AudioService.class);
            intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.PLAYER_TYPE", 0);
            bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService (new Intent (this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            // All five actions go to one receiver, which ignores them unless the service holds our
            // playlist.
            IntentFilter filter = new IntentFilter ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.broadcast.STATE_CHANGED");
            filter.addAction ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.broadcast.POSITION_CHANGED");
            filter.addAction ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.broadcast.TRACK_CHANGED");
            filter.addAction ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver (audioServiceReceiver, filter);
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver (setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver (playlistManagerReceiver, filter);
        }
        
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        // A manager-backed playlist is saved on every stop unless the manager is already saving or
        // expanding, in which case no second request is sent.
        if (playlistExpandable && !Audio470084_PlaylistManager.isSavingOrExpanding (this)) {
            savePlaylist();
        }

        // Cancelling stops the item loop at its next isCancelled check and suppresses the list
        // redraw in onPostExecute.
        if (playbackSyncTask != null)
        {
            playbackSyncTask.cancel (true);
            playbackSyncTask = null;
        }
        // Unbinding whenever a bind was requested, even before the connection arrived, releases a
        // pending bind too; both flags are reset so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService (playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService (cacheConnection);
            cacheServiceBound = false;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again, and a progress poll
        // still scheduled finds no seek bar and stops.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears the deferred progress request.
        hideRefreshMenu();
    }
    
    @Override
    public void onClick (View v)
    {
        // Dispatches every control click by view id. Play, pause and stop need a known service and
        // otherwise do nothing; previous and next go to the service only while it holds our
        // playlist, and otherwise just move our own cursor and redraw the list; shuffle toggles
        // and repeat cycles.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService == null)
            {
                return;
            }
            
            // Play hands our playlist over and starts at its current index, or at 0 without a
            // playlist, so the service switches to this list even when it was playing another.
            audioService.setPlaylist (playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.PLAYER_TYPE", 0);
            startService (intent);

            String eventKey = getEventKey();
            if (eventKey != null) {
                String activityTitle = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService == null)
            {
                return;
            }
            
            Intent intent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
            startService (intent);
        }
        else if (id == R.id.stop)
        {
            if (audioService == null)
            {
                return;
            }

            Intent intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
            startService (intent);
        }
        else if (id == R.id.prev)
        {
            // Example: the service plays another list, so Previous only moves this list's current
            // index and highlighted row, and the next Play starts from there.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent (audioService.getPreviousAction(), null, this, audioService.getClass());
                startService (intent);
            }
            else {
                if (playlist == null) {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
                startService (intent);
            }
            else {
                if (playlist == null) {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.advance (Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL is
            // treated as on and switched off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode (shuffleMode, getString (R.string.audio_shuffle_is_on));
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode (shuffleMode, getString (R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step storing the
            // mode and showing a toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode (repeatMode, getString (R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode (repeatMode, getString (R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode (repeatMode, getString (R.string.repeat_is_off));
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    private void showToast (String text)
    {
        // Empty or null text shows nothing; otherwise the one Toast is created on first use and
        // only its text is replaced afterwards.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText (text);
                toast.show();
            }
        }
    }

    private void startBlinking()
    {
        // The running flag keeps a second call from posting the blink runnable twice; the runnable
        // itself toggles the current time view.
        if (progressBlinker != null)
        {
            Blinker blinker = progressBlinker;
            if (!blinker.running)
            {
                blinker.handler.postDelayed (blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }
    
    private void stopBlinking()
    {
        // Stopping also forces the current time visible, since the blink may have left it hidden;
        // without a cached time view nothing is stopped and running stays as it was.
        if (progressBlinker != null)
        {
            if (currentTimeView != null)
            {
                Blinker blinker = progressBlinker;
                blinker.handler.removeCallbacks (blinker.runnable);
                blinker.running = false;
                // Don't clear the reference so we can start/stop it.
                currentTimeView.setVisibility (View.VISIBLE);
            }
        }
    }

    private void refreshPlayerUi()
    {
        // Brings the seek bar, times, title and play/pause buttons in line with the service.
        // Without a service, or when the service holds another playlist, everything is reset to
        // zero and the no_track title; otherwise range and position come from the service once it
        // is prepared, and polling starts while it plays. A layout without a seek bar skips all of
        // it.
        seekBar = (SeekBar)findViewById (R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled (false);
                seekBar.setProgress (0);
                updatePlayPauseButtons (false);
                setCurrentTimeText ("0:00");
                setTotalTimeText ("0:00");
                setTrackTitle (getString (R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled (true);
                if (audioService.isPrepared())
                {
                    // The seek bar range is the track duration, in the same units as
                    // getCurrentPosition, so progress and the time texts stay consistent.
                    seekBar.setMax (audioService.getDuration());
                    
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title was set, or the title is no_track, so a more specific text
                    // already shown, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals (getString (R.string.no_track)))
                    {
                        setTrackTitle (audioService.getNowPlayingText());
                    }
                    
                    int current = audioService.getCurrentPosition();
                    // -1 means no position is known, and both the bar and the text then show the
                    // start.
                    if (current != -1) {
                        seekBar.setProgress (current);
                        String currentTime = TimeFormatter.format (current);
                        setCurrentTimeText (currentTime);
                    }
                    else
                    {
                        seekBar.setProgress (0);
                        setCurrentTimeText ("0:00");
                    }
                    
                    int total = audioService.getDuration();
                    if (total != -1) {
                        String totalTime = TimeFormatter.format (total);
                        setTotalTimeText (totalTime);
                    }
                    else
                    {
                        setTotalTimeText ("0:00");
                    }
                    
                    // Starts the once-a-second poll; progressUpdater keeps rescheduling itself
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed (progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress (0);
                }
                
                // A fresh listener is set on each refresh. Only user drags seek the player, and
                // only while the service holds our playlist; the time text follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo (progress);
                            }
                            
                            String currentTime = TimeFormatter.format (progress);
                            setCurrentTimeText (currentTime);
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar)
                    {
                    }
                    
                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar)
                    {
                    }
                });
                
                updatePlayPauseButtons (audioService.isPlaying());
            }
        }
    }
    
    private void setTrackTitle (String text)
    {
        // Records the text in statusText before touching the view, so the state save and later
        // title checks see it even when the view is missing.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById (R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    
    private void setCurrentTimeText (String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById (R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText (String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById (R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    
    private boolean isPlayingThisPlaylist()
    {
        // Means the service holds a playlist with the same content as ours, whether it is playing,
        // paused or stopped; it is false when either playlist is missing.
        return (audioService != null
                && playlist != null
                && playlist.isSameAs (audioService.getPlaylist()));
    }
    
    /**
     * Toggles the current time view's visibility on each run, giving the blink shown while
     * playback is paused; startBlinking and stopBlinking schedule and remove it.
     */
    private Blinker progressBlinker
            = new Blinker (new Runnable()
            {
                @Override
                public final void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    
    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * the service plays and the seek bar is set, so it ends by itself after a pause, a stop or
     * onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            
            if (seekBar != null)
            {
                int current = audioService.getCurrentPosition();
                if (current != -1)
                {
                    seekBar.setProgress (current);
                    String currentTime = TimeFormatter.format (current);
                    setCurrentTimeText (currentTime);
                }
                else
                {
                    // A -1 position is passed straight to the seek bar, which clamps progress to
                    // its range, while the text shows 0:00.
                    seekBar.setProgress (current);
                    setCurrentTimeText ("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed (progressUpdater, 1000);
                }
            }
        }
    };
    
    private ImageButton getPlayButton()
    {
        // Looks the button up once and caches it in the field shared with onCreate and
        // updatePlayPauseButtons.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        return playButton;
    }
    
    private ImageButton getPauseButton()
    {
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        return pauseButton;
    }

    private void updatePlayPauseButtons (boolean playing)
    {
        // The pause button shows only when the service is playing and holds our playlist; in every
        // other case the play button shows. Example: the service plays another list, so playing is
        // true but wantPause is false and Play stays visible.
        boolean wantPause = playing && isPlayingThisPlaylist();
        
        playButton = getPlayButton();
        if (playButton != null)
        {
            if (wantPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        pauseButton = getPauseButton();
        if (pauseButton != null)
        {
            if (wantPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void requestWriteSettings (int type, int index)
    {
        // First step of a sound request when the write-settings grant is missing. The request is
        // stored in the pending fields and a dialog explains it; OK opens the system
        // write-settings screen for this package with request code 50, which onActivityResult
        // resumes, while Cancel or dismissal clear the pending fields.
        pendingRequestCode = type;
        pendingRequestIndex = index;

        String message = getString (R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData (Uri.parse("package:com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra"));
                        startActivityForResult (intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        };

        showConfirmDialog (message, listener, cancelListener);
    }

    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener handles both buttons and tells them apart by its which argument; the cancel
        // listener covers back-press and outside-touch dismissal.
        AlertDialog.Builder builder = new AlertDialog.Builder (this)
                .setMessage (message)
                .setPositiveButton (android.R.string.ok, listener);
        builder.setNegativeButton (android.R.string.cancel, listener);
        builder.setOnCancelListener (cancelListener)
                .create().show();
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService (Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as capable; only a phone type of none rules ringtones
        // out.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updateRefreshMenu()
    {
        // Expanding the refresh action view shows the in-progress state; before the menu item
        // exists, the request is stored for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView (refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Remember to do it once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView (refreshMenuItem);
        }
        // Also clears the deferred request, so a menu created later does not show progress for an
        // expansion that has ended.
        startProgressWhenReady = false;
    }

    private void expandPlaylist()
    {
        // Start the PlaylistManager, which does the expansion work in the background.

        // Create an intent to start our PlaylistManager.
        Intent intent = new Intent ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470084_PlaylistManager.class);
        
        // Create a playlist expander and tell the playlist manager where
        // to find the information it needs to create a playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        // Starts a background expansion in the playlist manager. A template playlist without
        // tracks goes through the manager's static slot, while the track data travels as the four
        // string-array resource ids, along with the JSON file name and a save-after-expanding
        // flag; the outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
        expander.path = "Audio470084/playlist_899010_702461_470084";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // Make the playlist available to the PlaylistManager. The PlaylistManager
        // will pick it up when it receives our intent.
        Audio470084_PlaylistManager.setCurrentPlaylist (expander.build());

        intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470084_track_files);
        intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470084_track_titles);
        intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470084_track_descriptions);
        intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470084_track_types);
        intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.FILENAME", "Audio470084_playlist.json");
        intent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService (intent);

        // Progress stays on the refresh action until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status hides it.
        updateRefreshMenu();
    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // Get and check the id of the context menu item
        int id = item.getItemId();
        // Runs the action chosen from a track's context menu: the group id picks the action and
        // the item id is the track position. Each handled group ends with true whether or not it
        // found something to do; only unknown groups and items with id -1 go to the base class.
        if (id == -1)
        {
            return super.onContextItemSelected (item);
        }
        
        // Get and check the group id of the context menu item
        int groupId = item.getGroupId();
        
        Intent intent = null;

        switch (groupId)
        {
        case RINGTONE_MENU_GROUP:
            if (ringtoneEnabled) {
                // Sounds need two grants: write-settings, checked here, and storage, checked
                // inside setSoundWithPermission. Without write-settings the request waits on the
                // settings screen and resumes in onActivityResult.
                if (canWriteSettings()) {
                    setSoundWithPermission (REQUEST_RINGTONE, id);
                } else {
                    requestWriteSettings (REQUEST_RINGTONE, id);
                }
            }
            break;

        case NOTIFICATION_MENU_GROUP:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission (REQUEST_NOTIFICATION, id);
                } else {
                    requestWriteSettings (REQUEST_NOTIFICATION, id);
                }
            }
            break;

        case ALARM_MENU_GROUP:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission (REQUEST_ALARM, id);
                } else {
                    requestWriteSettings (REQUEST_ALARM, id);
                }
            }
            break;
            
        case SHARE_MENU_GROUP:
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem (id);
                    if (audioItem != null) {
                        String stringToShare = describeItem (audioItem);
                        // An empty description, from an item with neither title nor address, falls
                        // back to a generic listening-to text naming this screen.
                        if (stringToShare.length() == 0) {
                            stringToShare = getString (R.string.listening_to, ActivityNames.getName (this, activityIndex));
                        }

                        intent = new Intent (android.content.Intent.ACTION_SEND);
                        intent.setType ("text/plain");
                        intent.putExtra (android.content.Intent.EXTRA_TEXT, stringToShare);
                    }
                    else {
                        Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity (intent);
                    return true;
                }
            }
            break;

        case TRACK_INFO_MENU_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem (id);
                if (audioItem != null) {
                    // The progress dialog does the work: onPrepareDialog starts the metadata
                    // request for pendingAudioItem, and the result replaces it with the track info
                    // dialog.
                    pendingAudioItem = audioItem;
                    showDialog (DIALOG_PROGRESS);
                }
            }
            break;
        
        case DOWNLOAD_AND_PLAY_MENU_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem (id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Two request codes are drawn, one per PendingIntent, because PendingIntents
                    // that differ only in their extras would otherwise match each other and share
                    // one set of extras.
                    int requestCode = RequestCodes.next();
                    
                    // Set up the intent we want to run when the download completes.
                    Playlist currentList = playlist;
                    String trackTitle = audioItem.title;
                    // This play intent is run later by the cache service when the download ends;
                    // it carries the track index, the playlist id, the manager prefix, the title
                    // when non-empty and a PendingIntent that loads the saved playlist.
                    Intent playIntent = new Intent ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.TRACK_INDEX", id);
                    playIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.PLAYER_TYPE", 0);
                    if (currentList != null) {
                        playIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.PLAYLIST_ID", currentList.id);
                    }
                    playIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.PLAYLIST_MANAGER_PREFIX", Audio470084_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio470084_PlaylistManager.createLoadIntent (this, "Audio470084_playlist.json");
                    playIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService (this, RequestCodes.next(), loadIntent, 0));

                    // Turn the intent into a pending intent (this is all necessary because we're passing it
                    // to another service, which is going to use it at a later time).
                    PendingIntent pendingIntent = PendingIntent.getService (this, requestCode, playIntent, 0);

                    // The bound cache service is called directly; otherwise the same download is
                    // requested by intent, with the auto-play flag and the play PendingIntent as
                    // extras.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download (audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.AUTOPLAY", true);
                            downloadIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService (downloadIntent);
                        }
                        String eventKey = getEventKey();
                        if (eventKey != null) {
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    else {
                        Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            
        case DOWNLOAD_MENU_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem (id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null) {
                        // A plain download without auto-play; the intent route sends AUTOPLAY
                        // false explicitly.
                        audioCacheService.download (audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.AUTOPLAY", false);
                        startService (downloadIntent);
                    }
                }
            }
            break;

        case CANCEL_DOWNLOAD_MENU_GROUP:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem (id);

                // If the item is downloading, ask the FileDownloader to cancel it.
                if (audioItem != null) {
                    AudioCacheService cacheService = audioCacheService;
                    String fromUri = audioItem.uri;
                    // A cancel goes out only when the cache record says QUEUED or DOWNLOADING; it
                    // is sent to FileDownloader with the request time and the current cache name.
                    if (cacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                        // Check the file's status
                        CacheItem.CacheStatus cacheStatus = cacheService.cacheMap.getStatus (fromUri);
                        if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                            Intent downloadIntent = new Intent ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                            downloadIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.FROM_URI", fromUri);
                            downloadIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.TIMESTAMP", System.currentTimeMillis());
                            downloadIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                            cacheService.startService (downloadIntent);
                        }
                    }
                }
            }
            break;

        case PLAY_MENU_GROUP:
        case PLAY_TRACK_MENU_GROUP:
        {
            // Both play entries go through playTrack with the track's position.
            playTrack (id);
            String eventKey = getEventKey();
            if (eventKey != null) {
                String activityTitle = getActivityTitleForAnalytics();
            }
            break;
        }
            
        case PAUSE_MENU_GROUP:
            if (audioService != null && playlist != null) {
                // Avoid enabling pause on a track that's not playing.
                boolean isPlayingThisTrack = playlist.isSameAs (audioService.getPlaylist()) && playlist.isCurrentIndex (id);
                if (isPlayingThisTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume (false);
                    Intent pauseIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                    startService (pauseIntent);
                    return true;
                }
            }
            break;
            
        case STOP_MENU_GROUP:
            if (audioService != null && playlist != null) {
                // Avoid enabling stop on a track that's not playing.
                boolean isPlayingThisTrack = playlist.isSameAs (audioService.getPlaylist()) && playlist.isCurrentIndex (id);
                if (isPlayingThisTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume (false);
                    Intent stopIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                    startService (stopIntent);
                    return true;
                }
            }
            break;
            
        case SEEK_TO_START_MENU_GROUP:
            if (audioService != null && playlist != null) {
                // Only seek the player itself when it is playing this track.
                boolean isPlayingThisTrack = playlist.isSameAs (audioService.getPlaylist()) && playlist.isCurrentIndex (id);
                // doUpdate records whether a stored progress was reset, the only case that needs a
                // list redraw.
                boolean doUpdate = false;
                if (isPlayingThisTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume (false);
                    audioService.seekTo (0);
                    
                    if (audioCacheService != null) {
                        // Example: with the service on this track, the player seeks to 0 and the
                        // stored progress for the item key is reset; for another track with a
                        // cache service, only the stored progress is reset; for another track
                        // without a cache service nothing happens and true is still returned.
                        audioCacheService.setProgress (playlist.getItemKey (id), 0);
                    }
                    doUpdate = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress (playlist.getItemKey (id), 0);
                    doUpdate = true;
                }
                
                if (doUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case DELETE_CACHE_MENU_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem (id);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        // Returns at once; the cache service, or the intent sent to it, performs
                        // the deletion.
                        audioCacheService.delete (audioItem.uri);
                        return true;
                    }
                    else {
                        Intent removeIntent = new Intent ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        removeIntent.putExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.FROM_URI", audioItem.uri);
                        startService (removeIntent);
                        return true;
                    }
                }
            }
            break;
            
        default:
            return super.onContextItemSelected (item);
        }


        return true;
    }


    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; older versions have no runtime check for
        // this grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void setSoundWithPermission (int type, int index)
    {
        // Second step of a sound request, needing storage write permission. When it is granted,
        // the sound is set at once and the pending fields are cleared; otherwise the pending
        // fields stay set, so onRequestPermissionsResult can finish the request after the user
        // answers.
        pendingRequestCode = type;
        pendingRequestIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission (this, permission)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, usually after an earlier refusal, a dialog
            // explains it first and its OK button then makes the actual request with the stored
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, permission))
            {
                // Explain why the permission is needed before asking for it.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions (Audio470084.this, new String[] {permission}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };

                showConfirmDialog (message, listener, cancelListener);
            }
            else
            {
                // Request the permission. The result will be received
                // in the Activity's onRequestPermissionResult method.
                ActivityCompat.requestPermissions (this, new String[] {permission}, type);
            }
        }
        else
        {
            // Perform the action
            switch (type) {
                // Each request code maps to one RingtoneManager type; any other code sets nothing
                // but still clears the pending fields.
                case REQUEST_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setRingtone (index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setRingtone (index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] results)
    {
        // Finishes a storage permission request using the stored track index. A cancelled request
        // delivers empty arrays, which count as refused; both pending fields are cleared
        // afterwards in every case.
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // Return from the write-settings screen opened by requestWriteSettings. The result
                // code is not consulted; the grant is checked again, and when it is held the
                // stored request resumes at the storage permission step.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestIndex != -1)
                    {
                        setSoundWithPermission (pendingRequestCode, pendingRequestIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static String getEventKey()
    {
        // Always returns "audio_event" and never null.
        return "Audio".toLowerCase() + "_event";
    }


    private boolean hasNewHtml (String html)
    {
        // True for any non-null address other than lastBadHtml, the last live-stream address whose
        // metadata came back empty; onPrepareDialog uses it to skip a repeated request to that
        // stream.
        return (html != null && !html.equals (lastBadHtml));
    }


    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps the current icon and uses the primary colour; SEQUENTIAL and anything else
        // reset the icon and use the accent colour.
        int paint = accentColor;
        
        ImageButton button = (ImageButton)findViewById (R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode) {
                case SHUFFLE:
                    paint = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable (getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
                    paint = accentColor;
                    break;
            }
        
            button.setColorFilter (paint, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Only ONE_TRACK switches to the repeat-one icon; the final filter tints ONE_TRACK and
        // ALL_TRACKS with the primary colour and OFF with the accent colour.
        int paint = accentColor;
        
        ImageView indicator  = (ImageView)findViewById (R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
                    paint = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_one_black_24dp));
                    paint = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter (ThemeUtils.resolveColor (this, R.attr.colorPrimary));
                    paint = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
                    paint = accentColor;
                    break;
            }
            
            indicator.setColorFilter (paint, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Applies a shuffle mode to our playlist and then to the service's playlist, updates the
        // indicator, stores the mode under PLAYLIST_MODE and shows the optional toast. Turning
        // shuffle on reshuffles our list on every call.
        Playlist listToUse = playlist;
        if (listToUse != null)
        {
            listToUse.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                listToUse.shuffle();
            }
        }
        // Make sure the state is passed to the player's active playlist, if different
        listToUse = audioService != null ? audioService.getPlaylist() : null;
        if (listToUse != null) {
            listToUse.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                Playlist ourList = playlist;
                boolean makeNewShuffle = true;
                // The service's list reuses our shuffle order when its item count matches the
                // order's size or it has no items, so both lists step through tracks in the same
                // order. Example: our order has 12 entries and the service list 12 items, so the
                // order is copied; with 10 items the service list is shuffled on its own.
                if (ourList != null && ourList.shuffleOrder != null)
                {
                    if (listToUse.items == null || listToUse.items.size() == 0 || ourList.shuffleOrder.size() == listToUse.items.size())
                    {
                        listToUse.shuffleOrder = new ArrayList<> (ourList.shuffleOrder);
                        makeNewShuffle = false;
                    }
                }
                if (makeNewShuffle)
                {
                    listToUse.shuffle();
                }
            }
        }
        updateShuffleIndicator (shuffleMode);
        
        // Store the pref for the future
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by constant name, so getShuffleMode must read it back with valueOf and a
                // renamed constant would no longer match stored values.
                editor.putString ("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears.
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0)
        {
            showToast (toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference wins; the playlist's and then the service's mode are consulted
        // only if no preferences object is available. With nothing stored the result is OFF, and a
        // stored name matching no RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf (repeatModeName);
        }
        if (repeatMode == null)
        {
            repeatMode = playlist != null ? playlist.repeatMode
                : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf (shuffleModeName);
        }
        if (shuffleMode == null)
        {
            shuffleMode = playlist != null ? playlist.shuffleMode
                : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }


    private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastText)
    {
        // Applies the mode to the service and to our playlist, which may be separate instances,
        // updates the indicator and stores the mode under REPEAT_MODE; the toast is optional.
        if (audioService != null)
        {
            audioService.setRepeatMode (repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator (repeatMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString ("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0)
        {
            showToast (toastText);
        }
    }
    
    private void saveListState()
    {
        // Stores the first completely visible row, the playlist's player state name and its
        // current index in this activity's own preferences.
        if (layoutManager == null) {
            return;
        }

        // Remember the index of the visible item so we can restore it
        // later. We obtain the index by looking at the first item wholly
        // visible (i.e., not clipped) at the top of the list.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is completely visible, for example with an empty list, and is stored as
        // 0 so the restore in refreshPlaylistView scrolls to the top.
        if (firstVisibleItem == -1)
        {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt ("listIndex", firstVisibleItem);
                if (playlist != null) {
                    editor.putString ("playerState", playlist.playerState.name());
                    editor.putInt ("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the track the service is
     * currently playing selected when both playlists have the same content.
     */
    private void syncServicePlaylist (Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        // With no service playlist the new playlist is handed over directly; otherwise our current
        // list is compared field by field with the service's.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            Playlist.beginCompare();
            Playlist ourPlaylist = playlist;
            boolean isSame = true;
            // The same instance counts as identical; for different instances, all ten listed
            // fields must match. The instanceof test is false only when our playlist is null,
            // which also counts as different.
            if (ourPlaylist != serviceList)
            {
                if (ourPlaylist instanceof Playlist)
                {
                    if (!ObjectUtils.areEqual (serviceList.name, ourPlaylist.name)
                            || !ObjectUtils.areEqual (serviceList.id, ourPlaylist.id)
                            || !ObjectUtils.areEqual (serviceList.sourceClass, ourPlaylist.sourceClass)
                            || !ObjectUtils.areEqual (serviceList.folder, ourPlaylist.folder)
                            || !ObjectUtils.areEqual (serviceList.shuffleMode, ourPlaylist.shuffleMode)
                            || !ObjectUtils.areEqual (serviceList.updateMode, ourPlaylist.updateMode)
                            || !ObjectUtils.areEqual (serviceList.repeatMode, ourPlaylist.repeatMode)
                            || !ObjectUtils.areEqual (serviceList.expanded, ourPlaylist.expanded)
                            || !ObjectUtils.areEqual (serviceList.items, ourPlaylist.items)
                            || !ObjectUtils.areEqual (serviceList.shuffleOrder, ourPlaylist.shuffleOrder))
                    {
                        isSame = false;
                    }
                }
                else
                {
                    isSame = false;
                }
            }

            if (!isSame)
            {
                // When they differ, the new playlist is handed over only if it has the same
                // content as the service's; otherwise the method returns and the service keeps its
                // own list.
                if (!serviceList.isSameAs (newPlaylist))
                {
                    return;
                }

                int playingIndex = serviceList.getCurrentIndex();
                // The service list's current index is carried over when its item there is the one
                // the service is playing; otherwise the playing item is searched for in the new
                // list, first by equals and then by address ignoring case. Example: the playing
                // item's address is found at index 2 of the new list, so the new list's current
                // index becomes 2.
                if (playingIndex == -1 || !AudioItem.same (serviceList.getItem (playingIndex), audioService.getCurrentItem()))
                {
                    // Try to find the player's current track in the new playlist.
                    AudioItem playingItem = audioService.getCurrentItem();
                    playingIndex = -1;
                    if (playingItem != null)
                    {
                        if (newPlaylist.items != null)
                        {
                            int size = newPlaylist.items.size();
                            for (int index = 0; index < size; index++)
                            {
                                if (playingItem.equals (newPlaylist.items.get (index)))
                                {
                                    playingIndex = index;
                                    break;
                                }
                            }
                        }

                        // If we still haven't found it, try matching just by URI.
                        if (playingIndex == -1)
                        {
                            String uri = playingItem.uri;
                            if (newPlaylist.items != null && uri != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++)
                                {
                                    if (uri.equalsIgnoreCase (newPlaylist.items.get (index).uri))
                                    {
                                        playingIndex = index;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index that is still -1 or out of range leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex (playingIndex))
                {
                    newPlaylist.setCurrentIndex (playingIndex);
                }
            }

            // The player's state is copied onto the new list so rows can show what the service is
            // doing.
            newPlaylist.playerState = audioService.getState();
        }
        // Handing over also resets the start position, as in the other hand-over paths.
        audioService.setPlaylist (newPlaylist);
        audioService.startPosition = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Checks the radio items that match the stored shuffle and repeat modes each time the menu
        // is shown; items missing from the menu are skipped.
        MenuItem sub = menu.findItem (R.id.shuffle_mode);
        if (sub != null)
        {
            SubMenu shuffleMenu = sub.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = shuffleMenu.findItem (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked (true);
                }
            }
        }

        sub = menu.findItem (R.id.repeat_mode);
        if (sub != null)
        {
            SubMenu repeatMenu = sub.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the Off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem (menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked (true);
                }
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate (R.menu.audio_list_options_menu, menu);

        // Show the share button as an action, or remove it
        MenuItem item;
        // Share is pinned to the toolbar with its icon, or removed when shareVisible is off.
        if (shareVisible) {
            item = menu.findItem (R.id.share);
            if (item != null) {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon (R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem (R.id.share);
        }

        // The refresh item is kept only for manager-backed playlists; its reference is what
        // updateRefreshMenu and hideRefreshMenu act on, and a deferred progress request is applied
        // now that it exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem (R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }


        return super.onCreateOptionsMenu (inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads content ads into the same container that onCreate filled.
        LinearLayout contentLayout = (LinearLayout)findViewById (R.id.contentAdLayout);
        ContentAds.load (this, contentLayout);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Handles the options menu. Repeat items need a playlist, refresh saves the scroll
        // position before expanding, go-to-current-track only shows a message, and share builds a
        // text from what is playing. Shuffle items leave handled false, so the result comes from
        // the base class.
        boolean handled = false;

        switch (item.getItemId())
        {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

                case R.id.shuffle_mode_off:
                    setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

                case R.id.shuffle_mode_on:
                    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // Saving first lets refreshPlaylistView return to this row when the expanded list
                // arrives.
                saveListState();
                expandPlaylist();
                String eventKey = getEventKey();
                if (eventKey != null) {
                    String activityTitle = getActivityTitleForAnalytics();
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                    startService (intent);
                }
                handled = true;
                break;

            case R.id.share:
                String stringToShare = "";
                // Share text: while the service is prepared, the now-playing text unless it is
                // no_track, plus the item address when the item is remote; otherwise the described
                // current item of our list; otherwise the generic text naming this screen.
                // Example: now-playing text T for a remote item at address u gives the
                // listening_to text for T, a space, then u.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals (getString (R.string.no_track))) {
                        stringToShare = getString (R.string.listening_to, nowPlaying);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    boolean showUrl = playingItem != null && playingItem.isRemote();
                    if (showUrl) {
                        if (stringToShare.length() > 0) {
                            stringToShare = stringToShare + " ";
                        }
                        stringToShare = stringToShare + playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    stringToShare = describeItem (playlist.getCurrentItem());
                }
                if (stringToShare.length() == 0) {
                    stringToShare = getString (R.string.listening_to, ActivityNames.getName (this, activityIndex));
                }

                Intent intent = new Intent (android.content.Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra (android.content.Intent.EXTRA_TEXT, stringToShare);
                startActivity (intent);
                handled = true;
                break;

        }

        if (!handled) {
            if (super.onOptionsItemSelected (item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Sets the specified track as a sound.
     *
     * @param index the index of the track in the playlist
     * @param type the RingtoneManager type of the sound
     */
    private void setRingtone(int index, int type) {
        // Needs mounted external storage, a valid track and, for ringtones only, telephony; live
        // streams are refused with a message naming the sound type. The work goes to
        // SetRingtoneService with the item, the playlist folder and the type, and
        // SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR broadcasts.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Kick off the SetRingtoneService.
                        Intent intent = new Intent (this, SetRingtoneService.class);
                        intent.putExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else {
            String typeName = getSoundTypeName(type);
            Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        int nameResId = 0;
        // Maps the three RingtoneManager types to their display names; any other type throws
        // IllegalArgumentException, and the callers here pass only those three.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return getString (nameResId);
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences holding the shuffle and repeat modes; separate from getPreferences,
        // which holds the list position and player state.
        return getSharedPreferences ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * View of the track info dialog, replaced whenever onCreateDialog builds that dialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, restored in onPrepareDialog and reset to 0 for
     * each new result.
     */
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog (int id)
    {
        // Managed dialogs are built once per id and reused through onPrepareDialog until
        // removeDialog discards them. The track info dialog clears showingTrackInfo when confirmed
        // or cancelled; cancelling the progress dialog also cancels a running metadata request.
        switch (id) {

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder (this);
                builder.setTitle (R.string.track_info_dialog_title);
                return builder
                        .setView (trackInfoView)
                        .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener (new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage (getString(R.string.getting_track_info));
                progress.setIndeterminate (true);
                progress.setOnCancelListener((new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Without a running task, cancelling only dismisses the dialog, which
                        // stays built for reuse.
                        if (metadataTask != null) {
                            metadataTask.cancel (true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog (DIALOG_PROGRESS);
                        }
                    }
                }));
                return progress;

            default:
                return super.onCreateDialog (id);
        }
    }

    /**
     * Contents of the track info dialog, filled by fillTrackInfo and saved across re-creation; an
     * empty or null field hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    String trackGenre, trackComment;

    // Called by TrackInfoLoadListener, TrackInfoExpandListener and ShowEmptyTrackInfo.
    static void showTrackInfoWithoutMetadata (Audio470084 owner, AudioItem item, PlaylistResult result)
    {
        // Opens the track info dialog with empty metadata, so only the item's own title and
        // description appear.
        owner.showTrackInfo (item, ShoutcastMetadata.empty());
    }

    static void clearMetadataTask (Audio470084 owner)
    {
        owner.metadataTask = null;
        owner.pendingAudioItem = null;
    }

    static void resetTrackInfoScroll (Audio470084 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    static void clearYearAndShoutcast (Audio470084 owner)
    {
        // Empty strings hide the year and stream sections the next time the dialog is prepared.
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate; both
     * sides must use the same strings.
     */
    private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String KEY_STATUS_TEXT = "StatusText";


    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        // For the track info dialog it copies the stored fields into the view; for the progress
        // dialog it starts fetching metadata for pendingAudioItem, and the result later replaces
        // the progress dialog with the track info dialog.
        super.onPrepareDialog (id, dialog);

        // If we're showing the track info dialog, fill it in. Otherwise, just try
        // to get the info.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            // Set the dialog text
            TextView textView = (TextView)trackInfoView.findViewById (R.id.title_text);
            // The title falls back to the track_has_no_title string, so this line is never left
            // empty.
            if (textView != null) {
                String trackTitle = "";
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    trackTitle = trackInfoTitle;
                } else {
                    trackTitle = getString (R.string.track_has_no_title);
                }
                textView.setText (trackTitle);
            }

            // Each section's heading, divider line and text are shown or hidden together,
            // depending only on whether its field has text; a missing view is skipped.
            View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
            View artistLine = trackInfoView.findViewById (R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById (R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility (View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility (View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText (trackInfoArtist);
                    textView.setVisibility (View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility (View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility (View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility (View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById (R.id.album_heading);
            View albumLine = trackInfoView.findViewById (R.id.album_line);
            textView = (TextView)trackInfoView.findViewById (R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility (View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility (View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText (trackInfoAlbum);
                    textView.setVisibility (View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility (View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility (View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility (View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById (R.id.year_heading);
            View yearLine = trackInfoView.findViewById (R.id.year_line);
            textView = (TextView)trackInfoView.findViewById (R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility (View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility (View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText (trackInfoYear);
                    textView.setVisibility (View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility (View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility (View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility (View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility (View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility (View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText (trackInfoShoutcast);
                    textView.setVisibility (View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility (View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility (View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility (View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById (R.id.description_line);
            textView = (TextView)trackInfoView.findViewById (R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility (View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility (View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText (trackInfoDescription);
                    textView.setVisibility (View.VISIBLE);
                    // The scroll is posted, so it runs after the dialog has laid out the new
                    // description text.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post (new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo (0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility (View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility (View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility (View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Live streams are asked for status only if their address did not yield empty metadata
            // last time; otherwise the item's own info is shown at once. An empty or null result
            // records the address in lastBadHtml.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Only ask the stream again if it didn't fail the last time
                    if (hasNewHtml (audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        MetadataTask.Listener shoutcastListener = new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataRetrieved (ShoutcastMetadata metadata)
                            {
                                // Empty metadata is recognised by identity with the shared empty
                                // instance, so only that exact object counts as empty.
                                if (metadata == null || metadata == ShoutcastMetadata.empty())
                                {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo (audioItem, metadata);
                            }
                        };
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask (shoutcastListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute (new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo (audioItem, ShoutcastMetadata.empty());
                    return;
                }

                // Other items use the asset reader when the item is an asset and the address
                // reader otherwise; both report through the same listener.
                pendingAudioItem = audioItem;
                MetadataTask.Listener listener = new MetadataTask.Listener()
                {
                    @Override
                    public void onMetadataRetrieved (ShoutcastMetadata metadata)
                    {
                        showTrackInfo (audioItem, metadata);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask (listener);
                    metadataTask = assetTask;
                    try
                    {
                        String fileName = audioItem.uri;
                        String audioFolder = playlist.folder;
                        // Example: folder f and item address a.mp3 give the asset path f/a.mp3; a
                        // null or empty folder leaves a.mp3.
                        String path = audioFolder != null && !"".equals (audioFolder) ? audioFolder + "/" + fileName : fileName;
                        assetTask.execute (new AssetFileDescriptor[] { getAssets().openFd (path) });
                        return;
                    } catch (IOException e) {
                        // A missing asset shows the item's own info instead; the call is posted
                        // through the handler, so it runs after this prepare call has returned.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post (new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo (audioItem, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UriMetadataTask uriTask = new UriMetadataTask (listener);
                metadataTask = uriTask;
                uriTask.execute (new String[] { audioItem.uri });
                return;
            }
            // With no pending item, for example after re-creation without one, the progress dialog
            // is removed once this prepare call has returned.
            if (handler != null) {
                handler.post (new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog (DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Item whose metadata is being fetched; non-null only while a request is running or about to
     * start.
     */
    AudioItem pendingAudioItem;
    MetadataTask metadataTask;
    boolean showingTrackInfo;
    /**
     * volatile, so a value written from the metadata listener is seen by whichever thread reads it
     * next.
     */
    volatile String lastBadHtml;

    private String describeItem (AudioItem audioItem)
    {
        // Builds the share text for one item: the title, then album, artist and year in brackets
        // where present, then the address for remote items, all wrapped in the listening_to
        // string. Example: title T, album A, year Y and no artist give T (A, Y). Without a title
        // the address alone is used, and an empty result is returned as is so callers can
        // substitute their own text.
        String s = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                s = audioItem.title;

                // Add album, artist and year, if we have them.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean foundAlbum = album != null && album.length() > 0;
                boolean foundArtist = artist != null && artist.length() > 0;
                boolean foundYear = year != null && year.length() > 0;

                if (foundAlbum || foundArtist || foundYear) {
                    s += " (";
                    if (foundAlbum) {
                        s += album;
                        if (foundArtist) {
                            s += ", " + artist;
                        }
                        if (foundYear) {
                            s += ", " + year;
                        }
                    }
                    else if (foundArtist) {
                        s += artist;
                        if (foundYear) {
                            s += ", " + year;
                        }
                    }
                    else {
                        s += year;
                    }
                    s += ")";
                }

                // Add the address, if this is an online item
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }

        return s.length() > 0 ? getString (R.string.listening_to, s) : s;
    }

    private void fillTrackInfo (AudioItem audioItem, ShoutcastMetadata metadata)
    {
        // With real metadata the title gains the stream title after a blank line, and the status
        // text lists server state, listener counts and bitrate; otherwise only the item's title is
        // used. Artist, album and year are always cleared, and the description comes from the
        // item.
        String shoutcastText;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newLine = System.getProperty ("line.separator");
            trackInfoTitle = (metadata.getStreamTitle().length() > 0) ? audioItem.title + newLine + newLine + metadata.getStreamTitle() : audioItem.title;
            // Any non-zero serverStatus is shown as online, and 0 as offline.
            shoutcastText = getString (metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText += newLine + getString (R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcastText += newLine + getString (R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcastText += newLine + getString (R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcastText += newLine + getString (R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata)
    {
        // Clears the request state at once, then, on the handler's thread, removes the progress
        // dialog, fills the fields, resets the scroll and shows the track info dialog, whichever
        // thread the listener called from.
        metadataTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post (new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog (DIALOG_PROGRESS);
                    fillTrackInfo (audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (DIALOG_TRACK_INFO);
                }
            });

        }
    }

    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * AudioServiceReceiver serves as the receiver of intents sent by AudioService when its
     * state changes. We use the broadcasts received here to update such things as
     * the activity's seek bar, its track title, etc.
     */

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds our playlist, so events from
            // another list never touch these controls.
            boolean thisIsOurs = isPlayingThisPlaylist();

            // If it's not ours, return without doing anything.
            if (!thisIsOurs)
            {
                return;
            }

            if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.broadcast.STATE_CHANGED".equals (action))
            {
                String state = intent.getStringExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.STATE");
                // The state extra must name an AudioService.State constant; Preparing, Stopped,
                // Playing and Paused each reset the controls differently, and every state then
                // redraws the list.
                AudioService.State audioState = AudioService.State.valueOf (state);
                switch (audioState)
                {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle (audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons (true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress (0);
                        }
                        setCurrentTimeText ("0:00");
                        break;

                    case Stopped:
                        // A stop clears the title to empty unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById (R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress (0);
                        }
                        setCurrentTimeText ("0:00");
                        updatePlayPauseButtons (false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals (getString (R.string.no_track)))
                        {
                            setTrackTitle ("");
                        }
                        break;

                    case Playing:
                        // Playing triggers a full refresh, which also restarts the progress poll.
                        refreshPlayerUi();
                        updatePlayPauseButtons (true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons (false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Tell the list to update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.broadcast.POSITION_CHANGED".equals (action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0, so a broadcast without it shows the start.
                    int position = intent.getIntExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (position);
                    String currentTime = TimeFormatter.format (position);
                    setCurrentTimeText (currentTime);
                }
            }
            else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
            {
                String text = intent.getStringExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; when the service is stopped and the title is not
                // no_track, the text is blanked instead, matching the Stopped handling above.
                if (text == null || text.length() == 0)
                {
                    text = getString (R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals (getString (R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle (text);
            }
            else if (!"com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.broadcast.TRACK_CHANGED".equals (action)
                    && "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.broadcast.ERROR".equals (action))
            {
                // TRACK_CHANGED fails the first half of the condition above, so only ERROR reaches
                // here, and its message, when present, replaces the title.
                String errorMessage = intent.getStringExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle (errorMessage);
                }
            }
        }

    }


    /**
     * AudioCacheServiceReceiver is a receiver for intents sent by AudioCacheService.
     * It currently takes no action.
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * SetRingtoneReceiver serves as the receiver of intents sent by SetRingtoneService when
     * it has set a sound or failed to. It currently takes no action.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.SetRingtoneService.RINGTONE_SET".equals (action))
            {
                "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.SetRingtoneService.ERROR".equals (action);
            }
        }
    }

    /**
     * PlaylistManagerReceiver serves as the receiver of intents sent by PlaylistManager when
     * it has loaded, saved or expanded a playlist. We listen and try to make sure
     * that the newly available data is reflected in the display as needed. We also
     * hand the new playlist to AudioService, if available, and update the display accordingly.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // Handles the manager's results: a loaded or expanded playlist replaces ours while
            // keeping the stored repeat and shuffle modes, a failed load starts an expansion, and
            // an error reported while expanding hides the refresh progress.
            String action = intent.getAction();
            if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                // If this playlist matches the AudioService's playlist, update it.
                boolean updateMediaPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs (playlist));
                // Get the old playlist's values so we can copy them into the new playlist.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                // The modes are read before the playlist is replaced, and updateMediaPlayer just
                // above was computed against the old playlist.
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist newPlaylist = Audio470084_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // syncServicePlaylist adopts the new list in the service only when its content
                    // matches the service's; the later setPlaylist covers a service that had no
                    // list or was on our old list.
                    syncServicePlaylist (playlist);

                    // Update everything
                    refreshPlaylistView();
                    updateShuffleIndicator (getShuffleMode());
                    updateRepeatIndicator (getRepeatMode());

                    // The freshly loaded list is sent back to the manager to be saved.
                    savePlaylist();

                    if (updateMediaPlayer) {
                        // Make the new playlist available to the service.
                        audioService.setPlaylist (playlist);
                        audioService.startPosition = 0;
                    }

                    // Redrawn after the service has the new list, so the match check inside sees
                    // the replaced playlist.
                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
                // No saved copy could be used, so the playlist is rebuilt through an expansion,
                // which reports back with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
                // If this playlist matches the AudioService's playlist, update it.
                boolean updateMediaPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs (playlist));
                // Get the old playlist's values so we can copy them into the new playlist.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                // Same handling as a load, except that no save is requested here and progress is
                // hidden even when no playlist came back.
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist newPlaylist = Audio470084_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist (playlist);

                    // Update everything
                    refreshPlaylistView();
                    updateShuffleIndicator (getShuffleMode());
                    updateRepeatIndicator (getRepeatMode());
                    if (updateMediaPlayer) {
                        // Make the new playlist available to the service.
                        audioService.setPlaylist (playlist);
                        audioService.startPosition = 0;
                    }
                }
                // We have finished expanding our playlist, so the refresh action
                // no longer needs to show progress.
                Audio470084.this.hideRefreshMenu();
            }
            else if (!"com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)
                    && "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Audio470084.PlaylistManager.broadcast.ERROR".equals (action)) {
                // The status must name a PlaylistStatus constant; only ERROR_EXPANDING changes
                // anything, because a failed expansion would otherwise leave the progress showing.
                String statusString = intent.getStringExtra ("com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf (statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Expanding has ended, so the refresh action
                            // no longer needs to show progress.
                            Audio470084.this.hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    // Brings the cache status of each playlist item in line with the cached files
    // and with what the player is doing.
    final class PlaybackSyncTask extends AsyncTask {
        /**
         * Set by startPlaybackSync before execute; doInBackground reads the activity's fields and
         * calls its services from the background thread.
         */
        Audio470084 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            // Becomes true whenever a cache record is changed, so onPostExecute redraws the list
            // only when something changed.
            boolean didUpdate = false;

            // If we have an audio cache service, check each item of our current playlist.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Cached files can only be found when external storage is available.
                boolean havePlayableCache;
                // Read-only storage still allows the existence checks; without storage, every
                // downloaded file counts as missing.
                String cacheState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals (cacheState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals (cacheState)) {
                    havePlayableCache = true;
                } else {
                    havePlayableCache = false;
                }

                // Decides whether QUEUED items are started during this pass.
                boolean doAutoDownloads = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Don't take the current item unless it's OUR playlist.
                    boolean isPlayingOnDeck = activity.playlist.isSameAs (activity.audioService.getPlaylist());
                    // The player's item counts only when the service holds our playlist; otherwise
                    // isPlayingOnDeck is false, which keeps every row from being treated as the
                    // current one.
                    AudioItem playerItem;
                    if (isPlayingOnDeck) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        playerItem = AudioItem.empty();
                    }
                    int size = activity.playlist.getSize();
                    // The loop checks for cancellation before each item, so onStop or a newer sync
                    // stops it part way.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem (index);
                        if (audioItem != null) {
                            String fromUrl = audioItem.uri;
                            CacheItem item = null;
                            boolean isTheOneOnTheDeck = false;
                            if (playerItem != null && audioItem.uri != null && playerItem.uri != null) {
                                // A row matches the player when the base names of the two
                                // addresses are equal ignoring case.
                                String itemBasename = AudioItem.getBaseName (audioItem.uri);
                                String playerBasename = AudioItem.getBaseName (playerItem.uri);
                                isTheOneOnTheDeck = itemBasename.equalsIgnoreCase (playerBasename);
                            }

                            // If we have an entry for this audio file, make sure it has
                            // status that matches the status of our media file.
                            if (activity.audioCacheService.hasItem (fromUrl)) {
                                // A record flagged as downloaded keeps the flag only while its
                                // local file exists. Example: the file was removed from storage,
                                // so the flag is cleared and the list is redrawn.
                                item = activity.audioCacheService.getCacheItem (fromUrl);

                                // If we have a flag indicating that we downloaded this song,
                                // make sure the file still exists.
                                if (item.downloaded) {
                                    boolean fileExists = false;
                                    if (havePlayableCache) {
                                        if (activity.audioCacheService != null) {
                                            String localFilename = item.localFilename;
                                            if (localFilename != null && localFilename.length() > 0) {
                                                String localPath = activity.audioCacheService.getCachePath (localFilename);
                                                File file = new File (localPath);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag (fromUrl, false);
                                        didUpdate = true;
                                    }
                                } else {
                                    // Make sure the item is marked as not downloaded if its file is gone.
                                    if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // A DOWNLOADED status without the flag is repaired either
                                        // way: an existing file restores the flag, a missing one
                                        // resets the status to NONE.
                                        boolean fileExists = false;
                                        if (havePlayableCache) {
                                            if (activity.audioCacheService != null) {
                                                String localFilename = item.localFilename;
                                                if (localFilename != null && localFilename.length() > 0) {
                                                    String localPath = activity.audioCacheService.getCachePath (localFilename);
                                                    File file = new File (localPath);
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag (fromUrl, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus (fromUrl, CacheItem.CacheStatus.NONE);
                                        }
                                        didUpdate = true;
                                    }
                                }

                                CacheItem.CacheStatus status = item.status;
                                // QUEUED items are started only when downloads are allowed now and
                                // the item is downloadable and not live.
                                if (doAutoDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                    // Make sure we try to download song files with a status of QUEUED.
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.download (audioItem.uri);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the player's current item on our playlist.
                                    if (!isPlayingOnDeck || !isTheOneOnTheDeck) {
                                        // Not supposed to be playing -- update
                                        activity.audioCacheService.setItemStatus (fromUrl, CacheItem.CacheStatus.STOPPED);
                                        didUpdate = true;
                                    }
                                }
                            }

                            // The current item takes the player's state: STREAMING or PLAYING
                            // while it plays and PAUSED while paused; any other player state
                            // leaves the record as it is.
                            if (isPlayingOnDeck && isTheOneOnTheDeck) {
                                // This item is the player's current one; give it the player's state.
                                CacheItem.CacheStatus newMediaStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newMediaStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newMediaStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newMediaStatus = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus (fromUrl, newMediaStatus);
                                didUpdate = true;
                            }
                        }
                    }
                }
                // No audio service: only check the downloaded files.
                else {
                    // Without a player, only the downloaded flags and DOWNLOADED statuses are
                    // checked against storage, by the same rules as above.
                    int size = activity.playlist.getSize();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem (index);
                        if (audioItem != null) {
                            String fromUrl = audioItem.uri;
                            CacheItem item = null;

                            // If we have an entry for this audio file, make sure it has
                            // status that matches the status of our media file.
                            if (activity.audioCacheService.hasItem (fromUrl)) {
                                item = activity.audioCacheService.getCacheItem (fromUrl);

                                // If we have a flag indicating that we downloaded this song,
                                // make sure the file still exists.
                                if (item.downloaded) {
                                    String localFilename = item.localFilename;

                                    boolean fileExists = false;
                                    if (havePlayableCache) {
                                        if (activity.audioCacheService != null && localFilename != null && localFilename.length() > 0) {
                                            String localPath = activity.audioCacheService.getCachePath (localFilename);
                                            File file = new File (localPath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag (fromUrl, false);
                                        didUpdate = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    String localFilename = item.localFilename;

                                    boolean fileExists = false;
                                    if (havePlayableCache) {
                                        if (activity.audioCacheService != null && localFilename != null && localFilename.length() > 0) {
                                            String localPath = activity.audioCacheService.getCachePath (localFilename);
                                            File file = new File (localPath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag (fromUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus (fromUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean (didUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; a cancelled task, or one that changed nothing, leaves the list
         * as it is.
         */
        @Override
        protected final void onPostExecute (Object result) {
            Boolean needToUpdate = (Boolean) result;

            if (!isCancelled() && needToUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
