package com.fenrevio.KicauLovebirdOffline;

final
class Audio294161_ShoutcastListener implements ShoutcastLookupTask.DownloadListener {
	@Override
	public final void onError(final String html, final int responseCode) {
		// Keeps the stream url only for codes -3 and -1. Any other code leaves lastBadHtml unchanged.
		if (responseCode == -3 ||
				responseCode == -1)
			owner.lastBadHtml = html;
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
