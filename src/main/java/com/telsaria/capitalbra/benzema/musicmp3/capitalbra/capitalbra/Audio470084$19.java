package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.widget.Toast;

final class Audio470084$19 implements Runnable {
    final Audio470084 owner;
    Audio470084$19(Audio470084 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
