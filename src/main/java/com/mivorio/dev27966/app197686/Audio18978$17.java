package com.mivorio.dev27966.app197686;

    /**
     * Fills the track-info fields from a lookup result and swaps dialog 3 for dialog 2.
     */
    final class Audio18978$17 implements TrackInfoListener {
		Audio18978$17(Audio18978 this$0, AudioItem item) {
			this.this$0 = this$0;
			this.item = item;
		}
		
		final Audio18978 this$0;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo info) {
			this$0.removeDialog(3);
			this$0.cancelTrackInfoTimeout();
			this$0.trackInfoTitle = item.title;
			// Null info leaves artist, album and year as empty strings, never null.
			if (info != null) {
				this$0.trackInfoArtist = info.artist;
				this$0.trackInfoAlbum = info.album;
				this$0.trackInfoYear = info.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";							
			}
			// The shoutcast field is always cleared for this kind of item.
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			this$0.updateTrackInfoDialog();
			this$0.showingTrackInfo = true;
			this$0.resetTrackInfoRequest();
			this$0.showDialog(2);
		}
	}
