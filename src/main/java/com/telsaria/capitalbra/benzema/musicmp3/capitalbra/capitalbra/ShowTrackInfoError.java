/*
 * A Runnable that closes the owner's progress dialog and tells the user, in a long toast, that
 * track info could not be fetched.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio470084 owner;
    ShowTrackInfoError(Audio470084 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio470084.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
