/*
 * Routes a live-metadata download for one item back to its Audio18978 screen: a result goes to
 * showTrackInfo with that item, and an error may be stored in lastBadHtml.
 */
package com.mivorio.dev27966.app197686;

    final class Audio18978_TrackDownloadListener implements LiveMetadataTask.DownloadListener {
		Audio18978_TrackDownloadListener(Audio18978 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		final Audio18978 activity;
		final AudioItem item;

		@Override
		public final void onResult(DownloadResult result) {
			activity.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String error, int code) {
			// Only codes -3 and -1 keep the error text; other codes leave no record.
			if (code == -3 || code == -1) 
				activity.lastBadHtml = error;
		}
	}
