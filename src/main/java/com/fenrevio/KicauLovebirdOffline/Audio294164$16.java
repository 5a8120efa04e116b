package com.fenrevio.KicauLovebirdOffline;

/**
 * Only the item and outer activity are captured. Results are written back into the outer
 * Audio294164.
 */
final class Audio294164$16 implements HtmlFetchTask.DownloadListener {
  final AudioItem item;
  final Audio294164 outer;

  Audio294164$16(Audio294164 paramAudio294164, AudioItem paramAudioItem) {
    this.outer = paramAudio294164;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfoError(String paramString, int paramInt) {
    // Only codes -3 and -1 record the string in lastFailedHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastFailedHtml = paramString;
  }

  @Override
  public final void onInfoLoaded(TrackInfo paramTrackInfo) {
    Audio294164.access$3300(this.outer, this.item, paramTrackInfo);
  }
}
