package com.fenrevio.KicauLovebirdOffline;

/** Tags read from a track file. Any field may be null. */
public class TrackInfoResult {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfoResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
