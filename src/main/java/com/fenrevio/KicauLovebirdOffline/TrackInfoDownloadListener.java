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
  public final void onError(String msg, int code)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml. Any failed lookup closes dialog 3 with a toast.
    switch (code)
    {
      case -3:
      case -1:
        owner.lastBadHtml = msg;
        break;
    }
    owner.clearLookupTask();
    owner.clearPendingTrackInfo();
    new TrackInfoErrorRunnable(owner).run();
  }
}
