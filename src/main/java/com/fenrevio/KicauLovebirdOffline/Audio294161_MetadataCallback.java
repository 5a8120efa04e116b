/*
 * Handles a metadata lookup result: it closes dialog 3, clears the lookup state, fills the owner's
 * track-info fields from the item and the result, and opens dialog 2.
 */
package com.fenrevio.KicauLovebirdOffline;

final class Audio294161_MetadataCallback implements MetadataCallback {
	@Override
	public final void onMetadata(final TrackInfoResult ti) {
		owner.removeDialog(3);
		owner.clearLookupTask();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfo();
		owner.showDialog(2);
	}

	Audio294161_MetadataCallback(final Audio294161 owner, final AudioItem i) {
		this.owner = owner;
		this.item = i;
	}

	private final Audio294161 owner;
	private final AudioItem item;
}
