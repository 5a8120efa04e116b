package com.fenrevio.KicauLovebirdOffline;

final class TrackInfoDownloadListener implements ShoutcastLookupTask.DownloadListener
{
  final Audio294162 owner;
  final AudioItem item;
  
  TrackInfoDownloadListener(Audio294162 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	  owner.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastBadHtml. Any failed lookup closes
    // dialog 3 with a toast.
    switch (code)
    {
      case ShoutcastLookupTask.ERROR_HTTP:
      case ShoutcastLookupTask.ERROR_BAD_PAGE:
        owner.lastBadHtml = url;
        break;
    }
    owner.clearLookupTask();
    owner.clearPendingTrackInfo();
    new TrackInfoErrorRunnable(owner).run();
  }
}
