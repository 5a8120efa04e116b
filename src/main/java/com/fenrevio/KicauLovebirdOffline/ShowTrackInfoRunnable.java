/*
 * Fills the owner's track-info fields from the audio item alone, leaving artist, album, year and
 * shoutcast blank, then replaces dialog 3 with dialog 2.
 */
package com.fenrevio.KicauLovebirdOffline;

final class ShowTrackInfoRunnable implements Runnable
{
  final Audio294162 owner;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio294162 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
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
}
