package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that fills the activity's content ad layout. There is no ad network
 * here, so the layout is hidden and nothing is loaded.
 */
public class ContentAds
{
    public static void load (Activity activity, LinearLayout layout)
    {
        if (layout != null)
        {
            layout.setVisibility (View.GONE);
        }
    }

    public static void reset()
    {
    }
}
