/*
 * Defines the base every screen extends. Subclasses answer abstract questions about their layout,
 * toolbar, parent and analytics, and the base wires the toolbar around those answers. onCreate
 * calls the subclass's setContentView() right after the superclass, then installs the toolbar
 * found in that layout as the support action bar. onPostCreate runs after the subclass's own
 * onCreate; it resolves the theme colours and passes them to onToolbarSwatchReady. ThemeChecker is
 * a separate helper that tests what kind of theme the app uses.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: an AppCompatActivity with a support Toolbar. The subclass sets its
 * layout in setContentView(); the base then installs the toolbar and, once the subclass has built
 * its views, reports the toolbar colour and title colour through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * swatchColor is the toolbar's colour (colorPrimary), titleColor the toolbar theme's title
     * colour, or -1 when the theme names no toolbar theme.
     */
    protected void onToolbarSwatchReady (int swatchColor, int titleColor)
    {
    }

    /**
     * Called when ads may be loaded after the screen is up; the base has nothing to load.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // This must come before the toolbar lookup, because R.id.toolbar exists only once the
        // subclass's layout is inflated.
        setContentView();
        if (isToolbarEnabled())
        {
            // A layout without R.id.toolbar gets no support action bar, even when
            // isToolbarEnabled() is true.
            Toolbar toolbar = (Toolbar)findViewById (R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar (toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    // The Up arrow shows only when both answers are true, so a detail screen with
                    // no reachable parent has none.
                    actionBar.setDisplayHomeAsUpEnabled (isDetailActivity() && isParentReachable());
                }
            }
        }
    }

    /**
     * The subclass's onCreate has finished here, so the views it inflated can take the colours.
     */
    @Override
    protected void onPostCreate (Bundle savedInstanceState)
    {
        super.onPostCreate (savedInstanceState);
        if (isToolbarEnabled() && findViewById (R.id.toolbar) != null)
        {
            // The title colour is read from this context wrapped with the toolbar theme, not from
            // the activity theme itself.
            int themeId = ThemeUtils.resolveThemeResId (this, R.attr.toolbar_theme);
            int titleColor = themeId != 0 ? ThemeUtils.getTitleColor (ThemeUtils.wrap (this, themeId)) : -1;
            onToolbarSwatchReady (ThemeUtils.resolveColor (this, R.attr.colorPrimary), titleColor);
        }
    }

    protected void setToolbarTitle (int resId)
    {
        // Both the activity title and the action bar title are set; the second only when onCreate
        // installed a support action bar.
        setTitle (resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle (resId);
        }
    }

    /**
     * The subclass has inflated its own menu; addExtras asks for the base's entries, of which
     * there are none.
     */
    public boolean onCreateOptionsMenu (MenuInflater inflater, Menu menu, boolean addExtras)
    {
        // Returning true lets the menu the subclass inflated be shown.
        return true;
    }

    /**
     * Tells whether the app's theme is of a given kind: its style name contains the word
     * (ignoring case), or the resources have a style of that name.
     */
    static class ThemeChecker
    {
        boolean hasStyle (Context context, String name)
        {
            // Zero means the application declares no theme, which skips the name test; the
            // resource lookup below can still match.
            int themeId = context.getApplicationInfo().theme;
            // Example: a theme entry named "AppTheme.Dark" matches the name "dark", since both
            // sides are lower-cased before the substring test.
            if (themeId != 0 && context.getResources().getResourceEntryName (themeId).toLowerCase().contains (name.toLowerCase()))
            {
                return true;
            }
            // Here the name must match a style resource in this package exactly.
            return context.getResources().getIdentifier (name, "style", context.getPackageName()) != 0;
        }
    }
}
