package com.mivorio.dev27966.app197686;

final class Audio19860$16 implements LiveMetadataTask.DownloadListener {
    final /* synthetic */ Audio19860 this$0;
    final /* synthetic */ AudioItem val$trackItem;

    Audio19860$16(Audio19860 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$trackItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult info) {
        this.this$0.showTrackInfo(this.val$trackItem, info);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -1 and -3 record the URL as lastBadUrl; any other code is ignored.
        if (error != -3) {
            if (error == -1) {
                this.this$0.lastBadUrl = url;
            }
            return;
        }
        this.this$0.lastBadUrl = url;
    }
}
