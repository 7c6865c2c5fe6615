/*
 * A Robolectric test opens the list screen and checks its toolbar title and its rows: one per
 * track, with the playlist entry replaced by the two tones it expands to. It also checks the
 * player bar's starting state and colours. Expected titles and colours come from the app's
 * resources and theme, so the check follows them if they change.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to lay out every row
public class ScreenTest {
    @Before
    public void setUp() {
        Host.install();
    }

    /** Job 1: the screen opens with its title, a row per track (the remote playlist expanded) and a themed player bar. */
    @Test
    public void screenOpens() {
        Audio470084 a = Host.launch().get();
        assertEquals(a.getString(R.string.Audio470084_activity_title), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        List<String> want = new ArrayList<>(Arrays.asList(a.getResources().getStringArray(R.array.Audio470084_track_titles)));
        // Position of the single track of type "playlist". Its row gives way to its two entries,
        // so the expected list grows by one.
        int p = Arrays.asList(a.getResources().getStringArray(R.array.Audio470084_track_types)).indexOf("playlist");
        want.set(p, "Tone 711 Hz"); // the entries of the stand-in server's playlist.m3u
        want.add(p + 1, "Tone 353 Hz");
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_item_title)).getText().toString());
        }
        assertEquals(want, rows);
        // The title colour of the toolbar theme, used to tint the player's controls and track
        // title.
        int color = ThemeUtils.getTitleColor(ThemeUtils.wrap(a, ThemeUtils.resolveThemeResId(a, R.attr.toolbar_theme)));
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(a.findViewById(id).hasOnClickListeners());
        }
        // SRC_IN keeps the icon's shape and replaces its colour with the title colour.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView) a.findViewById(R.id.play)).getColorFilter());
        TextView title = a.findViewById(R.id.track_title);
        // No track is loaded yet, so both times read 0:00 and the seek bar sits at 0.
        assertEquals(a.getString(R.string.no_track), title.getText().toString());
        assertEquals(color, title.getCurrentTextColor());
        assertEquals("0:00", ((TextView) a.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) a.findViewById(R.id.time_total)).getText().toString());
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
    }
}
