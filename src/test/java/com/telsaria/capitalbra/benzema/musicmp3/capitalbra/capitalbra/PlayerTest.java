/*
 * Exercises the player bar and AudioService through the Audio470084 screen: rows are tapped, bar
 * buttons clicked and menu items chosen, with Host.run after each step so intents and loopers
 * settle, and Host.pass moving playback time forward. The tests rely on the playlist order: row 0
 * is Tone A, 1 is Tone E, 2 is Remote One, 3 is Live Radio, 4 is Tone 711 Hz and 5, the last, is
 * Tone 353 Hz. Every track lasts 3 seconds, so passing 3500 ms ends a track.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Prefix of the service's action and extra names, used to build intents by hand.
     */
    private static final String X = "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.";
    private ActivityController<Audio470084> controller;
    private Audio470084 activity;
    private AudioService service;

    @Before
    public void setUp() {
        // install comes before launch so the activity binds to the fresh service instance fetched
        // below.
        Host.install();
        controller = Host.launch();
        activity = controller.get();
        service = Host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int i) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling first and then running ensures a view holder exists for the position before it
        // is read.
        list.scrollToPosition(i);
        Host.run();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private void click(View v) {
        v.performClick();
        Host.run();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.run();
    }

    private String playing() {
        return service.getCurrentItem().title;
    }

    @Test
    public void tapRowPlaysTrackInBar() {
        click(row(0));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone A", text(R.id.track_title));
        // 3000 ms shows as 0:03; after 1500 ms the clock reads 0:01, so only whole seconds are
        // shown.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        Host.pass(1500);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        click(row(1));
        Host.pass(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        int at = service.getCurrentPosition();
        boolean hidden = false;
        // Over two seconds of pause, the elapsed time must disappear at least once while the
        // position stays put.
        for (int i = 0; i < 4; i++) {
            Host.pass(500);
            hidden |= !shown(R.id.time_current);
        }
        assertTrue(hidden);
        assertEquals(at, service.getCurrentPosition());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Play resumes the same track, Tone E, from where it was paused.
        assertEquals("Tone E", playing());
        assertTrue(service.getCurrentPosition() >= at);
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void stopFromMenuResetsBar() {
        click(row(0));
        Host.pass(1500);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        // Stop clears the title and rewinds the clock to 0:00.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void prevNextAndTrackEndFollowModes() {
        click(row(1));
        // From Tone E, next goes to Remote One; two prev steps then go back to Tone A.
        click(R.id.next);
        assertEquals("Remote One", playing());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone A", playing());
        assertEquals("Tone A", text(R.id.track_title));
        menu(R.id.shuffle_mode_on);
        Playlist list = service.getPlaylist();
        // With shuffle on, next follows shuffleOrder: from current index 0 it goes to the entry
        // after 0's place in that list.
        int at = list.shuffleOrder.indexOf(0);
        click(R.id.next);
        assertEquals((int) list.shuffleOrder.get(at + 1), list.getCurrentIndex());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        click(row(0));
        // With repeat single, the end of Tone A after 3500 ms starts Tone A again.
        Host.pass(3500);
        assertEquals("Tone A", playing());
        assertTrue(service.isPlaying());
        menu(R.id.repeat_mode_all);
        click(row(5));
        // Repeat all wraps from the last row to Tone A; with repeat off Tone A ends into Tone E,
        // and the end of the last track stops the service.
        Host.pass(3500);
        assertEquals("Tone A", playing());
        menu(R.id.repeat_mode_off);
        Host.pass(3500);
        assertEquals("Tone E", playing());
        click(row(5));
        Host.pass(3500);
        assertTrue(service.isStopped());
    }

    @Test
    public void dragSeekBarSeeks() {
        click(row(0));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would, which seeks to 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        Host.run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void failedTrackShowsError() {
        // Makes setting the data source of item 3 throw, so playing it stops the service and puts
        // the error in the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().getItem(3).uri), new IOException("gone"));
        click(row(3));
        assertTrue(service.isStopped());
        assertEquals("Unable to play Live Radio", text(R.id.track_title));
    }

    @Test
    public void downloadAndPlayStartsTrack() throws Exception {
        ContextMenuBuilder m = new ContextMenuBuilder(activity);
        row(2).createContextMenu(m);
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            // Group 11 is the download-and-play entry, DOWNLOAD_AND_PLAY in CacheTest.
            if (item.getGroupId() == 11) {
                activity.onContextItemSelected(item);
            }
        }
        Host.run();
        assertEquals("Remote One", playing());
        // The track plays from the downloaded file, not as a stream.
        assertFalse(service.isStreaming());
        assertTrue(service.isPlaying());

        // A fresh process: no service list, no manager list; the saved list is loaded first.
        controller.pause().stop();
        Host.run();
        // The id is read before install drops the service instances; the PLAY intent below names
        // it, along with track index 4 and a pending intent that loads the saved list.
        String id = service.getPlaylist().id;
        Host.install();
        Audio470084_PlaylistManager.setCurrentPlaylist(null);
        Intent play = new Intent(X + "audio.action.PLAY", null, activity, AudioService.class);
        play.putExtra(X + "extra.TRACK_INDEX", 4);
        play.putExtra(X + "extra.PLAYLIST_ID", id);
        play.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1,
                Audio470084_PlaylistManager.createLoadIntent(activity, "Audio470084_playlist.json"), 0));
        // Sent as a PendingIntent so it arrives as a started intent, which Host.run delivers to a
        // new AudioService.
        PendingIntent.getService(activity, 2, play, 0).send();
        Host.run();
        service = Host.service(AudioService.class);
        assertEquals(id, service.getPlaylist().id);
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        // The service has loaded the saved list and plays its item 4.
        assertEquals("Tone 711 Hz", playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void comingBackShowsServiceState() {
        click(row(0));
        controller.pause().stop();
        // Tone A lasts 3000 ms, so after 4000 ms the service is about a second into Tone E.
        Host.pass(4000);
        // Meanwhile the playlist manager loads the saved list, which the service takes in place of its own.
        activity.startService(Audio470084_PlaylistManager.createLoadIntent(activity, "Audio470084_playlist.json"));
        Host.run();
        controller.restart().start().resume();
        Host.run();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // After coming back, the adapter shows the very playlist object the service now holds.
        assertSame(service.getPlaylist(), ((AudioListAdapter) list.getAdapter()).playlist);
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void refusesPauseWhenStoppedAndSeekWhenUnprepared() {
        // Pause while stopped leaves the state stopped; a seek with no prepared player leaves the
        // position at -1.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        assertTrue(service.isStopped());
        service.seekTo(1000);
        assertEquals(-1, service.getCurrentPosition());
        // Preparation now takes 500 ms, so the tapped row stays Preparing and the seek issued then
        // is not applied: 600 ms later the position is still under 1000.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(3000, 500));
        click(row(0));
        assertEquals(AudioService.State.Preparing, service.getState());
        service.seekTo(1000);
        Host.pass(600);
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void nextAtLastTrackFollowsRepeatMode() {
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        // Expected titles after next at the last row for each repeat mode, in the enum's declared
        // order.
        String[] expect = {"Tone 353 Hz", "Tone 353 Hz", "Tone A"};
        for (int i = 0; i < modes.length; i++) {
            click(row(5));
            service.setRepeatMode(modes[i]);
            // Next goes through onStartCommand with the service's next action instead of through
            // the bar button.
            service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
            Host.run();
            assertEquals(modes[i].name(), expect[i], playing());
        }
    }
}
