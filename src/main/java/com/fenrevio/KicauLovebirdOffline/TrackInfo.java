package com.fenrevio.KicauLovebirdOffline;

/** A live stream server's status, as its SHOUTcast status page (7.html) reports it. */
public class TrackInfo {
    public final int currentListeners;
    /** Non-zero when the stream is up. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** The arguments are in the order of the 7.html fields. */
    public TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** Shared "no information" value; callers compare it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The title the stream is playing now; "" when unknown. */
    public String getDescription() {
        return streamTitle != null ? streamTitle : "";
    }
}
