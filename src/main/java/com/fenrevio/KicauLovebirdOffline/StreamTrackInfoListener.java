package com.fenrevio.KicauLovebirdOffline;

/**
 * StreamTrackInfoListener callback invoked when a live stream's status is available.
 */
final class StreamTrackInfoListener
	implements ShoutcastLookupTask.DownloadListener {
	/**
	 * The {@link Audio294166} using this callback.
	 */
	final Audio294166 owner;
	/**
	 * Currently selected item.
	 */
	final AudioItem item;

	StreamTrackInfoListener(Audio294166 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Passes the received track info to the owner for display.
	 */
	@Override
	public final void onTrackInfo(TrackInfo data) {
		// Uses the item given at construction, not whatever the owner shows now.
		owner.showTrackInfo(item, data);
	}

	/**
	 * Keeps the stream url for error types ERROR_HTTP and ERROR_BAD_PAGE.
	 */
	@Override
	public final void onError(String url, int errorType) {
		// Any other error type leaves the owner's lastBadHtml unchanged.
		if(errorType == ShoutcastLookupTask.ERROR_HTTP || errorType == ShoutcastLookupTask.ERROR_BAD_PAGE) {
			owner.lastBadHtml = url;
		}
		// Any failed lookup ends like a lookup without a pending item: dialog 3 closes with a toast.
		owner.clearLookupTask();
		owner.clearPendingTrackInfo();
		new TrackInfoErrorTask(owner).run();
	}
}
