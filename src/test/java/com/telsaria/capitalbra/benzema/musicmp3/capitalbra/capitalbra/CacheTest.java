/*
 * Drives the audio cache end to end under Robolectric through the Audio470084 screen's context
 * menu on the Remote One row and through AudioCacheService's own methods and started intents, with
 * Host delivering intents and running loopers. One receiver catches every AudioCache broadcast and
 * records statuses and events in log. It also keeps the first progress notification and the last
 * error text, so each test checks both the cache state that results and the exact order of the
 * broadcasts. Network state is set through the connectivity shadow to test the offline and Wi-Fi
 * rules.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import static com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Track URIs on the local server Host starts, the legacy cache map file name, and the package
     * prefix that every broadcast action starts with.
     */
    static final String T = "http://localhost:18470/tracks/", ONE = T + "remote_one.wav", TWO = T + "remote_two.wav", THREE = T + "remote_three.wav",
            LEGACY = "Audio470084_cache.dat", P = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.";
    /**
     * Context menu group ids that pick looks for; each group holds one cache action for the row.
     */
    static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY_TRACK = 15, SEEK_TO_START = 18, DELETE = 19;
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order: the status name for STATUS_CHANGE and the action suffix for the
     * rest; PROGRESS is never recorded.
     */
    final List<String> log = new ArrayList<>();
    ActivityController<Audio470084> c;
    Audio470084 a;
    AudioCacheService s;
    /**
     * The download notification as it stood at the first PROGRESS broadcast, and the item's status
     * at that moment; later progress broadcasts leave both alone.
     */
    Notification progress;
    CacheItem.CacheStatus progressStatus;
    /**
     * Message of the most recent ERROR broadcast.
     */
    String error;

    @Before
    public void setUp() throws Exception {
        // Host.install drops the service instances and resets the broadcast manager, so the
        // service is fetched and the receiver registered only after it; a receiver registered
        // earlier would sit on the discarded manager and hear nothing.
        Host.install();
        s = Host.service(AudioCacheService.class);
        IntentFilter f = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // The receiver hears AudioCache broadcasts of these kinds plus FileDownloader progress;
        // broadcasts under any other prefix never reach log.
        for (String b : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE SAVED DELETED ERROR LOADED CANCELLED".split(" ")) {
            f.addAction(P + "AudioCache.broadcast." + b);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // The part after the last dot, for example STATUS_CHANGE or PROGRESS.
                String b = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                // Only the first PROGRESS is captured, which proves a notification was up while
                // the download ran.
                if (b.equals("PROGRESS") && progress == null) {
                    progress = shadowOf(nm()).getNotification(R.id.audio_download_notification);
                    progressStatus = status();
                } else if (b.equals("ERROR")) {
                    error = i.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                }
                if (!b.equals("PROGRESS")) {
                    log.add(b.equals("STATUS_CHANGE") ? i.getStringExtra(AudioCacheService.EXTRA_STATUS) : b);
                }
            }
        }, f);
    }

    NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void launch() {
        c = Host.launch();
        a = c.get();
    }

    /** Long-presses the Remote One row and picks the entry of the group; false when not offered. */
    boolean pick(int group) {
        // Idles the main looper first so the list has laid out its rows before position 2 is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.layoutManager.findViewByPosition(2).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The first item in the group is selected, and the screen's own handled flag is
                // returned.
                return a.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    String row() {
        // Reads the status label of the same row, position 2.
        return ((TextView) a.layoutManager.findViewByPosition(2).findViewById(R.id.audio_item_status)).getText().toString();
    }

    CacheItem.CacheStatus status() {
        return s.getCacheItem(ONE).status;
    }

    File cached() {
        return new File(s.getCachePath(ONE));
    }

    void network(int type) {
        // A negative type means no active network, which the service treats as offline; any other
        // value sets a connected network of that type.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Leaves the screen and comes back, so the list is bound and brought in line again. */
    void restart() {
        c.pause().stop().restart().resume();
        Host.run();
    }

    void download() {
        assertTrue(pick(DOWNLOAD));
        Host.run();
        // Clears log so the caller's assertions see only the broadcasts sent after the download.
        log.clear();
    }

    @Test
    public void downloadFromTheMenuFetchesOnce() {
        launch();
        log.clear();
        assertTrue(pick(DOWNLOAD));
        // The menu only queues the item: it is QUEUED before any looper runs.
        assertEquals(QUEUED, status());
        // A second request while the item is queued is still accepted, yet the log below holds a
        // single DOWNLOADING to DOWNLOADED pass, so no second fetch starts.
        assertTrue(s.download(ONE));
        Host.run();
        assertEquals(DOWNLOADED, status());
        assertTrue(cached().isFile());
        assertEquals(s.cacheMap.getFolder(), cached().getParent());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED", "SAVED"), log);
        assertNotNull(progress);
        assertEquals(DOWNLOADING, progressStatus);
        // The progress notification is gone once the download has ended.
        assertNull(shadowOf(nm()).getNotification(R.id.audio_download_notification));
        restart();
        assertEquals("Downloaded", row());
        // A downloaded row no longer offers Download.
        assertFalse(pick(DOWNLOAD));
        log.clear();
        assertTrue(s.download(ONE));
        Host.run();
        // Asking again for a file that is already cached only reports READY and ALREADY_IN_CACHE,
        // and shows no notification.
        assertEquals(List.of("READY", "ALREADY_IN_CACHE"), log);
        assertNull(shadowOf(nm()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        launch();
        assertTrue(pick(DOWNLOAD_AND_PLAY));
        Host.run();
        assertTrue(cached().isFile());
        AudioService player = Host.service(AudioService.class);
        // Download and play ends with the player on the same URI, playing from the cache rather
        // than streaming.
        assertTrue(player.isPlaying());
        assertEquals(ONE, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        launch();
        // Pausing FileDownloader's worker looper holds the download back; the started intent is
        // delivered by hand and only the main looper idled, so it stays queued.
        shadowOf(Host.workerLooper(Host.service(FileDownloader.class))).pause();
        assertTrue(pick(DOWNLOAD));
        Host.deliver(shadowOf(a.getApplication()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is already up while the download waits.
        assertNotNull(shadowOf(nm()).getNotification(R.id.audio_download_notification));
        assertTrue(pick(CANCEL));
        Host.run();
        assertEquals(CANCELLED, status());
        assertFalse(cached().exists());
        assertNull(shadowOf(nm()).getNotification(R.id.audio_download_notification));
        // When the worker later runs the queued job, it must neither revive the cancelled download
        // nor write the file.
        shadowOf(Host.workerLooper(Host.service(FileDownloader.class))).unPause();
        Host.run();
        assertEquals(CANCELLED, status());
        assertFalse(cached().exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        launch();
        // Used so the item can be caught while its status is DOWNLOADING.
        String stream = "http://localhost:18470/stream";
        assertTrue(s.download(stream));
        Host.deliver(shadowOf(a.getApplication()).getNextStartedService());
        // The fetch runs on another thread, so this polls up to 100 times at 50 ms, about 5
        // seconds, idling the main looper each time so the status broadcasts arrive.
        for (int i = 0; i < 100 && s.getCacheItem(stream).status != DOWNLOADING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(DOWNLOADING, s.getCacheItem(stream).status);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // The stream's menu is built directly for position 3, because pick only looks at Remote
        // One.
        a.onCreateItemContextMenu(menu, 3);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == CANCEL) {
                assertTrue(a.onContextItemSelected(menu.getItem(i)));
            }
        }
        Host.run();
        assertEquals(CANCELLED, s.getCacheItem(stream).status);
        // The partial file is removed on cancel.
        assertFalse(new File(s.getCachePath(stream)).exists());
        assertNull(shadowOf(nm()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFileOrReportsTheFailure() {
        launch();
        download();
        File file = cached();
        assertTrue(pick(DELETE));
        Host.run();
        assertFalse(file.exists());
        assertFalse(s.isCached(ONE));
        assertEquals(READY, status());
        assertEquals(List.of("READY", "DELETED"), log);
        download();
        // Replaces the cached file with a directory holding a child, so deleting it fails.
        assertTrue(file.delete() && new File(file, "x").mkdirs());
        assertTrue(pick(DELETE));
        Host.run();
        // A failed delete sends only ERROR, with the path in the message, and the item stays
        // cached.
        assertEquals(List.of("ERROR"), log);
        assertEquals(a.getString(R.string.unable_to_delete_file, file.getPath()), error);
        assertTrue(s.isCached(ONE));
    }

    @Test
    public void seekToStartResetsTheSavedProgress() {
        launch();
        // A saved progress of 1500 ms is reset by the menu alone, with no playback running.
        s.setProgress(ONE, 1500);
        assertTrue(pick(SEEK_TO_START));
        assertEquals(0, s.getCacheItem(ONE).progress);
        assertTrue(pick(PLAY_TRACK));
        // Two seconds of play move the player past zero; a seek to start then resets both the
        // saved progress and the live position.
        Host.pass(2000);
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.getCurrentPosition() > 0);
        s.setProgress(ONE, 1000);
        assertTrue(pick(SEEK_TO_START));
        Host.run();
        assertEquals(0, s.getCacheItem(ONE).progress);
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void cacheMapIsSavedAndLoadedOnTheNextStart() throws Exception {
        launch();
        // With no legacy map present, a not-found marker is recorded for it at the first launch.
        assertTrue(AudioCacheService.hasNotFoundMarker(app, LEGACY));
        download();
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(ONE));
        Host.pass(1000);
        s.setItemStatus(TWO, STOPPED);
        // Destroying the screen and the service is what writes the map, the STOPPED status
        // included.
        c.pause().stop().destroy();
        s.onDestroy();
        Host.run();
        assertEquals(STOPPED, AudioCacheMap.load(app, "audio_cache.dat").getStatus(TWO));
        // The next install and launch then have to read both entries back from the saved file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Host.install();
        s = Host.service(AudioCacheService.class);
        launch();
        assertTrue(s.isCached(ONE));
        assertEquals(STOPPED, s.getCacheItem(TWO).status);
    }

    @Test
    public void loadCommandMakesTheLoadedMapCurrent() throws Exception {
        // The map is saved under another name and then loaded through a started ACTION_LOAD_CACHE
        // intent, without the screen running.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(TWO, STOPPED);
        other.save(app, "other.dat");
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
        Host.run();
        // Loading sends only LOADED and makes other.dat the current map.
        assertEquals(List.of("LOADED"), log);
        assertEquals("other.dat", s.currentFilename);
        assertEquals(STOPPED, s.getCacheItem(TWO).status);
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoItsMap() throws Exception {
        // The current map is switched to other.dat before the download; launching switches back to
        // audio_cache.dat, yet the finished download is written into other.dat's map and not into
        // the current one.
        s.setCurrentFile("other.dat", false);
        assertTrue(s.download(ONE));
        launch();
        assertEquals("audio_cache.dat", s.currentFilename);
        assertTrue(AudioCacheMap.load(app, "other.dat").isCached(ONE));
        assertFalse(s.hasItem(ONE));
        assertTrue(log.contains("DOWNLOADED"));
        assertNull(shadowOf(nm()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void playbackSyncBringsTheEntriesInLine() {
        launch();
        download();
        // Deleting the file behind a cached entry and leaving a PLAYING and a QUEUED status sets
        // up what the restart must correct.
        assertTrue(cached().delete());
        s.setItemStatus(TWO, PLAYING);
        s.setItemStatus(THREE, QUEUED);
        restart();
        // After the restart the missing file clears the cached flag, PLAYING falls back to
        // STOPPED, and QUEUED keeps waiting under the default network.
        assertFalse(s.isCached(ONE));
        assertEquals(STOPPED, s.getCacheItem(TWO).status);
        assertEquals(QUEUED, s.getCacheItem(THREE).status);
        network(ConnectivityManager.TYPE_WIFI);
        restart();
        // Only once Wi-Fi is active does the next restart fetch the queued entry.
        assertEquals(DOWNLOADED, s.getCacheItem(THREE).status);
        assertTrue(new File(s.getCachePath(THREE)).isFile());
    }

    @Test
    public void offlineDownloadAndDeleteRefuse() {
        launch();
        network(-1);
        // Offline, the menu still reports the item as handled, but the service refuses: download
        // returns false and no entry is made.
        assertTrue(pick(DOWNLOAD));
        assertFalse(s.download(ONE));
        Host.run();
        assertFalse(s.hasItem(ONE));
        // A mobile network is enough for a download.
        network(ConnectivityManager.TYPE_MOBILE);
        download();
        network(-1);
        assertTrue(pick(DELETE));
        // Offline delete is refused too, leaving both entry and file, and no broadcast at all is
        // sent.
        assertFalse(s.delete(ONE));
        Host.run();
        assertTrue(s.isCached(ONE) && cached().isFile());
        assertEquals(List.of(), log);
    }

    @Test
    public void leftoverCacheFileIsMergedOnceAndDeleted() throws Exception {
        // A legacy map with TWO downloaded at an old path with progress 700 and ONE in ERROR, plus
        // the file in the folder where the merge looks for it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(TWO, "/old/remote_two.wav");
        old.setFlag(TWO, true);
        old.setStatus(TWO, DOWNLOADED);
        old.setProgress(TWO, 700);
        old.setStatus(ONE, ERROR);
        old.save(app, LEGACY);
        File file = new File(old.getFolder(), "remote_two.wav");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        AudioCacheMap current = new AudioCacheMap(null);
        // The current map already has ONE as CANCELLED, which the merge must keep over the legacy
        // ERROR.
        current.setStatus(ONE, CANCELLED);
        AudioCacheService.registerCacheMap("audio_cache.dat", current);
        launch();
        assertFalse(app.getFileStreamPath(LEGACY).exists());
        assertTrue(AudioCacheService.hasNotFoundMarker(app, LEGACY));
        CacheItem two = s.getCacheItem(TWO);
        // TWO comes over whole, with flag, progress and status, and its path is rebuilt from the
        // file name inside the map's folder.
        assertTrue(two.downloaded && two.progress == 700 && two.status == DOWNLOADED);
        assertEquals("remote_two.wav", two.localFilename);
        assertEquals(file.getPath(), s.getCachePath(TWO));
        assertEquals(CANCELLED, status());
        // A legacy file saved again is left alone at the next restart, so the merge runs only
        // once.
        old.save(app, LEGACY);
        restart();
        assertTrue(app.getFileStreamPath(LEGACY).exists());
    }

    @Test
    public void downloaderRefusesHtmlAndHttpErrors() {
        String page = "http://localhost:18470/page.wav", missing = "http://localhost:18470/missing.wav";
        assertTrue(s.download(page));
        Host.run();
        // A text/html response is refused by its type and a 404 is reported with its code; in both
        // cases the item is ERROR and no file remains.
        assertEquals(app.getString(R.string.cache_download_refused_type, page, "text/html"), error);
        assertTrue(s.download(missing));
        Host.run();
        assertEquals(app.getString(R.string.cache_download_http_error, 404, missing), error);
        for (String uri : new String[] {page, missing}) {
            assertEquals(ERROR, s.getCacheItem(uri).status);
            assertFalse(new File(s.getCachePath(uri)).exists());
        }
    }

    @Test
    public void receiversIgnoreBroadcastsForANameThatIsNotCurrent() {
        launch();
        log.clear();
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFlag(ONE, true);
        // other.dat is registered in memory but is not current; every loader, saver and downloader
        // broadcast below names it.
        AudioCacheService.registerCacheMap("other.dat", other);
        for (String b : ("AudioCacheLoader.broadcast.LOADED AudioCacheLoader.broadcast.CANCELLED AudioCacheLoader.broadcast.ERROR "
                + "AudioCacheSaver.broadcast.SAVED AudioCacheSaver.broadcast.ERROR FileDownloader.broadcast.DOWNLOADING "
                + "FileDownloader.broadcast.CANCELLED FileDownloader.broadcast.ERROR").split(" ")) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + b).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat").putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other.dat")
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, ONE));
        }
        Host.run();
        // None of them is acted on: no AudioCache broadcast follows, the current map is unchanged,
        // and ONE never enters it.
        assertEquals(List.of(), log);
        assertEquals("audio_cache.dat", s.currentFilename);
        assertFalse(s.hasItem(ONE));
    }
}
