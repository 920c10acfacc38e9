package com.ObviLio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), how it is reached (type) and its tags.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached. The names are the values of a screen's track types array; an
     * unknown or missing value is taken from the uri (http or https: a remote file, else an asset).
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist folder. */
        ASSET,
        /** An audio file on a web server; it can be downloaded into the cache. */
        FILE,
        /** A live stream (SHOUTcast/Icecast); it can't be downloaded, sought or set as a sound. */
        STREAM,
        /** A feed (RSS with enclosures, or an M3U list) that the playlist expands into its tracks. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == FEED;
        }

        static TrackType parse(String name, String uri) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return isWebUri(uri) ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file: the only kind the download cache takes. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isWebUri(uri);
    }

    /** A track on the web, whose uri is worth showing and sharing. */
    public boolean hasShareableUri() {
        return type != TrackType.ASSET && isWebUri(uri);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    /** Null-safe isSameTrack: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
