/*
 * TrackInfoListener for an Audio19807 lookup that closes the progress dialog, fills the info
 * fields from the item and the result, refreshes the view and opens the finished dialog.
 */
package com.mivorio.dev27966.app197686;

final class Audio19807_TrackInfoHandler implements TrackInfoListener {
  final AudioItem item;
  final Audio19807 activity;

  Audio19807_TrackInfoHandler(Audio19807 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(Audio19807.DIALOG_GETTING_TRACK_INFO);
    activity.cancelTrackInfoTimeout();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      // Values are copied as they come, so a result holding a null artist, album or year leaves
      // that field null; only a null result turns all three into empty strings.
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The fields are filled before the view refresh, so it shows this item.
    activity.updateTrackInfoDialog();
    activity.showingTrackInfo = true;
    // The request is cleared after the view refresh and before the dialog opens.
    activity.resetTrackInfoRequest();
    activity.showDialog(Audio19807.DIALOG_TRACK_INFO);
  }
}
