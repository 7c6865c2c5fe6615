/*
 * Base for background lookups of ShoutcastMetadata: a subclass supplies the background work for
 * its parameter type P, and the result goes to the listener on the main thread only when the task
 * was not cancelled and a listener was given.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.os.AsyncTask;

/**
 * A background metadata lookup whose result goes to its listener on the main thread, unless the
 * task was cancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, ShoutcastMetadata> {

    public interface Listener {
        void onMetadataRetrieved(ShoutcastMetadata metadata);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataRetrieved(metadata);
        }
    }
}
