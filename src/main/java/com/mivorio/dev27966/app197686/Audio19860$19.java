package com.mivorio.dev27966.app197686;

import android.widget.Toast;

final class Audio19860$19 implements Runnable {
    final /* synthetic */ Audio19860 this$0;

    Audio19860$19(Audio19860 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast, so the progress dialog doesn't stay open on failure.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
