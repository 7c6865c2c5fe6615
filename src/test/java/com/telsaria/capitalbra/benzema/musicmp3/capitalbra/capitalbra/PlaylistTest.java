/*
 * Robolectric tests drive the audio list activity, AudioService and the playlist manager together,
 * then check the rows, toasts, preferences and broadcasts that result. setUp registers a local
 * receiver that turns every manager broadcast into a short string in log, so each test can assert
 * the exact order of load, expand, save and error events. launch() starts the activity and keeps
 * its refresh menu item, which the receiver reads to mark broadcasts sent while refresh shows
 * progress. The last three tests work on Playlist and the manager directly, with no activity
 * running.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Playlist.AdvanceReason;
import com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Playlist.RepeatMode;
import com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.Playlist.ShuffleMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaylistTest {
    /**
     * B prefixes every manager action and broadcast name. X prefixes the manager's intent extras,
     * so X + "STATUS" and X + "FILENAME" name the status and file-name extras. FILE is the saved
     * list the manager keeps in app storage.
     */
    static final String B = Audio470084_PlaylistManager.getActionPrefix(), FILE = "Audio470084_playlist.json",
            X = Audio470084.class.getPackage().getName() + ".PlaylistManager.extra.";
    /**
     * Titles expected once the playlist entry of the track list has been expanded into its two
     * tones. There are six rows, so index 5 is the last track in the wrap checks.
     */
    static final List<String> ROWS = asList("Tone A", "Tone E", "Remote One", "Live Radio", "Tone 711 Hz", "Tone 353 Hz");
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order. Tests clear it before the step they check, so
     * earlier events don't shift the indices they read.
     */
    final List<String> log = new ArrayList<>();
    Audio470084 a;
    /**
     * Read by the receiver on every broadcast. It stays null until launch() runs, so broadcasts
     * sent before the activity exists never carry the progress mark.
     */
    MenuItem refresh;

    /** Records each manager broadcast as "ACTION STATUS", with " +" while the refresh action shows progress. */
    @Before
    public void setUp() throws Exception {
        // Runs before anything else, since launch, deliver and service calls all go through Host.
        Host.install();
        IntentFilter f = new IntentFilter();
        for (String s : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            f.addAction(B + "broadcast." + s);
        }
        // An IntentFilter matches only intents whose categories it lists in full, so broadcasts
        // sent with the default category would be dropped without this line.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(X + "STATUS");
                // Strips B plus the 10 characters of "broadcast.". For example,
                // PLAYLIST_NOT_LOADED with status NOT_FOUND logs as "PLAYLIST_NOT_LOADED
                // NOT_FOUND", and a save with no status logs as "PLAYLIST_SAVED". A " +" is
                // appended when the refresh action view is expanded at delivery time.
                log.add(i.getAction().substring(B.length() + 10) + (s != null ? " " + s : "")
                        + (refresh != null && refresh.isActionViewExpanded() ? " +" : ""));
            }
        }, f);
    }

    ActivityController<Audio470084> launch() {
        // setup() takes the activity through create, start and resume, so the toolbar menu exists
        // when refresh is looked up below.
        ActivityController<Audio470084> c = Robolectric.buildActivity(Audio470084.class).setup();
        a = c.get();
        // Fetched before Host.run, so the broadcasts caused by startup already see the item and
        // can carry the progress mark.
        refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        Host.run();
        return c;
    }

    RecyclerView list() {
        return a.findViewById(R.id.recycler);
    }

    Playlist playlist() {
        // This is the list the screen shows. Tests compare it with the service's own playlist to
        // tell the two apart.
        return ((AudioListAdapter) list().getAdapter()).playlist;
    }

    /** The text of view id in each row. */
    List<String> rows(int id) {
        Host.pass(20);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView t = list().getChildAt(i).findViewById(id);
            // Hidden text counts as an empty string, which is why status lists hold "" for every
            // row except the marked one.
            rows.add(t.getVisibility() == TextView.VISIBLE ? t.getText().toString() : "");
        }
        return rows;
    }

    void click(int id) {
        a.findViewById(id).performClick();
    }

    void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        // Runs the work the menu item starts, so assertions see its outcome. Tests that must act
        // before that work runs call clickMenuItem directly.
        Host.run();
    }

    /** Long-presses a row, picks the entry labelled label from the menu that opens, returns the menu's title. */
    CharSequence pick(int row, String label) {
        list().getChildAt(row).performLongClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Every entry whose title equals label gets clicked. Callers that only want the
            // dialog's title pass an empty label, as pick(2, "") returning "Remote One" shows.
            if (((MenuItem) items.getItem(i)).getTitle().equals(label)) {
                shadowOf(d).clickOnItem(i);
            }
        }
        return shadowOf(d).getTitle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String shared() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next share
        // in start order.
        return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The file is named by the package name plus ".AudioActivity" and
        // holds the shuffle and repeat modes the tests check.
        return a.getSharedPreferences(Audio470084.class.getPackage().getName() + ".AudioActivity", 0);
    }

    /** Rewrites the saved list as saved age ms ago, with item fields set from (index, key, value) triples. */
    void rewrite(long age, Object... fields) throws Exception {
        File f = app.getFileStreamPath(FILE);
        // The file must already exist, so callers first let the manager save it, usually by
        // stopping the activity.
        JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        // Moves savedAt back by age ms. 3600000 makes the list an hour old, which the restart
        // still loads. 2 * 86400000 makes it two days old, which is reported as STALE.
        o.put("savedAt", System.currentTimeMillis() - age);
        // fields must come in whole triples; (0, "title", "Saved A") sets items[0].title. A
        // trailing index with no key and value fails with an index error.
        for (int i = 0; i < fields.length; i += 3) {
            o.getJSONArray("items").getJSONObject((Integer) fields[i]).put((String) fields[i + 1], fields[i + 2]);
        }
        Files.write(f.toPath(), o.toString().getBytes("UTF-8"));
    }

    static Playlist build(String... titles) {
        // Every track gets type "asset" and reuses its title for the other two string fields. So
        // build("a", "b", "c") yields three plain tracks with nothing remote to expand.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
        String[] types = new String[titles.length];
        Arrays.fill(types, "asset");
        e.setTracks(titles, titles, titles, types);
        return e.build();
    }

    /** Job 1. */
    @Test
    public void listShowsTracksPlaysAndOpensContextMenu() {
        launch();
        assertEquals(ROWS, rows(R.id.audio_item_title));
        // Before anything plays, the first row carries the current-track status.
        assertEquals(asList("Current track", "", "", "", "", ""), rows(R.id.audio_item_status));
        // Clicking row 1 starts the service on that track. Host.run lets the service take it up
        // before the checks.
        list().getChildAt(1).performClick();
        Host.run();
        AudioService s = Host.service(AudioService.class);
        assertTrue(s.isPlaying());
        assertEquals("Tone E", s.getCurrentItem().title);
        // Once the track plays, the status moves to its row and reads "Now playing".
        assertEquals(asList("", "Now playing", "", "", "", ""), rows(R.id.audio_item_status));
        assertEquals("Remote One", pick(2, "").toString());
    }

    /** Job 2. */
    @Test
    public void firstStartExpandsShowsAndSaves() {
        // With no saved list, the manager reports NOT_FOUND and expands the list from its sources.
        app.deleteFile(FILE);
        // a play that waits for the list's id plays from the expanded list
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio470084/playlist_899010_702461_470084"));
        launch();
        // The expansion is marked " +" because refresh shows progress while it runs. The save that
        // follows arrives after progress has ended.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED +", "PLAYLIST_SAVED"), log);
        // The play sent before launch took effect on the expanded list, where index 1 is "Tone E".
        assertEquals("Tone E", Host.service(AudioService.class).getCurrentItem().title);
        assertEquals(ROWS, rows(R.id.audio_item_title));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio470084_PlaylistManager.readStatus(a));
        assertTrue(app.getFileStreamPath(FILE).exists());
        // a refresh whose list is gone before the manager runs fails, and that ends the progress too
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Audio470084_PlaylistManager.setCurrentPlaylist(null);
        Host.run();
        // Index 3 is the first entry after the three from startup.
        assertEquals("ERROR ERROR_EXPANDING +", log.get(3));
        assertFalse(refresh.isActionViewExpanded());
        // The rows shown before the failed refresh stay in place.
        assertEquals(ROWS, rows(R.id.audio_item_title));
    }

    /** Job 3. */
    @Test
    public void laterStartsLoadTheSavedList() throws Exception {
        ActivityController<Audio470084> c = launch();
        log.clear();
        // Stopping the activity triggers a save and nothing else.
        c.stop();
        Host.run();
        assertEquals(asList("PLAYLIST_SAVED"), log);
        // An hour-old file with a changed first title. "Saved A" in row 0 shows the restart loaded
        // it rather than expanding.
        rewrite(3600000L, 0, "title", "Saved A");
        log.clear();
        c.restart();
        Host.run();
        assertEquals("Saved A", rows(R.id.audio_item_title).get(0));
        // A successful load is followed by a fresh save.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), log);
        c.stop();
        Host.run();
        // Two days old is past the limit. The restart reports STALE and falls back to the expanded
        // list with its default titles.
        rewrite(2 * 86400000L);
        log.clear();
        c.restart();
        Host.run();
        assertEquals("PLAYLIST_NOT_LOADED STALE", log.get(0));
        assertEquals(ROWS, rows(R.id.audio_item_title));
        rewrite(2 * 86400000L, 1, "title", "Saved E");
        // A load sent straight to the manager still puts the rewritten title into row 1, even
        // though the file is two days old.
        Host.deliver(Audio470084_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("Saved E", rows(R.id.audio_item_title).get(1));
        c.stop();
        Host.run();
        // Writes STATUS into the manager's preference file, named by B without its last character.
        // A stored EXPANDED status makes the next start expand again instead of loading.
        a.getSharedPreferences(B.substring(0, B.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        log.clear();
        c.restart();
        Host.run();
        assertEquals(asList("PLAYLIST_EXPANDED +", "PLAYLIST_SAVED"), log);
    }

    /** Job 4. */
    @Test
    @Config(qualifiers = "h400dp")
    public void refreshExpandsAgainAndCancelStopsWork() {
        launch();
        // The short h400dp screen makes the list scroll, so after scrolling to the end the first
        // fully visible row is above 0.
        list().scrollToPosition(5);
        Host.run();
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        log.clear();
        menu(R.id.refresh);
        // Refresh stores that first visible position as listIndex in the activity's own
        // preferences.
        assertEquals(first, a.getPreferences(0).getInt("listIndex", -1));
        assertEquals(asList("PLAYLIST_EXPANDED +", "PLAYLIST_SAVED"), log);
        Looper worker = Host.workerLooper(Host.service(Audio470084_PlaylistManager.class));
        // Pausing the manager's worker looper holds the load and expansion below in its queue.
        // This lets the cancel reach both before either runs.
        shadowOf(worker).pause();
        Host.deliver(Audio470084_PlaylistManager.createLoadIntent(app, FILE));
        shadowOf(a).clickMenuItem(R.id.refresh);
        // Hands the expansion intent that refresh started over to the manager.
        Host.deliver(shadowOf(app).getNextStartedService());
        Host.deliver(new Intent(B + "action.CANCEL", null, app, Audio470084_PlaylistManager.class));
        shadowOf(worker).unPause();
        Host.run();
        // Entries 0 and 1 belong to the first refresh. The cancel turns both queued jobs into
        // CANCELLED errors, reported in the order they were queued.
        assertEquals(asList("ERROR CANCELLED_LOADING +", "ERROR CANCELLED_EXPANDING +"), log.subList(2, 4));
    }

    /** Job 5. */
    @Test
    public void shuffleSwitchesOrderAndIndicator() {
        launch();
        ImageView indicator = a.findViewById(R.id.indicator_shuffle);
        // The indicator's filter with shuffle off, kept to check that switching shuffle back off
        // restores it.
        Object off = indicator.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertNotEquals(off, indicator.getColorFilter());
        List<Integer> order = new ArrayList<>(playlist().shuffleOrder);
        // The shown list and the service's list hold the same order.
        assertEquals(order, Host.service(AudioService.class).getPlaylist().shuffleOrder);
        // Index 0, the current track, stays first. Sorting the copy then shows the order is a
        // permutation of the six rows.
        assertEquals(0, (int) order.get(0));
        order.sort(null);
        assertEquals(asList(0, 1, 2, 3, 4, 5), order);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(off, indicator.getColorFilter());
        assertEquals(ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        // Menu items set the mode directly instead of toggling it, and store it too.
        menu(R.id.shuffle_mode_on);
        assertEquals(ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    /** Job 6. */
    @Test
    public void repeatCyclesAndMenuSetsIt() {
        launch();
        ImageView indicator = a.findViewById(R.id.indicator_repeat);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        // OFF and ALL_TRACKS share one drawable; only ONE_TRACK has its own.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Rounds 0-2 click the indicator, which cycles ONE_TRACK, ALL_TRACKS, OFF from the
        // starting state. Rounds 3-5 pick the same modes from the menu, so i % 3 gives the
        // expected mode and icon in both halves.
        for (int i = 0; i < 6; i++) {
            if (i < 3) {
                click(R.id.indicator_repeat);
                assertEquals(toasts[i], toast());
            } else {
                menu(items[i - 3]);
            }
            RepeatMode m = modes[i % 3];
            assertEquals(m.name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(m, playlist().repeatMode);
            // Preferences, the shown list and the service must agree after each change.
            assertEquals(m, Host.service(AudioService.class).getRepeatMode());
            assertEquals(icons[i % 3], shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }
    }

    /** Job 7. */
    @Test
    public void prevNextMoveTheCursorWhenAnotherListPlays() {
        // No Host.run follows setup here, so next finds no playlist and only shows a toast.
        a = Robolectric.buildActivity(Audio470084.class).setup().get();
        click(R.id.next);
        assertEquals("The playlist is not available", toast());
        Host.run();
        // The service now holds a different one-track list. From here, next and prev move the
        // shown list's cursor to row 1 instead of changing what plays.
        Host.service(AudioService.class).setPlaylist(build("Other"));
        click(R.id.next);
        assertEquals(asList("", "Current track", "", "", "", ""), rows(R.id.audio_item_status));
        // Two prev steps from index 1 stop at 0 while repeat is off.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, playlist().getCurrentIndex());
        menu(R.id.repeat_mode_all);
        // With repeat all, prev from index 0 wraps to the last row, 5.
        click(R.id.prev);
        assertEquals(5, playlist().getCurrentIndex());
        menu(R.id.shuffle_mode_on);
        // In shuffle mode, next lands on the second entry of shuffleOrder.
        click(R.id.next);
        assertEquals(playlist().shuffleOrder.get(1), (Integer) playlist().getCurrentIndex());
    }

    /** Job 8. */
    @Test
    public void shareSendsTheTrackDescription() throws Exception {
        ActivityController<Audio470084> c = launch();
        c.stop();
        Host.run();
        // While the activity is stopped, sets a year on track 0 and album, artist and year on
        // track 2. Age 0 keeps the file fresh, so the restart loads it.
        rewrite(0, 0, "year", "2001", 2, "album", "Album", 2, "artist", "Artist", 2, "year", "1999");
        c.restart();
        Host.run();
        menu(R.id.share);
        // With nothing playing, the menu shares the first track. Only its year appears in
        // parentheses, since it has no album or artist.
        assertEquals("Listening to Tone A (2001)", shared());
        pick(2, "Share");
        // The row menu shares row 2, whose text lists album, artist and year, then the track's
        // address.
        assertEquals("Listening to Remote One (Album, Artist, 1999) http://localhost:18470/tracks/remote_one.wav", shared());
        menu(R.id.goto_current_track);
        // Jumping to the current track only shows a toast when nothing plays.
        assertEquals("No track is playing", toast());
    }

    @Test
    public void playlistFileRoundTripAndDamage() throws Exception {
        Playlist p = build("a", "b", "c");
        // The index, the shuffle order and a changed album must all survive a write and a read.
        p.setCurrentIndex(2);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffle();
        p.getItem(1).album = "Al";
        DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0));
        new Playlist.PlaylistFile(p).write(out);
        // Closing flushes the stream before load reads the same file.
        out.close();
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(app, "p.json");
        Playlist q = new Playlist(f, app);
        assertTrue(q.isSameAs(p));
        assertEquals(2, q.getCurrentIndex());
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(ShuffleMode.SHUFFLE, q.shuffleMode);
        // A cut-off JSON file makes load mark the state FAILED instead of throwing.
        Files.write(app.getFileStreamPath("p.json").toPath(), "{\"items\":[".getBytes());
        f.load(app, "p.json");
        assertEquals(Playlist.PlaylistFile.State.FAILED, f.state);
        try {
            // A missing file, by contrast, throws FileNotFoundException. Reaching the next line
            // fails the test.
            f.load(app, "none.json");
            throw new AssertionError();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void advancePreviousAndSameness() {
        Playlist p = build("a", "b", "c");
        // Covers every repeat and shuffle pair. o is the play order: shuffleOrder in SHUFFLE,
        // natural order otherwise.
        for (RepeatMode r : RepeatMode.values()) {
            for (ShuffleMode s : ShuffleMode.values()) {
                p.repeatMode = r;
                p.shuffleMode = s;
                p.shuffle();
                List<Integer> o = s == ShuffleMode.SHUFFLE ? p.shuffleOrder : asList(0, 1, 2);
                boolean all = r == RepeatMode.ALL_TRACKS;
                p.setCurrentIndex(o.get(0));
                assertEquals((int) o.get(1), p.advance(AdvanceReason.MANUAL));
                p.setCurrentIndex(o.get(2));
                // A manual advance past the last track wraps to o[0] only with ALL_TRACKS.
                // Otherwise it gives -1, even with ONE_TRACK.
                assertEquals(all ? o.get(0) : -1, p.advance(AdvanceReason.MANUAL));
                p.setCurrentIndex(o.get(2));
                // A track that ended repeats with ONE_TRACK. For example, in SEQUENTIAL from index
                // 2 the result is 2 with ONE_TRACK, 0 with ALL_TRACKS and -1 with OFF.
                assertEquals(r == RepeatMode.ONE_TRACK ? o.get(2) : all ? o.get(0) : -1, p.advance(AdvanceReason.TRACK_ENDED));
                p.setCurrentIndex(o.get(0));
                // previous from the first track wraps to the last with ALL_TRACKS and stays on the
                // first otherwise.
                assertEquals((int) (all ? o.get(2) : o.get(0)), p.previous());
            }
        }
        Playlist q = build("a", "b", "c");
        q.repeatMode = RepeatMode.OFF;
        // p keeps the modes and order the loop left, yet still matches a fresh list with the same
        // titles. One changed title breaks the match, and null never matches.
        assertTrue(p.isSameAs(q));
        q.getItem(2).title = "x";
        assertFalse(p.isSameAs(q));
        assertFalse(p.isSameAs(null));
    }

    @Test
    public void managerReportsMissingStaleAndNothingToSave() throws Exception {
        // A LOAD without a file-name extra ends in ERROR_LOADING.
        Host.deliver(new Intent(B + "action.LOAD", null, app, Audio470084_PlaylistManager.class));
        Host.run();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio470084_PlaylistManager.readStatus(app));
        app.deleteFile(FILE);
        // The file is deleted first, so this load finds nothing and reports NOT_FOUND.
        Host.deliver(Audio470084_PlaylistManager.createLoadIntent(app, FILE));
        Host.run();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio470084_PlaylistManager.readStatus(app));
        // SAVE writes whatever setCurrentPlaylist last set.
        Audio470084_PlaylistManager.setCurrentPlaylist(build("a"));
        Intent save = new Intent(B + "action.SAVE", null, app, Audio470084_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
        Host.deliver(save);
        Host.run();
        // 86400001 ms is one ms past a day, enough for the next load to report STALE.
        rewrite(86400001L);
        Host.deliver(new Intent(B + "action.LOAD", null, app, Audio470084_PlaylistManager.class).putExtra(X + "FILENAME", FILE));
        Host.run();
        assertEquals(PlaylistStatus.STALE, Audio470084_PlaylistManager.readStatus(app));
        // With no current playlist, the same save fails as ERROR_SAVING.
        Audio470084_PlaylistManager.setCurrentPlaylist(null);
        Host.deliver(save);
        Host.run();
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio470084_PlaylistManager.readStatus(app));
        // No activity runs in this test, so refresh stays null and no entry carries " +".
        assertEquals(asList("ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED STALE", "ERROR ERROR_SAVING"), log);
    }
}
