/*
 * Answers two connectivity questions from the active network reported by ConnectivityManager. The
 * manager is reached through the current application object, obtained by reflection on
 * android.app.ActivityThread. A reflective failure or a null application makes the manager null,
 * and both checks then return false.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network can be used. The callers pass no context, so the application's
 * context is taken from the running process (ActivityThread.currentApplication).
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    /** True when there is a connected network */
    static boolean isAvailable() {
        ConnectivityManager manager = getConnectivityManager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True when there is a connected network that is not metered, so downloads cost nothing */
    static boolean isDownloadAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        // isAvailable looks the manager up again; a connected network that the system reports as
        // metered gives false.
        return isAvailable() && manager != null && !manager.isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        try {
            // currentApplication is static, so the target passed to invoke is null.
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
