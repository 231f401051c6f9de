/*
 * Callback that receives the tags read for a track, or null.
 */
package com.mivorio.dev27966.app197686;

public interface TrackInfoListener {
    /** info is null when nothing could be read. */
    void onTrackInfo(TrackInfo info);
}
