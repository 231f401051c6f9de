package com.mivorio.dev27966.app197686;

final class Audio19860$17 implements TrackInfoListener {
    final /* synthetic */ Audio19860 this$0;
    final /* synthetic */ AudioItem val$trackItem;

    Audio19860$17(Audio19860 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$trackItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed first; every field is then filled before showDialog(2). A null
        // result leaves artist, album and year as empty strings rather than null.
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoTimeout();
        this.this$0.trackInfoTitle = this.val$trackItem.title;
        if (result != null) {
            this.this$0.trackInfoArtist = result.artist;
            this.this$0.trackInfoAlbum = result.album;
            this.this$0.trackInfoYear = result.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$trackItem.description;
        this.this$0.updateTrackInfoDialog();
        // The flag is set before showDialog(2) opens the info dialog.
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoRequest();
        this.this$0.showDialog(2);
    }
}
