/*
 * Plain holder of three strings, artist, album and genre, with no behavior.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

final class ExpandResult {
    String artist, album, genre;
}
