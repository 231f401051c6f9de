/*
 * Receives TrackInfo for one AudioItem and shows it in the track-info dialog of an Audio19955. The
 * handler closes the waiting dialog and cancels the timeout. It sets the title and description
 * from the item and takes artist, album and year from the tags, or blanks them when info is null.
 * After the fields are updated it marks the dialog as showing, resets the request and opens the
 * dialog.
 */
package com.mivorio.dev27966.app197686;

/**
 * Process the <code>TrackInfo</code> received for an item.
 *
 */
final class TrackInfoHandler implements TrackInfoListener
{
  final Audio19955 outer;
  /** The item associated with the downloaded track information. */
  final AudioItem item;

  /**
   * Construct a new TrackInfoHandler.
   *
   * @param outer The outer object we're being created from.
   * @param item The item to be processed when this download completes.
   */
  TrackInfoHandler(final Audio19955 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Store information about the current track and pop up a dialog with the information.
   *
   * @param trackInfo The information to be displayed about the current track.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    outer.removeDialog(Audio19955.ID_DIALOG_GETTING_TRACK_INFO);

    // The timeout is cancelled right away, so a late timeout does not report a failure after this
    // info has been shown.
    outer.cancelTrackInfoTimeout();

    // Set the dialog data
    outer.trackInfoTitle = item.title;
    // Without track info the fields are blanked, so values from an earlier track don't carry over
    // into the dialog.
    if (trackInfo != null)
    {
      // Tag values are copied as they are, so a tag the file lacks arrives here as null rather
      // than "".
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The shoutcast field is always blanked, and the genre tag is not copied.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.updateTrackInfoDialog();

    // Display the dialog
    outer.showingTrackInfo = true;
    // Unlike ShowTrackInfoRunnable, the request is reset only after the fields are set and the
    // flag is raised.
    outer.resetTrackInfoRequest();

    // showingTrackInfo is set before the dialog opens.
    outer.showDialog(Audio19955.ID_DIALOG_TRACK_INFO);
  }
}
