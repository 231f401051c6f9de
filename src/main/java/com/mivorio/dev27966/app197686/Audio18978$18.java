package com.mivorio.dev27966.app197686;

    /**
     * Shows dialog 2 with only the item's title and description. Other fields are cleared so
     * values from an earlier track never remain.
     */
    final class Audio18978$18 implements Runnable {
		Audio18978$18(Audio18978 this$0, AudioItem item) {
			this.this$0 = this$0;
			this.item = item;
		}
		
		final Audio18978 this$0;
		final AudioItem item;

		@Override
		public final void run() {
			this$0.removeDialog(3);
			this$0.cancelTrackInfoTimeout();
			this$0.resetTrackInfoRequest();
			this$0.trackInfoTitle = item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			this$0.updateTrackInfoDialog();
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
