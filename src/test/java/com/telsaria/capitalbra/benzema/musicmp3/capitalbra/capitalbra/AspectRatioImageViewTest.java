/*
 * Checks how AspectRatioImageView measures under Robolectric. Each case builds the view from
 * attributes, gives it a sized drawable and 10 px padding, measures it with the given specs and
 * compares the result as a "WxH" string. The second case places the view under an ancestor, found
 * by id, whose size scaled by a ratio limits the room the view may take.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * An AT_MOST spec of 420 px, so the view may take up to 420 in that direction.
     */
    private static final int MOST = MeasureSpec.makeMeasureSpec(420, MeasureSpec.AT_MOST);

    /** A view with padding 10 on each side showing a w x h drawable. */
    private static AspectRatioImageView view(AttributeSetBuilder attrs, int w, int h) {
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        GradientDrawable d = new GradientDrawable();
        d.setSize(w, h);
        v.setImageDrawable(d);
        v.setPadding(10, 10, 10, 10);
        return v;
    }

    private static AttributeSetBuilder adjust(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, flags);
    }

    private static void assertMeasured(String size, AspectRatioImageView v, int wSpec, int hSpec) {
        v.measure(wSpec, hSpec);
        assertEquals(size, v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /** The view takes its drawable's aspect ratio, both ways, by width or by height, padding kept. */
    @Test
    public void sizesToDrawableRatio() {
        // 200x100 is 2:1; the width fills 420, leaving 400 inside the padding, so the inner height
        // is 200, or 220 with padding.
        assertMeasured("420x220", view(adjust("width|height"), 200, 100), MOST, MOST);
        // An exact width of 320 leaves 300 inside; 600x400 is 3:2, so the inner height is 200, or
        // 220 with padding.
        assertMeasured("320x220", view(adjust("width"), 600, 400), exactly(320), MOST);
        // The reverse case: an exact height of 220 leaves 200 inside, giving 300 wide, or 320 with
        // padding.
        assertMeasured("320x220", view(adjust("height"), 600, 400), MOST, exactly(220));
    }

    /** An ancestor with the given id, scaled by the ratios, limits the space: 1000 px * 0.5 - 20 = 480. */
    @Test
    public void limitedByAncestor() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        AspectRatioImageView v = view(adjust("width|height").addAttribute(R.attr.ratioViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5"), 200, 100);
        parent.addView(v);
        int big = MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST);
        // An inner width of 480 at 2:1 gives a height of 240, so 500x260 with padding, well below
        // the 2000 the spec allows.
        assertMeasured("500x260", v, big, big);
    }
}
