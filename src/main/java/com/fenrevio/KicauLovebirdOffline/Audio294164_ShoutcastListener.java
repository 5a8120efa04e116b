package com.fenrevio.KicauLovebirdOffline;

/**
 * Only the item and outer activity are captured. Results are written back into the outer
 * Audio294164.
 */
final class Audio294164_ShoutcastListener implements ShoutcastLookupTask.DownloadListener {
  final AudioItem item;
  final Audio294164 outer;

  Audio294164_ShoutcastListener(Audio294164 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes ERROR_HTTP and ERROR_BAD_PAGE record the url in lastFailedHtml. Other codes leave
    // it unchanged.
    if ((code == ShoutcastLookupTask.ERROR_HTTP) || (code == ShoutcastLookupTask.ERROR_BAD_PAGE))
      this.outer.lastFailedHtml = url;
    // Any failed lookup closes dialog 3 with a toast, as a lookup without a pending item does.
    this.outer.clearLookupTask();
    this.outer.clearPendingTrackInfo();
    new Audio294164_TrackInfoFailure(this.outer).run();
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.outer.showTrackInfo(this.item, info);
  }
}
