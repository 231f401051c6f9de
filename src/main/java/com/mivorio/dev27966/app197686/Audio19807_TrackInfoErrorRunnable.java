/*
 * Error path for an Audio19807 lookup; the track-info fields and request state are left untouched,
 * and only the progress dialog gives way to a toast.
 */
package com.mivorio.dev27966.app197686;

import android.widget.Toast;

/**
 * Failure path that removes dialog 3 and shows an error toast.
 */
final class Audio19807_TrackInfoErrorRunnable implements Runnable {
  final Audio19807 activity;

  Audio19807_TrackInfoErrorRunnable(Audio19807 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audio19807.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
