/*
 * Passes a LiveMetadataTask download for one track to the Audio19860 screen. A result goes to
 * showTrackInfo together with the item it was fetched for, and some failures record the failed URL
 * on the screen.
 */
package com.mivorio.dev27966.app197686;

final class Audio19860_TrackDownloadListener implements LiveMetadataTask.DownloadListener {
    final Audio19860 activity;
    final AudioItem item;

    Audio19860_TrackDownloadListener(Audio19860 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -1 and -3 record the URL as lastBadUrl; any other code is ignored.
        if (error != -3) {
            if (error == -1) {
                activity.lastBadUrl = url;
            }
            return;
        }
        activity.lastBadUrl = url;
    }
}
