package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

final class Audio470084$18 implements Runnable {
    final Audio470084 owner;
    final AudioItem item;
    Audio470084$18(Audio470084 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio470084.access$5300(owner);
        Audio470084.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackInfoDescription = item.description;
        Audio470084.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
