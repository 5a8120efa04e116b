package com.fenrevio.KicauLovebirdOffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative to Playlist.folder), a remote file
 * URL or a live stream URL, as told by source.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from. The names are the values of the track_types arrays, upper-cased. */
    public enum Source {
        ASSET,
        FILE,
        STREAM;

        /** A live stream: no download, no ringtone, track info from the server's status page. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** The source for a track type ("asset", "file", "stream"); null for any other type. */
        static Source forType(String type) {
            if ("asset".equals(type))
                return ASSET;
            if ("file".equals(type))
                return FILE;
            if ("stream".equals(type))
                return STREAM;
            return null;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    // The placeholder has no uri, so isSameTrack never matches it.
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file that may be cached for offline play. */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    /** Played from the network (a file or a stream), so its uri is worth sharing. */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /** Same uri, source and title. A uri match alone is Playlist.indexOf(String). */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && source == other.source
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
