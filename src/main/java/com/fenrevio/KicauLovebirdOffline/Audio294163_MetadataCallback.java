/*
 * Shows the track info dialog once a metadata lookup finishes: closes dialog 3, clears the lookup
 * task, fills the audio object's track info fields from the result, or with empty strings when it
 * is null, then opens dialog 2.
 */
package com.fenrevio.KicauLovebirdOffline;

final class Audio294163_MetadataCallback implements MetadataCallback {
			Audio294163_MetadataCallback(Audio294163 a, AudioItem i) {
				super();
				audio = a;
				item = i;
			}

			final Audio294163 audio;
			final AudioItem item;

			@Override
			public final void onMetadata(TrackInfoResult result) {

				audio.removeDialog(3);

				audio.clearLookupTask();

				audio.trackInfoTitle = item.title;

				if (result != null) {

					audio.trackInfoArtist = result.artist;
					audio.trackInfoAlbum = result.album;
					audio.trackInfoYear = result.year;

				} else {

					audio.trackInfoArtist = "";
					audio.trackInfoAlbum = "";
					audio.trackInfoYear = "";
				}

				audio.trackInfoShoutcast = "";
				audio.trackInfoDescription = item.description;

				audio.resetTrackInfoScroll();

				audio.showingTrackInfo = true;

				audio.clearPendingTrackInfo();
				audio.showDialog(2);
			}
		}
