package com.pritafen.animemusicoffline;

import android.widget.Toast;

final class AudioplayerM$19 implements Runnable {
    final AudioplayerM this$0;

    AudioplayerM$19(AudioplayerM player) {
        this.this$0 = player;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
