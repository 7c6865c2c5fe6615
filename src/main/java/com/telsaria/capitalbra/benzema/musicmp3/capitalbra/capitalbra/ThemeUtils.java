/*
 * Static helpers over a context's theme: resolveThemeResId gives a style id to pass to wrap, while
 * the colour getters each read one attribute through a TypedArray and use a fallback when the
 * theme leaves it unset.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
class ThemeUtils
{
    /**
     * The style an attribute of the theme points to, or 0 when it points to none.
     */
    static int resolveThemeResId (Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs false the reference itself is returned unresolved; only a reference
        // counts, so an attribute holding a direct value also gives 0.
        if (context.getTheme().resolveAttribute (attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
        {
            return value.data;
        }
        return 0;
    }

    /**
     * The context's theme with the given style laid over it.
     */
    static ContextThemeWrapper wrap (Context context, int themeId)
    {
        return new ContextThemeWrapper (context, themeId);
    }

    static int getTitleColor (Context context)
    {
        return getColor (context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    static int getSecondaryTitleColor (Context context, int fallback)
    {
        return getColor (context, android.R.attr.textColorSecondary, fallback);
    }

    static int resolveColor (Context context, int attr)
    {
        return getColor (context, attr, 0);
    }

    private static int getColor (Context context, int attr, int fallback)
    {
        TypedArray a = context.obtainStyledAttributes (new int[] {attr});
        // An unset attribute gives the fallback, e.g. resolveColor then returns 0, fully
        // transparent black.
        int color = a.getColor (0, fallback);
        // The TypedArray goes back to the pool here and must not be read afterwards.
        a.recycle();
        return color;
    }
}
