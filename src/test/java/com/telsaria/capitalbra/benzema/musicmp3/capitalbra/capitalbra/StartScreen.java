/*
 * Launches Audio470084 under Robolectric with native graphics on a 360 by 640 dp screen and prints
 * the toolbar title, each row the list has laid out, and the player bar as text. It then renders
 * the whole window into a PNG. Host.install comes before the launch and Host.run after it, and
 * views are read only after both. The texts helper walks a view tree depth first and drops hidden
 * branches, so the output follows what is drawn rather than everything inflated.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Launches the app as the launcher would, prints what the screen shows and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreen {
    @Test
    public void show() throws Exception {
        Host.install();
        Audio470084 activity = Host.launch().get();
        Host.run();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the row views the RecyclerView has attached, so rows below the
        // 640 dp screen height are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Player bar: " + texts(activity.findViewById(R.id.music_controls)));
        View root = activity.getWindow().getDecorView();
        // The decor view's laid-out size is used, so layout must already have run; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target directory must already exist or
        // this throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /** The visible texts of a view and its children, joined with " | ". */
    static String texts(View view) {
        // A hidden or gone view gives an empty string, and so does its whole subtree, because its
        // children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Subclasses of TextView, such as Button, also stop the descent here, and a visible one
        // with empty text yields "" that its parent skips.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String t = texts(group.getChildAt(i));
                if (t.length() > 0) {
                    // Empty parts are skipped, so children giving "A", "" and "B" produce "A | B"
                    // with no doubled separator.
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }
}
