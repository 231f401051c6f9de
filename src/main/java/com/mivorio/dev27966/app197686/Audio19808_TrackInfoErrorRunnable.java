/*
 * Error path for an Audio19808 lookup; it leaves the track-info fields and the pending request as
 * they are and only replaces the progress dialog with a toast.
 */
package com.mivorio.dev27966.app197686;

import android.widget.Toast;

/**
 * Failure path that removes dialog 3 and shows a long error toast to the user.
 */
final class Audio19808_TrackInfoErrorRunnable implements Runnable {
    final Audio19808 activity;

    Audio19808_TrackInfoErrorRunnable(Audio19808 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio19808.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
