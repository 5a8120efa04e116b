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
	public final void onError(String url, int code)
	{
		// Only error codes ERROR_HTTP and ERROR_BAD_PAGE keep the url on the owner. Other codes leave
		// it unchanged.
		if (code == ShoutcastLookupTask.ERROR_HTTP || code == ShoutcastLookupTask.ERROR_BAD_PAGE)
		{
			owner.lastBadHtml = url;
		}
		// Any failed lookup ends like a lookup without a pending item: dialog 3 closes with a toast.
		Audio294165.clearLookupTask(owner);
		Audio294165.clearPendingTrackInfo(owner);
		new TrackInfoFailureNotifier(owner).run();
	}
}
