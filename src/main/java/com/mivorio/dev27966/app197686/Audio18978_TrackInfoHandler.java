/*
 * TrackInfoListener for an Audio18978 lookup: title and description come from the item, artist,
 * album and year from the result, and then the view is refreshed and the finished dialog is shown.
 */
package com.mivorio.dev27966.app197686;

    /**
     * Fills the track-info fields from a lookup result and swaps dialog 3 for dialog 2.
     */
    final class Audio18978_TrackInfoHandler implements TrackInfoListener {
		Audio18978_TrackInfoHandler(Audio18978 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		final Audio18978 activity;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo info) {
			activity.removeDialog(Audio18978.FIND_TRACK_INFO);
			activity.cancelTrackInfoTimeout();
			activity.trackInfoTitle = item.title;
			// Null info leaves artist, album and year as empty strings, never null.
			if (info != null) {
				// A non-null result is copied as given, so a null artist, album or year inside it
				// stays null here.
				activity.trackInfoArtist = info.artist;
				activity.trackInfoAlbum = info.album;
				activity.trackInfoYear = info.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";							
			}
			// The shoutcast field is always cleared for this kind of item.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfoDialog();
			activity.showingTrackInfo = true;
			// Unlike the no-lookup runnable, the request is cleared only after the fields are
			// filled and the view refreshed.
			activity.resetTrackInfoRequest();
			activity.showDialog(Audio18978.FINISH_TRACK_INFO);
		}
	}
