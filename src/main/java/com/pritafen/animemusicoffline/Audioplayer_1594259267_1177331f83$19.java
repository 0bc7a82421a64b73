package com.pritafen.animemusicoffline;

import android.widget.Toast;

final class Audioplayer_1594259267_1177331f83$19 implements Runnable {
    final Audioplayer_1594259267_1177331f83 outer;

    Audioplayer_1594259267_1177331f83$19(Audioplayer_1594259267_1177331f83 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so the failure message does not appear under a
        // progress dialog that is still open.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
