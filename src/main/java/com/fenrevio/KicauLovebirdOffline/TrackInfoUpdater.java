/*
 * Runnable that opens dialog 2 showing only the item's title and description, after closing dialog
 * 3, clearing the lookup task and pending item, and blanking the other fields.
 */
package com.fenrevio.KicauLovebirdOffline;

final class TrackInfoUpdater
	implements Runnable
{
	final Audio294165 owner;
	final AudioItem item;
	
	TrackInfoUpdater(Audio294165 caller, AudioItem trackItem)
	{
		owner = caller;
		item = trackItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		Audio294165.clearLookupTask(owner);
		Audio294165.clearPendingTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio294165.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
