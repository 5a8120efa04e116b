/*
 * Shows dialog 2 with track info taken from the item alone, after closing dialog 3 and clearing
 * the lookup task and pending request. Every field not taken from the item is blank, as the
 * metadata callback does on a null result.
 */
package com.fenrevio.KicauLovebirdOffline;

final class Audio294164_TrackInfoFallback
  implements Runnable
{
  final AudioItem item;
  final Audio294164 outer;

  Audio294164_TrackInfoFallback(Audio294164 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearLookupTask();
    this.outer.clearPendingTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.resetTrackInfoScroll();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
