package com.pritafen.animemusicoffline;

final class Audioplayer_1594259267_1177331f83$17 implements TrackInfoCallback {
    final Audioplayer_1594259267_1177331f83 outer;
    final AudioItem item;

    Audioplayer_1594259267_1177331f83$17(Audioplayer_1594259267_1177331f83 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is dismissed before the info fields are filled; dialog 2 is shown only after
        // they are set.
        this.outer.removeDialog(3);
        Audioplayer_1594259267_1177331f83.access$4500(this.outer);
        this.outer.infoTitle = this.item.title;
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoGenre = info.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }

        this.outer.infoComment = "";
        this.outer.infoFileName = this.item.fileName;
        Audioplayer_1594259267_1177331f83.access$4300(this.outer);
        this.outer.trackInfoShown = true;
        Audioplayer_1594259267_1177331f83.access$4700(this.outer);
        // trackInfoShown is set before showDialog(2), so the flag is already true when dialog 2 is
        // created.
        this.outer.showDialog(2);
    }
}
