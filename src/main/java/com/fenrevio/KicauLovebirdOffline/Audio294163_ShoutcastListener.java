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
			public final void onError(String msg, int responseCode) {
				// Only response codes -3 and -1 record the message; other codes leave it unchanged.
				if ((responseCode == -3) || (responseCode == -1)) {
					audio.lastFailedHtml = msg;
				}
				// Any failed lookup ends like a lookup without a pending item: dialog 3 closes with a toast.
				audio.clearLookupTask();
				audio.clearPendingTrackInfo();
				new Audio294163_TrackInfoFailure(audio).run();
			}
		}
