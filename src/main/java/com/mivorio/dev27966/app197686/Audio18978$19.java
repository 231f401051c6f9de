package com.mivorio.dev27966.app197686;

import android.widget.Toast;

    /**
     * Dismisses dialog 3 and shows a long toast instead of the track info.
     */
    final class Audio18978$19 implements Runnable {
		Audio18978$19(Audio18978 this$0) {
			this.this$0 = this$0;
		}
		
		final Audio18978 this$0;

		@Override
		public final void run() {
			this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
