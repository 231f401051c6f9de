/*
 * Runnable for an Audio19808 screen that closes the progress dialog, ends the request and shows
 * the info dialog from the item's own title and description.
 */
package com.mivorio.dev27966.app197686;

/**
 * Used when no details were looked up: only title and description come from item, and every other
 * field is blanked before the dialog shows.
 */
final class Audio19808_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio19808 activity;

    Audio19808_ShowTrackInfoRunnable(Audio19808 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio19808.DIALOG_GETTING_TRACK_INFO);
        activity.cancelTrackInfoTimeout();
        // The request is cleared before any field changes, and the view is refreshed only after
        // all six fields hold this item's values.
        activity.resetTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio19808.DIALOG_TRACK_INFO);
    }
}
