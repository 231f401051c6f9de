/*
 * Closes the waiting dialog of an Audio19955 and shows a long toast saying that track information
 * could not be read.
 */
package com.mivorio.dev27966.app197686;

import android.widget.Toast;

/**
 * Display a toast when no track information is available.
 */
final class TrackInfoErrorRunnable implements Runnable
{
  final Audio19955 outer;

  /**
   * Construct a new TrackInfoErrorRunnable.
   *
   * @param outer The outer object we're being created from.
   */
  TrackInfoErrorRunnable(final Audio19955 outer)
  {
    // The activity is kept for both the dialog call and the toast context.
    this.outer = outer;
  }

  /**
   * Close the pending dialog and notify the user that the track information
   * could not be retrieved.
   */
  @Override
  public final void run()
  {
    // Dialog 3 is closed before the toast appears.
    outer.removeDialog(Audio19955.ID_DIALOG_GETTING_TRACK_INFO);
    // The outer object serves as the Toast context. Like any Toast, this must run on a thread with
    // a Looper, normally the UI thread.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
