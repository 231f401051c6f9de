/*
 * Copies track details into the given Audio19809 once track info arrives: title and location come
 * from the audio item, while artist, album and genre come from the result. It then refreshes the
 * info dialog and shows dialog 2.
 */
package com.mivorio.dev27966.app197686;

/**
 * Function to call after track info is asynchronously loaded.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
    private final Audio19809 audio;
    private final AudioItem item;

    TrackInfoLoadListener(Audio19809 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Hide the pending dialog.
        audio.removeDialog(3);

        audio.cancelTrackInfoTimeout();
        audio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with blank artist, album and genre, rather than
        // skipping it.
        if(trackInfo!=null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoGenre = trackInfo.genre;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.description;
        audio.updateTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoRequest();
        audio.showDialog(2);
    }
}
