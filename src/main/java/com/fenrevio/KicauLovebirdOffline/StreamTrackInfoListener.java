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
	 * Keeps the returned text for error types -3 and -1.
	 */
	@Override
	public final void onError(String html, int errorType) {
		// Any other error type leaves the owner's lastBadHtml unchanged.
		if(errorType == -3 || errorType == -1) {
			owner.lastBadHtml = html;
		}
		// Any failed lookup ends like a lookup without a pending item: dialog 3 closes with a toast.
		owner.clearLookupTask();
		owner.clearPendingTrackInfo();
		new TrackInfoErrorTask(owner).run();
	}
}
