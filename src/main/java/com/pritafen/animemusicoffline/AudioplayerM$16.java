package com.pritafen.animemusicoffline;

/**
 * Listener for a download of one item; the result and the item are passed on to the player.
 */
final class AudioplayerM$16 implements Downloader.ResponseListener {
    final AudioplayerM this$0;
    final AudioItem val$item;

    AudioplayerM$16(AudioplayerM player, AudioItem item) {
        this.this$0 = player;
        this.val$item = item;
    }

    @Override
    public final void onResult(ScrapeResult result) {
        AudioplayerM.access$2900(this.this$0, this.val$item, result);
    }

    @Override
    public final void onStatus(String status, int code) {
        // Only status codes -3 and -1 keep their status text, as the player's error message; other
        // codes are ignored.
        if ((code == -3) || (code == -1)) {
            this.this$0.errorMessage = status;
        }
    }
}
