/*
 * Gives up on a pending track-info request for the Audio19860 screen and shows the info dialog
 * built from the track item alone. It closes the progress dialog, stops the timeout and resets the
 * request, then fills the screen's track-info fields, refreshes the dialog content and opens it.
 */
package com.mivorio.dev27966.app197686;

final class Audio19860_ShowTrackInfoRunnable implements Runnable {
    final Audio19860 activity;
    final AudioItem item;

    Audio19860_ShowTrackInfoRunnable(Audio19860 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback path: dialog 3 is closed and only the title and description from
        // the track item are shown, with the other fields blank.
        activity.removeDialog(Audio19860.GET_TRACK_INFO);
        activity.cancelTrackInfoTimeout();
        activity.resetTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio19860.SHOW_TRACK_INFO);
    }
}
