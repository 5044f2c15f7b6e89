package com.ellador.lagufatinshidqialubislengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri starting with http:// or https:// is remote; any other uri names
 * a file in the app's assets, below the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track the track type arrays name.
     */
    public enum TrackType {
        AUDIO_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or empty name reads as AUDIO_FILE.
         */
        public static TrackType parse(final String name) {
            for (final TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return AUDIO_FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO_FILE);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType type;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        final String lower = uri != null ? uri.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote();
    }

    /**
     * Only remote files can be fetched into the download cache.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://a/b/" and "http://a/b" compare equal.
     */
    public static String normalizeUri(final String uri) {
        if (uri == null) {
            return "";
        }
        final String trimmed = uri.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    /**
     * Two items are the same track when their normalized uris match, ignoring case.
     */
    public static boolean isSame(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.parse(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
