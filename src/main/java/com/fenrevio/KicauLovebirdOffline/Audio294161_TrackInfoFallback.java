/*
 * Shows track info without lookup data: closes dialog 3, clears lookup state, takes title and
 * description from the item, blanks every other field, then opens dialog 2.
 */
package com.fenrevio.KicauLovebirdOffline;

final
class Audio294161_TrackInfoFallback implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearLookupTask();
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio294161_TrackInfoFallback(final Audio294161 owner, final AudioItem i) {
		this.owner = owner;
		this.item = i;
	}

	private final Audio294161 owner;
	private final AudioItem item;
}
