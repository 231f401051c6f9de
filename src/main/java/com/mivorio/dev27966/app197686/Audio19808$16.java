package com.mivorio.dev27966.app197686;

/**
 * Hands the outcome of a metadata download for one item back to the owning activity.
 */
final class Audio19808$16 implements LiveMetadataTask.DownloadListener {
    final AudioItem item;
    final Audio19808 activity;

    Audio19808$16(Audio19808 audio19808, AudioItem param) {
        activity = audio19808;
        item = param;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Keep the raw response only for these two error codes
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
