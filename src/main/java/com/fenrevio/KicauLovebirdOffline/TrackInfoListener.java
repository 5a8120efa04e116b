package com.fenrevio.KicauLovebirdOffline;

final class TrackInfoListener
	implements ShoutcastLookupTask.DownloadListener
{
	final Audio294165 owner;
	final AudioItem item;
	
	TrackInfoListener(Audio294165 caller, AudioItem trackItem)
	{
		owner = caller;
		item = trackItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		Audio294165.showTrackInfo(owner, item, result);
	}
	
	@Override
	public final void onError(String html, int line)
	{
		// Only error codes -3 and -1 keep the HTML on the owner. Other codes leave it unchanged.
		if (line == -3 || line == -1)
		{
			owner.lastBadHtml = html;
		}
		// Any failed lookup ends like a lookup without a pending item: dialog 3 closes with a toast.
		Audio294165.clearLookupTask(owner);
		Audio294165.clearPendingTrackInfo(owner);
		new TrackInfoFailureNotifier(owner).run();
	}
}
