/*
 * Receives the looked-up metadata for one track and shows it in the Audio19860 screen's info
 * dialog. Title and description always come from the AudioItem, artist, album and year come from
 * the result, and the shoutcast field is cleared. Once the fields are set, the dialog content is
 * refreshed, the pending request is reset and the dialog is opened.
 */
package com.mivorio.dev27966.app197686;

final class Audio19860_TrackInfoHandler implements TrackInfoListener {
    final Audio19860 activity;
    final AudioItem item;

    Audio19860_TrackInfoHandler(Audio19860 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed first; every field is then filled before showDialog(2). A null
        // result leaves artist, album and year as empty strings rather than null.
        activity.removeDialog(Audio19860.GET_TRACK_INFO);
        activity.cancelTrackInfoTimeout();
        activity.trackInfoTitle = item.title;
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDialog();
        // The flag is set before showDialog(2) opens the info dialog.
        activity.showingTrackInfo = true;
        activity.resetTrackInfoRequest();
        activity.showDialog(Audio19860.SHOW_TRACK_INFO);
    }
}
