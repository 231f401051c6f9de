package com.mivorio.dev27966.app197686;

/**
 * Forwards the resolved track for an audio item and records the stream URL whose status could not
 * be read.
 */
final class AudioDownloadListener implements LiveMetadataTask.DownloadListener {
    private final Audio19809 audio;
    private final AudioItem item;

    AudioDownloadListener(Audio19809 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult resolvedTrack) {
        // Passes the resolved track through unchanged, together with the item this listener was
        // created for.
        audio.onTrackResolved(item, resolvedTrack);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only these two codes record the URL. Any other error code is dropped without
        // effect.
        if (errorCode == -3
                || errorCode == -1)
        {
            audio.lastBadHtml = url;
        }
    }
}
