/*
 * Opens a remote URL with MediaMetadataRetriever on a worker thread and reads four tags into a
 * TrackInfo. It hands that TrackInfo, or null, to the TrackInfoListener on the main thread through
 * MetadataTask.deliver.
 */
package com.mivorio.dev27966.app197686;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file. */
public class HttpMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public HttpMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a headers map is the one meant for remote URLs; the empty
            // map sends no extra headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that can't be opened or read gives null, the same result as a file with
            // none of the tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing was held.
            }
        }
    }

    /** The tags, or null when the file has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // The result is null only when all four tags are missing; a single tag, such as an artist
        // alone, is enough for a result.
        return info.artist == null && info.album == null && info.year == null && info.genre == null ? null : info;
    }

    @Override
    protected void deliver(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
