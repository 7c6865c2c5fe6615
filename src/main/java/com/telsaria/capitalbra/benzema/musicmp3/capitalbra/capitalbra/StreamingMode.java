/*
 * PodcastPreferences reads it by name, with STREAM when unset.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

/**
 * How remote tracks are played: streamed from their URL, or downloaded to the cache first.
 */
public enum StreamingMode {
    STREAM, DOWNLOAD
}
