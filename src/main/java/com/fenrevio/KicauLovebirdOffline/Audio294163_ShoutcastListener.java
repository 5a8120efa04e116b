package com.fenrevio.KicauLovebirdOffline;

final class Audio294163_ShoutcastListener implements ShoutcastLookupTask.DownloadListener {
			Audio294163_ShoutcastListener(Audio294163 a, AudioItem i) {
				super();
				audio = a;
				item = i;
			}

			final Audio294163 audio;
			final AudioItem item;
			
			@Override
			public final void onTrackInfo(TrackInfo info) {
				audio.showTrackInfo(item, info);
			}

			@Override
			public final void onError(String url, int code) {
				// Only codes ERROR_HTTP and ERROR_BAD_PAGE record the url; other codes leave it unchanged.
				if ((code == ShoutcastLookupTask.ERROR_HTTP) || (code == ShoutcastLookupTask.ERROR_BAD_PAGE)) {
					audio.lastFailedHtml = url;
				}
				// Any failed lookup ends like a lookup without a pending item: dialog 3 closes with a toast.
				audio.clearLookupTask();
				audio.clearPendingTrackInfo();
				new Audio294163_TrackInfoFailure(audio).run();
			}
		}
