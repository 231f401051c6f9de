/*
 * Receives the outcome of a LiveMetadataTask download for one AudioItem on behalf of an
 * Audio19955. A result is passed to the outer object's showTrackInfo together with the item; an
 * error only records its message in lastBadHtml, and only for two codes. The item is fixed at
 * construction, so each download needs its own listener.
 */
package com.mivorio.dev27966.app197686;

/**
 * Receives the results and errors of a track meta data download.
 *
 */
final class TrackDownloadListener implements LiveMetadataTask.DownloadListener
{
  /**
   * The screen that receives results and error messages.
   */
  final Audio19955 outer;
  /** The item associated with this download. */
  final AudioItem item;

  /**
   * Construct a new TrackDownloadListener.
   *
   * @param outer The outer object we're being created from.
   * @param item The item to be processed when this download completes.
   */
  TrackDownloadListener(final Audio19955 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Handle the results from a download request.
   *
   * @param result The DownloadResult containing the downloaded data.
   */
  @Override
  public final void onResult(final DownloadResult result)
  {
    // The result is passed on with the item this listener was created for.
    outer.showTrackInfo(item, result);
  }

  /**
   * Handle errors received while running the download.
   *
   * @param error An error message identifying the problem.
   * @param ident An error id code.
   */
  @Override
  public final void onError(final String error, final int ident)
  {
    // Only error codes -3 and -1 keep the message
    if (ident == -3 ||
        ident == -1)
    {
      // Only the latest matching message is kept. Any other code leaves the previously stored
      // message unchanged.
      outer.lastBadHtml = error;
    }
  }
}
