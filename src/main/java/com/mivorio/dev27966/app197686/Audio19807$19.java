package com.mivorio.dev27966.app197686;

import android.widget.Toast;

/**
 * Failure path that removes dialog 3 and shows an error toast.
 */
final class Audio19807$19 implements Runnable {
  final Audio19807 activity;

  Audio19807$19(Audio19807 audio19807) {
    activity = audio19807;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // The literal 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
