/*
 * Fills the track-info fields of an Audio19955 from one AudioItem and opens the track-info dialog.
 * It is meant to be posted as a Runnable when no tag data is used.
 */
package com.mivorio.dev27966.app197686;

/**
 * Runnable that displays a track details dialog using only the data of the
 * item itself.
 *
 */
final class ShowTrackInfoRunnable implements Runnable
{
  /** The Audio19955 we're acting on behalf of. */
  final Audio19955 outer;
  /** The item to be displayed in the dialog box. */
  final AudioItem item;

  /**
   * Construct a new ShowTrackInfoRunnable.
   *
   * @param outer The outer object we're being created from.
   * @param item The item whose data is to be displayed.
   */
  ShowTrackInfoRunnable(final Audio19955 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Displays a dialog with information about the provided <code>item</code>.
   * The information is limited to the data provided in the item.
   */
  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    outer.removeDialog(Audio19955.ID_DIALOG_GETTING_TRACK_INFO);

    // The pending timeout and request are cleared first, so neither can act on this track after
    // the dialog opens.
    outer.cancelTrackInfoTimeout();
    outer.resetTrackInfoRequest();

    // All fields come from the item alone. Artist, album, genre and comment are cleared so nothing
    // from an earlier track remains.
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    // Year and the shoutcast field are also blanked; only the title and description come from the
    // item.
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    // All fields are assigned before this call, so the dialog is updated with this track's values.
    outer.updateTrackInfoDialog();

    // Display the dialog
    outer.showingTrackInfo = true;
    outer.showDialog(Audio19955.ID_DIALOG_TRACK_INFO);
  }
}
