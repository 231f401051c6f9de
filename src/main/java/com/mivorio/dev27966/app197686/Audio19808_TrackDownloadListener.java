/*
 * Routes a live-metadata download for one item back to its Audio19808 screen: a result becomes
 * track info, and two error codes leave their text in lastBadHtml.
 */
package com.mivorio.dev27966.app197686;

/**
 * Hands the outcome of a metadata download for one item back to the owning activity.
 */
final class Audio19808_TrackDownloadListener implements LiveMetadataTask.DownloadListener {
    final AudioItem item;
    final Audio19808 activity;

    Audio19808_TrackDownloadListener(Audio19808 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item stored at construction goes with the result, so answers for different items
        // never mix.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Keep the failing URL only for these two error codes
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }
}
