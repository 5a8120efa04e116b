package com.fenrevio.KicauLovebirdOffline;

final
class Audio294161_ShoutcastListener implements ShoutcastLookupTask.DownloadListener {
	@Override
	public final void onError(final String url, final int code) {
		// Keeps the stream url only for codes ERROR_HTTP and ERROR_BAD_PAGE. Any other code leaves
		// lastBadHtml unchanged.
		if (code == ShoutcastLookupTask.ERROR_HTTP ||
				code == ShoutcastLookupTask.ERROR_BAD_PAGE)
			owner.lastBadHtml = url;
		// Any failed lookup ends like a lookup without a pending item: dialog 3 closes with a toast.
		owner.clearLookupTask();
		owner.clearPendingTrackInfo();
		new Audio294161_TrackInfoFailure(owner).run();
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	Audio294161_ShoutcastListener(final Audio294161 owner, final AudioItem i) {
		this.owner = owner;
		this.item = i;
	}

	private final Audio294161 owner;
	private final AudioItem item;
}
