package com.fenrevio.KicauLovebirdOffline;

final class AudioMetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Audio294160 audio;

    AudioMetadataCallback(Audio294160 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadataResult(TrackInfoResult trackInfoResult) {
        this.audio.removeDialog(3);
        Audio294160.access$5300(this.audio);
        this.audio.title = this.item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // carried over.
        if (trackInfoResult != null) {
            this.audio.artist = trackInfoResult.artist;
            this.audio.album = trackInfoResult.album;
            this.audio.year = trackInfoResult.year;
        } else {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.year = "";
        }
        this.audio.extra = "";
        this.audio.url = this.item.url;
        Audio294160.access$5100(this.audio);
        // ready is set only after title, url and the other fields are assigned, and before dialog
        // 2 is shown.
        this.audio.ready = true;
        Audio294160.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
