/*
 * Handles a metadata result by clearing the lookup and filling the owner's track-info fields from
 * the item and, when present, the result's artist, album and year. It then replaces dialog 3 with
 * dialog 2.
 */
package com.fenrevio.KicauLovebirdOffline;

final class TrackInfoMetadataCallback implements MetadataCallback
{
  final Audio294162 owner;
  final AudioItem item;
  
  TrackInfoMetadataCallback(Audio294162 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackInfoResult trackInfo)
  {
    owner.removeDialog(3);
    owner.clearLookupTask();
    owner.trackInfoTitle = item.title;
    // A null result leaves those three fields as empty strings rather than null.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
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
}
