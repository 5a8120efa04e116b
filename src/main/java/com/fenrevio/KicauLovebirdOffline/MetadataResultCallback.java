package com.fenrevio.KicauLovebirdOffline;

/**
 * MetadataResultCallback metadata result callback invoked when metadata is available.
 */
final class MetadataResultCallback implements MetadataCallback {
	/**
	 * The {@link Audio294166} using this metadata callback.
	 */
	private final Audio294166 owner;
	/**
	 * Currently selected item.
	 */
	final AudioItem item;

	MetadataResultCallback(Audio294166 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills in the track info fields and shows the track info dialog.
	 */
	@Override
	public final void onMetadata(TrackInfoResult result) {
		// Dialog 3 and the lookup task are cleared before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearLookupTask();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the dialog still opens with the item's
		// title and description.
		if(result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		
		// Show information
		owner.trackInfoShowing = true;
		owner.clearPendingTrackInfo();
		owner.showDialog(2);
	}
}
