package com.mivorio.dev27966.app197686;

import android.widget.Toast;

/**
 * Failure path that removes dialog 3 and shows a long error toast to the user.
 */
final class Audio19808$19 implements Runnable {
    final Audio19808 activity;

    Audio19808$19(Audio19808 audio19808) {
        activity = audio19808;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
