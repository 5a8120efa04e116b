/*
 * Handles a metadata lookup for one audio item. It closes dialog 3 and clears the lookup task,
 * then fills the track info fields from the item and the result and opens dialog 2. The title and
 * description always come from the item.
 */
package com.fenrevio.KicauLovebirdOffline;

final class AudioMetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Audio294160 audio;

    AudioMetadataCallback(Audio294160 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackInfoResult trackInfoResult) {
        this.audio.removeDialog(3);
        this.audio.clearLookupTask();
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfoResult != null) {
            this.audio.trackInfoArtist = trackInfoResult.artist;
            this.audio.trackInfoAlbum = trackInfoResult.album;
            this.audio.trackInfoYear = trackInfoResult.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        // showingTrackInfo is set only after the title, description and other fields are assigned,
        // and before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        this.audio.clearPendingTrackInfo();
        this.audio.showDialog(2);
    }
}
