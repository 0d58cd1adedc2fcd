package com.evlanex.masterburungglatikpikat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type is one of the track type words of the arrays: asset (a file
 * under the playlist's asset folder), url (a remote audio file), stream (a live stream) or
 * playlist (a remote .m3u or .pls that expanding replaces by its entries).
 */
public class AudioItem implements Parcelable {
    public static final String ASSET = "asset";
    public static final String URL = "url";
    public static final String STREAM = "stream";
    public static final String PLAYLIST = "playlist";

    private static final AudioItem NONE = new AudioItem("", "", "", "");

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public final String type;
    public final StreamInfo streamInfo;

    /** What is known of the track's stream. */
    public static final class StreamInfo {
        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.streamInfo = new StreamInfo(STREAM.equals(type));
    }

    /** The shared item that stands for no track. */
    public static AudioItem none() {
        return NONE;
    }

    /** A live stream's address is part of what is shared about it. */
    public boolean showsUrl() {
        return streamInfo.isLive();
    }

    public boolean isDownloadable() {
        return URL.equals(type);
    }

    public boolean isLocalAsset() {
        return ASSET.equals(type);
    }

    /** The same address and title. */
    public boolean sameTrackAs(AudioItem other) {
        return (other != null) && equal(url, other.url) && equal(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.sameTrackAs(b));
    }

    static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
