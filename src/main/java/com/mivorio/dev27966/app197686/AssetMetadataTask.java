/*
 * Reads the tags of an opened asset in the background through MediaMetadataRetriever, reusing
 * HttpMetadataTask's tag reader, and hands the result, or null after a runtime failure, to the
 * listener. The task takes over the descriptor: it is closed after the read whether or not the
 * read worked.
 */
package com.mivorio.dev27966.app197686;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an opened asset, and closes it. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any further ones passed in are ignored.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return HttpMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A runtime failure in setDataSource or in reading tags turns into null, and the
            // finally block still releases and closes.
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException ignored) {
                // Closing a read-only descriptor loses nothing.
            }
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
