/*
 * Implements MetadataTask's doInBackground for bundled tracks: it opens the track through its
 * asset descriptor with MediaMetadataRetriever and always releases the retriever and closes the
 * descriptor before returning.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track's tags and closes its descriptor. Bundled tracks have no status page, so
 * the result is always ShoutcastMetadata.empty().
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the track inside the packed asset file; the bare
            // descriptor alone would start reading at the beginning of that file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Failures during cleanup are only logged, so the empty result is still returned.
            try {
                retriever.release();
                afd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ShoutcastMetadata.empty();
    }
}
