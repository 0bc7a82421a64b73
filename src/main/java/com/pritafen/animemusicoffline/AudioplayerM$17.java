package com.pritafen.animemusicoffline;

/**
 * Fills the player's track info fields from the lookup result, then shows dialog 2 after removing
 * dialog 3.
 */
final class AudioplayerM$17 implements TrackInfoCallback {
    final AudioplayerM this$0;
    final AudioItem val$item;

    AudioplayerM$17(AudioplayerM player, AudioItem item) {
        this.this$0 = player;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);

        AudioplayerM.access$4500(this.this$0);

        this.this$0.infoTitle = this.val$item.title;
        // When the lookup returns null, the title and source still come from the item and the
        // other fields are set to empty strings.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
            // The comment is always left empty, even when the lookup succeeds.
            this.this$0.infoComment = "";
            this.this$0.infoSource = this.val$item.source;

            AudioplayerM.access$4300(this.this$0);
            this.this$0.trackInfoLoaded = true;
            AudioplayerM.access$4700(this.this$0);
            this.this$0.showDialog(2);
            return;
        }
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoSource = this.val$item.source;

        AudioplayerM.access$4300(this.this$0);
        this.this$0.trackInfoLoaded = true;
        AudioplayerM.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
