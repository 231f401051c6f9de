/*
 * Ends a failed track-info request on the Audio19860 screen by closing the progress dialog and
 * showing a long toast saying the info could not be fetched.
 */
package com.mivorio.dev27966.app197686;

import android.widget.Toast;

final class Audio19860_TrackInfoErrorRunnable implements Runnable {
    final Audio19860 activity;

    Audio19860_TrackInfoErrorRunnable(Audio19860 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast, so the progress dialog doesn't stay open on failure.
        activity.removeDialog(Audio19860.GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
