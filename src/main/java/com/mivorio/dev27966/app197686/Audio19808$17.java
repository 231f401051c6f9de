package com.mivorio.dev27966.app197686;

final class Audio19808$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio19808 activity;

    Audio19808$17(Audio19808 audio19808, AudioItem param) {
        activity = audio19808;
        item = param;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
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
        activity.resetTrackInfoRequest();
        activity.showDialog(2);
    }
}
