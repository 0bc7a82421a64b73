package com.pritafen.animemusicoffline;

/**
 * Fallback used when no track info can be obtained: shows the info dialog with only the item's
 * name and details.
 */
final class ShoutcastradioActivity$17 implements Runnable {
    final ShoutcastradioActivity outer;
    final AudioItem item;

    ShoutcastradioActivity$17(ShoutcastradioActivity outer_0,
            AudioItem item0) {
        outer = outer_0;
        item = item0;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        ShoutcastradioActivity.access$4300(outer);
        ShoutcastradioActivity.access$4500(outer);
        outer.infoName = item.name;
        outer.infoArtist = "";
        outer.infoTitle = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDetails = item.details;
        ShoutcastradioActivity.access$4100(outer);
        outer.infoRequested = true;
        outer.showDialog(2);
    }
}
