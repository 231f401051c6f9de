package com.mivorio.dev27966.app197686;

import android.widget.Toast;

/**
 * Runnable task invoked if track information can't be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {
    private final Audio19809 audio;

    TrackInfoErrorTask(Audio19809 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Hide the pending dialog.
        audio.removeDialog(3);
        // Uses audio as the Context for the toast. No track info fields are changed, and no dialog
        // is shown.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
