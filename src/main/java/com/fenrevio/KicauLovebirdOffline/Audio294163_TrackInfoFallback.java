/*
 * Shows the track-info dialog with only the item's own title and description, for when tag reading
 * cannot start. It closes progress dialog 3, clears the pending lookup through the activity's
 * helpers, blanks the tag fields, then opens dialog 2.
 */
package com.fenrevio.KicauLovebirdOffline;

final class Audio294163_TrackInfoFallback implements Runnable {
				Audio294163_TrackInfoFallback(Audio294163 a, AudioItem i) {
					super();
					audio = a;
					item = i;
				}

				final Audio294163 audio;
				final AudioItem item;

				@Override
				public final void run() {

					audio.removeDialog(3);

					audio.clearLookupTask();

					audio.clearPendingTrackInfo();

					// Fallback without metadata: only the item's title and description are shown.
					audio.trackInfoTitle = item.title;
					audio.trackInfoArtist = "";
					audio.trackInfoAlbum = "";
					audio.trackInfoYear = "";
					audio.trackInfoShoutcast = "";
					audio.trackInfoDescription = item.description;

					audio.resetTrackInfoScroll();

					audio.showingTrackInfo = true;

					audio.showDialog(2);
				}
			}
