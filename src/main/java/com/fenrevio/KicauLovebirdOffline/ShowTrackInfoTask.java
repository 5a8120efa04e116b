package com.fenrevio.KicauLovebirdOffline;

/**
 * ShowTrackInfoTask runnable that shows the track info of an item
 * without looked-up metadata.
 */
final class ShowTrackInfoTask implements Runnable {
	/**
	 * The {@link Audio294166} using this runnable task.
	 */
	final Audio294166 owner;
	/**
	 * Currently selected item.
	 */
	final AudioItem item;

	ShowTrackInfoTask(Audio294166 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearLookupTask();
		owner.clearPendingTrackInfo();
		// Only title and description come from the item. The other fields are cleared so no values
		// from an earlier lookup remain.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		
		// Show information
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
