package com.fenrevio.KicauLovebirdOffline;

/**
 * The callback that fills the track-info fields on the outer activity before dialog 2 is shown.
 */
final class Audio294164_MetadataCallback
  implements MetadataCallback
{
  final AudioItem item;
  final Audio294164 outer;

  Audio294164_MetadataCallback(Audio294164 paramAudio294164, AudioItem paramAudioItem)
  {
    this.outer = paramAudio294164;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackInfoResult paramTrackInfoResult)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.clearLookupTask();
    this.outer.trackInfoTitle = this.item.title;
    if (paramTrackInfoResult != null)
    {
      this.outer.trackInfoArtist = paramTrackInfoResult.artist;
      this.outer.trackInfoAlbum = paramTrackInfoResult.album;
      this.outer.trackInfoYear = paramTrackInfoResult.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Always cleared, whatever the result.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.resetTrackInfoScroll();
    // Set before showDialog so the flag is already true when the dialog opens.
    this.outer.showingTrackInfo = true;
    this.outer.clearPendingTrackInfo();
    this.outer.showDialog(2);
  }
}
