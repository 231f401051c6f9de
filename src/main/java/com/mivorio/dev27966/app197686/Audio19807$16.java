package com.mivorio.dev27966.app197686;

/**
 * Hands the outcome of a metadata download for one item back to the owning activity.
 */
final class Audio19807$16 implements LiveMetadataTask.DownloadListener {
  final AudioItem item;
  final Audio19807 activity;

  Audio19807$16(Audio19807 audio19807, AudioItem param) {
    activity = audio19807;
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
      activity.lastHtml = s;
    }
  }
}
