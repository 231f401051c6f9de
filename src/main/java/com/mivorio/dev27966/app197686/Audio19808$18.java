package com.mivorio.dev27966.app197686;

/**
 * Used when no details were looked up: only title and description come from item, and every other
 * field is blanked before the dialog shows.
 */
final class Audio19808$18 implements Runnable {
    final AudioItem item;
    final Audio19808 activity;

    Audio19808$18(Audio19808 audio19808, AudioItem param) {
        activity = audio19808;
        item = param;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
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
        activity.showDialog(2);
    }
}
