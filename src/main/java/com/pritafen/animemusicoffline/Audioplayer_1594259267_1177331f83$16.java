package com.pritafen.animemusicoffline;

final class Audioplayer_1594259267_1177331f83$16 implements Downloader.ResponseListener {
    final Audioplayer_1594259267_1177331f83 outer;
    final AudioItem item;

    Audioplayer_1594259267_1177331f83$16(Audioplayer_1594259267_1177331f83 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ScrapeResult result) {
        Audioplayer_1594259267_1177331f83.access$2900(this.outer, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 are recorded as the last error message; every other code is
        // ignored.
        if (code == -3 || code == -1) {
            this.outer.lastErrorMessage = message;
        }

    }
}
