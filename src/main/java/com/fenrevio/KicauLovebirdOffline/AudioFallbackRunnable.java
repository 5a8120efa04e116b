package com.fenrevio.KicauLovebirdOffline;

/**
 * Ends in the same state as AudioMetadataCallback with a null result. Here the pending item is
 * cleared before the fields are assigned rather than after showingTrackInfo is set.
 */
final class AudioFallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio294160 audio;

    AudioFallbackRunnable(Audio294160 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        this.audio.clearLookupTask();
        this.audio.clearPendingTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
