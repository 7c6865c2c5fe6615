/*
 * Tests the track info flow of Audio470084. Choosing a row's context menu entry starts a metadata
 * task behind a progress dialog, and once Host.run lets the task finish, an info dialog replaces
 * the progress. Each test gets a fresh activity from setUp, then checks which task class the row's
 * source selects (bundled asset, remote URI or live stream), which dialog fields are filled or
 * gone, and how cancelling, a failing status page and recreation are handled. ManagedDialogs
 * routes showDialog and removeDialog to Activity's own code so that dialogs are restored after
 * recreation. One test checks the status page parser directly.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Registering ManagedDialogs through Config applies that shadow to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /** Android's own managed dialogs: Robolectric's stand-ins neither dismiss removed ones nor restore them. */
    @Implements(AppCompatActivity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the shadowed activity here; the reflector calls below run against
         * it.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected void showDialog(int id) {
            // Routes the one-argument form through the two-argument one, so both forms reach
            // Activity's real managed dialog code.
            showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The Direct method on Real calls Activity's own implementation and skips this shadow,
            // so the call does not loop back into showDialog.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }
    }

    /**
     * The Direct annotation on each method makes the call bypass the shadow and run the framework
     * method itself.
     */
    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    /**
     * The artist, album and year views; none of the rows used here fill them, so every lookup test
     * expects all of them gone.
     */
    private static final int[] OPTIONAL = { R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
            R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text };
    /**
     * Kept so rotationKeepsDialog can recreate the activity; a is assigned only in setUp, so after
     * recreation it still refers to the first instance.
     */
    private ActivityController<Audio470084> controller;
    private Audio470084 a;

    @Before
    public void setUp() {
        Host.install();
        controller = Host.launch();
        a = controller.get();
    }

    /** Picks "Track info" in the row's context menu, as a long press would. */
    private void ask(int row) {
        // The menu is built directly because no view is long pressed here.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by group id 6, not by title, and every item in that group is
            // selected, so the activity must keep exactly its track info entry in group 6.
            if (menu.getItem(i).getGroupId() == 6) {
                a.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** Asks for the row's info: the progress dialog shows while the task looks it up, then the info dialog. */
    private Dialog info(int row, Class<?> task) {
        ask(row);
        // Right after ask, before Host.run, the progress dialog must already be showing and
        // metadataTask must be set; its class shows which lookup the row's source chose.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(task, a.metadataTask.getClass());
        Host.run();
        // After Host.run the newest dialog is taken as the info dialog, and by then the progress
        // dialog must have been dismissed.
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(d.isShowing());
        return d;
    }

    private static String text(Dialog d, int id) {
        // An id missing from the dialog, or one that is not a TextView, throws here and fails the
        // test.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void assertHidden(Dialog d, int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, d.findViewById(id).getVisibility());
        }
    }

    @Test
    public void bundledTrack() {
        // Row 0 is the bundled asset, so besides the optional fields the whole stream status
        // section must be gone.
        Dialog d = info(0, AssetMetadataTask.class);
        assertEquals("Tone A", text(d, R.id.title_text));
        assertEquals("A 440 Hz tone, bundled with the app", text(d, R.id.description_text));
        assertHidden(d, OPTIONAL);
        assertHidden(d, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void remoteFile() {
        // Row 2 is a remote file; only shoutcast_text is required to be gone here, while its
        // heading and line are not checked.
        Dialog d = info(2, UriMetadataTask.class);
        assertEquals("Remote One", text(d, R.id.title_text));
        assertEquals("A downloadable track", text(d, R.id.description_text));
        assertHidden(d, OPTIONAL);
        assertHidden(d, R.id.shoutcast_text);
    }

    @Test
    public void liveStream() {
        Dialog d = info(3, ShoutcastMetadataTask.class);
        // The title joins the stream name and the song from the status page with a blank line
        // between them; the tone changes over time, so only its shape is matched.
        assertTrue(text(d, R.id.title_text).matches("Live Radio\n\nTone \\d+ Hz"));
        // Listener counts depend on other connections and are matched as any digits, while max
        // listeners and bitrate must equal TrackServer's constants; the first argument prints the
        // actual text if the match fails.
        assertTrue(text(d, R.id.shoutcast_text), text(d, R.id.shoutcast_text).matches("Server online\nListeners: \\d+ \\(\\d+ unique\\)\n"
                + "Peak listeners: \\d+\nMax listeners: " + TrackServer.CAPACITY + "\nBitrate: " + TrackServer.BITRATE + " kbps"));
        assertEquals("A live stream", text(d, R.id.description_text));
        assertHidden(d, OPTIONAL);
    }

    @Test
    public void badStatusPageIsNotAskedAgain() throws IOException {
        // The stream's server hangs up on every request.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final AtomicInteger requests = new AtomicInteger();
        // The accept loop ends only when server.close in the finally block makes accept throw.
        new Thread(() -> {
            try {
                for (;;) {
                    Socket s = server.accept();
                    // Every connection counts as one request and is closed without any reply.
                    requests.incrementAndGet();
                    s.close();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        // The live stream item's URI is pointed at this server and restored in finally, even if an
        // assertion fails.
        AudioItem stream = ((AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(3);
        String uri = stream.uri;
        stream.uri = "http://localhost:" + server.getLocalPort() + "/stream";
        try {
            Dialog d = info(3, ShoutcastMetadataTask.class);
            // With no status figures, the title falls back to the bare stream name and the figures
            // view stays hidden.
            assertEquals("Live Radio", text(d, R.id.title_text));
            assertHidden(d, R.id.shoutcast_text);
            int asked = requests.get();
            assertTrue(asked > 0);
            d.dismiss();
            // The second ask must start no task and send no request, so the earlier failed lookup
            // is remembered and the info dialog appears without asking again.
            ask(3);
            assertNull(a.metadataTask);
            Host.run();
            assertEquals(asked, requests.get());
            assertEquals("A live stream", text(ShadowDialog.getLatestDialog(), R.id.description_text));
        } finally {
            stream.uri = uri;
            server.close();
        }
    }

    @Test
    public void cancelStopsLookup() {
        List<Runnable> background = new ArrayList<>();
        // Background work is queued in a list instead of running, so the lookup is still pending
        // when the progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ask(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Host.run();
        // Cancelling must clear metadataTask before the queued background work has run.
        assertNull(a.metadataTask);
        // Running the queued work late must not open an info dialog, so the newest dialog is still
        // the cancelled progress.
        background.forEach(Runnable::run);
        Host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        // Background work runs immediately again, so the lookup below completes inside Host.run as
        // info expects.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Dialog d = info(0, AssetMetadataTask.class);
        assertEquals("Tone A", text(d, R.id.title_text));
    }

    @Test
    public void rotationKeepsDialog() {
        Dialog d = info(3, ShoutcastMetadataTask.class);
        ScrollView scroll = (ScrollView) d.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 40);
        String title = text(d, R.id.title_text);
        String figures = text(d, R.id.shoutcast_text);
        // recreate destroys and rebuilds the activity as a configuration change does; the old
        // dialog closes and a new dialog instance takes its place.
        controller.recreate();
        Host.run();
        assertFalse(d.isShowing());
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(title, text(d, R.id.title_text));
        assertEquals(figures, text(d, R.id.shoutcast_text));
        // The 40 px scroll offset set before recreation must survive, so the dialog's view state
        // is saved and restored along with its texts.
        assertEquals(40, d.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void parsesStatusPage() {
        // Fields map in order to current listeners, status, peak, max, unique listeners and
        // bitrate; everything after the sixth comma is the title, so the comma in "Song, live" is
        // kept.
        ShoutcastMetadata m = ShoutcastMetadataTask.parse("<html><body>3,1,7,32,2,128,Song, live</body></html>");
        assertArrayEquals(new int[] { 3, 1, 7, 32, 2, 128 }, new int[] { m.currentListeners, m.serverStatus,
                m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate });
        assertEquals("Song, live", m.getStreamTitle());
        // Too few fields, as with "3,1,7", or a non-numeric one such as "many" gives the shared
        // empty instance, which is checked by identity.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadataTask.parse("<html><body>3,1,7</body></html>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadataTask.parse("3,1,many,32,2,128,Song"));
    }
}
