package com.mivorio.dev27966.app197686;

    final class Audio18978$16 implements LiveMetadataTask.DownloadListener {
		Audio18978$16(Audio18978 this$0, AudioItem item) {
			this.this$0 = this$0;
			this.item = item;
		}
		
		final Audio18978 this$0;
		final AudioItem item;

		@Override
		public final void onResult(DownloadResult result) {
			this$0.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String error, int code) {
			// Only codes -3 and -1 keep the error text; other codes leave no record.
			if (code == -3 || code == -1) 
				this$0.lastBadHtml = error;
		}
	}
