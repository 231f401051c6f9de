package com.mivorio.dev27966.app197686;

final class Audio19860$17 implements TrackInfoListener {
    final /* synthetic */ Audio19860 this$0;
    final /* synthetic */ AudioItem val$trackItem;

    Audio19860$17(Audio19860 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$trackItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo result) {
        // Dialog 3 is removed first; every field is then filled before showDialog(2). A null
        // result leaves artist, album and year as empty strings rather than null.
        this.this$0.removeDialog(3);
        Audio19860.access$5300(this.this$0);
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
        Audio19860.access$5100(this.this$0);
        // The flag is set before showDialog(2) opens the info dialog.
        this.this$0.showingTrackInfo = true;
        Audio19860.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
