/*
 * Callback whose one method receives an ExpandResult with artist, album and genre.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

interface ExpandListener {
    void onExpanded(ExpandResult result);
}
