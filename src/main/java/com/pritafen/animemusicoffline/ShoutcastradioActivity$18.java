package com.pritafen.animemusicoffline;

import android.widget.Toast;

/**
 * Used when track info could not be fetched; it dismisses the progress dialog and shows a long
 * toast instead of the info dialog.
 */
final class ShoutcastradioActivity$18 implements Runnable {
    final ShoutcastradioActivity outer;

    ShoutcastradioActivity$18(ShoutcastradioActivity outer_0) {
        outer = outer_0;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
