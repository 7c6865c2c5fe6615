/*
 * Fields are package-private so the parser in this package fills them directly; a fresh instance
 * holds zeros and an empty title.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

/**
 * The figures of a SHOUTcast server's status page. empty() is one shared instance, so callers
 * can tell "nothing found" by identity.
 */
public class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int serverStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String streamTitle = "";

    /**
     * The same object comes back on every call, so writing its fields would change every empty
     * result.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server names no title.
     */
    public String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
