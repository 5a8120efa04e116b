package com.fenrevio.KicauLovebirdOffline;

/**
 * Ends in the same state as AudioMetadataCallback with a null result. Here access$5500 runs before
 * the fields are assigned rather than after ready is set.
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
        Audio294160.access$5300(this.audio);
        Audio294160.access$5500(this.audio);
        this.audio.title = this.item.title;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.year = "";
        this.audio.extra = "";
        this.audio.url = this.item.url;
        Audio294160.access$5100(this.audio);
        this.audio.ready = true;
        this.audio.showDialog(2);
    }
}
