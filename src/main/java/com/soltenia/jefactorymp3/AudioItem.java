package com.soltenia.jefactorymp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a local file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached; the names are the values of the track types arrays.
     */
    public enum Type {
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Unknown or missing names read as a bundled asset.
         */
        public static Type parse(String name) {
            for (Type type : values())
                if (type.name().equalsIgnoreCase(name != null ? name.trim() : ""))
                    return type;
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.ASSET;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can go to the audio cache; a live stream has no end to download.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * Trims the uri and drops a file:// scheme and a trailing slash, so two spellings of one
     * address compare alike.
     */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        String result = uri.trim();
        if (result.startsWith("file://"))
            result = result.substring("file://".length());
        if (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * Two items are the same track when their normalized uris match, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return false;
        return a == b || normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {uri, title, artist, album, year, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
