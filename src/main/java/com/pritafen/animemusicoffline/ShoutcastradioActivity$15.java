package com.pritafen.animemusicoffline;

final class ShoutcastradioActivity$15 implements Scraper.ResponseListener {
    final ShoutcastradioActivity outer;
    final AudioItem item;

    ShoutcastradioActivity$15(ShoutcastradioActivity outer_0,
            AudioItem item0) {
        outer = outer_0;
        item = item0;
    }

    @Override
    public final void onResult(ScrapeResult result) {
        ShoutcastradioActivity.access$2700(outer, item, result);
    }

    @Override
    public final void onError(String message, int response) {
        // Only the -3 and -1 response codes store the message; other errors are ignored here.
        if ((response == -3) || (response == -1)) {
            outer.errorMessage = message;
        }
    }
}
