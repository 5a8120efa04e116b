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
        Audio294160.access$3300(this.audio, this.item, trackInfo);
    }

    @Override
    public void onDownloadError(String url, int reason) {
        // Only reasons -3 and -1 store the URL in errorMessage. Other reasons leave it unchanged.
        if (reason == -3 || reason == -1)
            this.audio.errorMessage = url;
    }
}
