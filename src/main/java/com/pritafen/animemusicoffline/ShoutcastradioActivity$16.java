package com.pritafen.animemusicoffline;

/**
 * Shows the info dialog for the given item. A null track clears artist, title and album to empty
 * strings instead of keeping the previous values.
 */
final class ShoutcastradioActivity$16 implements TrackInfoCallback {
    final ShoutcastradioActivity outer;
    final AudioItem item;

    ShoutcastradioActivity$16(ShoutcastradioActivity outer_0,
            AudioItem item0) {
        outer = outer_0;
        item = item0;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // The progress dialog is removed before dialog 2 is shown so the two do not stack.
        outer.removeDialog(3);
        ShoutcastradioActivity.access$4300(outer);
        outer.infoName = item.name;
        if (track != null) {
            outer.infoArtist = track.artist;
            outer.infoTitle = track.title;
            outer.infoAlbum = track.album;
        } else {
            outer.infoArtist = "";
            outer.infoTitle = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoDetails = item.details;
        ShoutcastradioActivity.access$4100(outer);
        // Set before showDialog so that the dialog setup sees that fresh info was requested.
        outer.infoRequested = true;
        ShoutcastradioActivity.access$4500(outer);
        outer.showDialog(2);
    }
}
