package com.fenrevio.KicauLovebirdOffline;

final class Audio294163_16 implements HtmlFetchTask.DownloadListener {
			Audio294163_16(Audio294163 a, AudioItem i) {
				super();
				audio = a;
				item = i;
			}

			final Audio294163 audio;
			final AudioItem item;
			
			@Override
			public final void onTrackInfoLoaded(TrackInfo info) {
				audio.showTrackInfo(item, info);
			}

			@Override
			public final void onError(String msg, int responseCode) {
				// Only response codes -3 and -1 record the message; any other error is ignored.
				if ((responseCode == -3) || (responseCode == -1)) {
					audio.lastFailedHtml = msg;
				}
			}
		}
