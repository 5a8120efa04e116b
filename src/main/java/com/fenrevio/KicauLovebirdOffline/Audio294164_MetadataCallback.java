/*
 * Receives a metadata lookup result for one AudioItem and fills the outer Audio294164's track info
 * fields, then shows dialog 2 in place of dialog 3. Title and description always come from the
 * item, while artist, album and year come from the result, or are blank when it is null.
 */
package com.fenrevio.KicauLovebirdOffline;

final class Audio294164_MetadataCallback
  implements MetadataCallback
{
  final AudioItem item;
  final Audio294164 outer;

  Audio294164_MetadataCallback(Audio294164 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfoResult result)
  {
    this.outer.removeDialog(3);
    this.outer.clearLookupTask();
    this.outer.trackInfoTitle = this.item.title;
    if (result != null)
    {
      this.outer.trackInfoArtist = result.artist;
      this.outer.trackInfoAlbum = result.album;
      this.outer.trackInfoYear = result.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.resetTrackInfoScroll();
    this.outer.showingTrackInfo = true;
    this.outer.clearPendingTrackInfo();
    this.outer.showDialog(2);
  }
}
