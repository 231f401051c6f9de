/*
 * Failure path for an Audio18978 track-info request; it leaves the screen's track-info fields and
 * request state as they are and only swaps the progress dialog for a toast.
 */
package com.mivorio.dev27966.app197686;

import android.widget.Toast;

    /**
     * Dismisses dialog 3 and shows a long toast instead of the track info.
     */
    final class Audio18978_TrackInfoErrorRunnable implements Runnable {
		Audio18978_TrackInfoErrorRunnable(Audio18978 activity) {
			this.activity = activity;
		}
		
		final Audio18978 activity;

		@Override
		public final void run() {
			activity.removeDialog(Audio18978.FIND_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
