/*
 * Runnable for an Audio18978 screen that ends a pending track-info request and opens the finished
 * info dialog built from the item alone, with nothing looked up.
 */
package com.mivorio.dev27966.app197686;

    /**
     * Shows dialog 2 with only the item's title and description. Other fields are cleared so
     * values from an earlier track never remain.
     */
    final class Audio18978_ShowTrackInfoRunnable implements Runnable {
		Audio18978_ShowTrackInfoRunnable(Audio18978 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		final Audio18978 activity;
		final AudioItem item;

		@Override
		public final void run() {
			// The order matters: the progress dialog and request state go first, every field is
			// set before updateTrackInfoDialog reads them, and the dialog opens last.
			activity.removeDialog(Audio18978.FIND_TRACK_INFO);
			activity.cancelTrackInfoTimeout();
			activity.resetTrackInfoRequest();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfoDialog();
			activity.showingTrackInfo = true;
			activity.showDialog(Audio18978.FINISH_TRACK_INFO);
		}
	}
