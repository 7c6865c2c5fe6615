/*
 * Deletes the given paths on a background thread and hands one combined result to the callback on
 * the main thread. The result is false when any existing file could not be deleted; it is true for
 * an empty path list.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether they are all gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteFinished(boolean ok);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted.
            if (file.exists() && !file.delete()) {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // With a null callback the task still deletes, and its result is simply discarded.
        if (callback != null) {
            callback.onDeleteFinished(ok);
        }
    }
}
