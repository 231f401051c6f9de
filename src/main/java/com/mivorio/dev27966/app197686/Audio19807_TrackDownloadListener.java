/*
 * Routes a live-metadata download for one item back to its Audio19807 screen, where a result
 * becomes track info and two error codes are recorded in lastBadHtml.
 */
package com.mivorio.dev27966.app197686;

/**
 * Hands the outcome of a metadata download for one item back to the owning activity.
 */
final class Audio19807_TrackDownloadListener implements LiveMetadataTask.DownloadListener {
  final AudioItem item;
  final Audio19807 activity;

  Audio19807_TrackDownloadListener(Audio19807 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
    // Each listener carries its own item, so answers for different items never mix.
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
