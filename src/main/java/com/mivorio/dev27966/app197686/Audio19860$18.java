package com.mivorio.dev27966.app197686;

final class Audio19860$18 implements Runnable {
    final /* synthetic */ Audio19860 this$0;
    final /* synthetic */ AudioItem val$trackItem;

    Audio19860$18(Audio19860 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$trackItem = audioItem;
    }

    @Override
    public final void run() {
        // This is the fallback path: dialog 3 is closed and only the title and description from
        // the track item are shown, with the other fields blank.
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoTimeout();
        this.this$0.resetTrackInfoRequest();
        this.this$0.trackInfoTitle = this.val$trackItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$trackItem.description;
        this.this$0.updateTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
