/*
 * Metadata callback that closes dialog 3, clears the lookup task, copies the item's title and
 * description and the result's artist, album and year into the owner, resets the scroll, and then
 * opens dialog 2.
 */
package com.fenrevio.KicauLovebirdOffline;

final class TrackInfoResultHandler
	implements MetadataCallback
{
	final Audio294165 owner;
	final AudioItem item;
	
	TrackInfoResultHandler(Audio294165 caller, AudioItem targetItem)
	{
		owner = caller;
		item = targetItem;
	}
	
	@Override
	public final void onMetadata(TrackInfoResult result)
	{
		owner.removeDialog(3);
		
		Audio294165.clearLookupTask(owner);
		owner.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year so that values from an earlier lookup are
		// not shown again.
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio294165.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		// The fields are filled in before the pending item is cleared and the dialog shown.
		Audio294165.clearPendingTrackInfo(owner);
		owner.showDialog(2);
	}
}
