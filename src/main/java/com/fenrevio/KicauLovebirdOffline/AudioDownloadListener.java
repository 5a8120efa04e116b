package com.fenrevio.KicauLovebirdOffline;

final class AudioDownloadListener implements ShoutcastLookupTask.DownloadListener {
    final AudioItem item;
    final Audio294160 audio;

    AudioDownloadListener(Audio294160 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public void onError(String url, int reason) {
        // Only reasons ERROR_HTTP and ERROR_BAD_PAGE store the URL in lastBadHtml. Other reasons leave
        // it unchanged.
        if (reason == ShoutcastLookupTask.ERROR_HTTP || reason == ShoutcastLookupTask.ERROR_BAD_PAGE)
            this.audio.lastBadHtml = url;
        // Any failed lookup ends like a lookup without a pending item: dialog 3 closes with a toast.
        this.audio.clearLookupTask();
        this.audio.clearPendingTrackInfo();
        new AudioTrackInfoFailure(this.audio).run();
    }
}
