/*
 * A broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.mivorio.dev27966.app197686;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
