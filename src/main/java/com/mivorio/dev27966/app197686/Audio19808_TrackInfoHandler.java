/*
 * TrackInfoListener for an Audio19808 lookup that closes the progress dialog, fills the info
 * fields from the item and the result, refreshes the view and opens the finished dialog.
 */
package com.mivorio.dev27966.app197686;

final class Audio19808_TrackInfoHandler implements TrackInfoListener {
    final AudioItem item;
    final Audio19808 activity;

    Audio19808_TrackInfoHandler(Audio19808 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio19808.DIALOG_GETTING_TRACK_INFO);
        activity.cancelTrackInfoTimeout();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // Values are copied as they come, so a non-null result holding a null field leaves
            // that field null; only a null result blanks all three.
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
        // The fields are filled before the view refresh, so it shows this item rather than the
        // previous one.
        activity.updateTrackInfoDialog();
        activity.showingTrackInfo = true;
        // The request is cleared only after the fields are set and the view refreshed, just before
        // the dialog opens.
        activity.resetTrackInfoRequest();
        activity.showDialog(Audio19808.DIALOG_TRACK_INFO);
    }
}
