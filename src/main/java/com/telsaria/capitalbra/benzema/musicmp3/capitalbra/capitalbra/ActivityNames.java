/*
 * Turns an index into the activity list resource into a display name by asking the package manager
 * for the manifest label of the activity that entry names.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Display names of the activities listed in activity_000_classes.
 */
class ActivityNames
{
    /**
     * The label the manifest gives the activity at index, or its class entry when it has none;
     * the app's label for an index outside the list.
     */
    static String getName (Context context, int index)
    {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray (R.array.activity_000_classes);
        // Out-of-range indexes, negative ones included, fall back to the app's own label instead
        // of failing.
        if (index < 0 || index >= classes.length)
        {
            return context.getApplicationInfo().loadLabel (pm).toString();
        }
        try
        {
            // Entries are relative to the package: an entry "MainActivity" becomes the class name
            // of the package plus ".MainActivity".
            ComponentName component = new ComponentName (context.getPackageName(), context.getPackageName() + "." + classes[index]);
            return pm.getActivityInfo (component, 0).loadLabel (pm).toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return classes[index];
        }
    }
}
