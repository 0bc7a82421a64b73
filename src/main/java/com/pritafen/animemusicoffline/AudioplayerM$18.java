package com.pritafen.animemusicoffline;

/**
 * Shows the info dialog using only the item's title and source, with all other fields left empty.
 */
final class AudioplayerM$18 implements Runnable {
    final AudioplayerM this$0;
    final AudioItem val$item;

    AudioplayerM$18(AudioplayerM player, AudioItem item) {
        this.this$0 = player;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);

        AudioplayerM.access$4500(this.this$0);
        AudioplayerM.access$4700(this.this$0);

        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoSource = this.val$item.source;

        AudioplayerM.access$4300(this.this$0);
        this.this$0.trackInfoLoaded = true;
        // trackInfoLoaded is set before the dialog opens, so the dialog shows these fields.
        this.this$0.showDialog(2);
    }
}
