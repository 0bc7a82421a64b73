/*
 * A broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package com.pritafen.animemusicoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
}
