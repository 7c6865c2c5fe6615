/*
 * An empty final class, passed to onResult as a load's result.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

final class PlaylistResult {
}
