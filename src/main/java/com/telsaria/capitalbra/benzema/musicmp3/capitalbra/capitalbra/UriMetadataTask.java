/*
 * Runs a tag read of a remote URI in the background with MediaMetadataRetriever, then hands back
 * the empty ShoutcastMetadata whatever the read did.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags. Only streams have a status page, so the result is always
 * ShoutcastMetadata.empty().
 */
public class UriMetadataTask extends MetadataTask<String> {

    public UriMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only params[0] is read; a missing or failing URI ends in the catch, which only
            // prints the trace.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally, so the retriever's resources are given back on success and
                // failure alike; a failure here is also only printed.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ShoutcastMetadata.empty();
    }
}
