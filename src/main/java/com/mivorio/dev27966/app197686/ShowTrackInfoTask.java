package com.mivorio.dev27966.app197686;

/**
 * Runnable task that shows the track info dialog with only the audio item's own details.
 */
final class ShowTrackInfoTask implements Runnable {
    private final Audio19809 audio;
    private final AudioItem item;

    ShowTrackInfoTask(Audio19809 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Hide the pending dialog.
        audio.removeDialog(3);

        audio.cancelTrackInfoTimeout();

        audio.resetTrackInfoRequest();
        // Same dialog as after a successful lookup, but only title and location are filled in.
        // Every other field is blank.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.description;
        // The fields must all be set before the dialog is refreshed and shown.
        audio.updateTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
