package com.pritafen.animemusicoffline;

final class Audioplayer_1594259267_1177331f83$18 implements Runnable {
    final Audioplayer_1594259267_1177331f83 outer;
    final AudioItem item;

    Audioplayer_1594259267_1177331f83$18(Audioplayer_1594259267_1177331f83 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback fills in only the title and file name and blanks the other fields. It
        // calls the same helpers as $17, but access$4700 comes before the fields are set.
        this.outer.removeDialog(3);
        Audioplayer_1594259267_1177331f83.access$4500(this.outer);
        Audioplayer_1594259267_1177331f83.access$4700(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoFileName = this.item.fileName;
        Audioplayer_1594259267_1177331f83.access$4300(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
