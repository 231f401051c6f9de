/*
 * Holds one playlist entry: where it lives, its display metadata, and a Source that says how it is
 * played. Track identity is url plus source, which areSameTracks and hasSameContent build on, and
 * the shared EMPTY item never matches anything. Items travel between components as Parcelables,
 * with every field written and read in one fixed order.
 */
package com.mivorio.dev27966.app197686;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. url is an asset path (under the playlist folder), an http(s) file or a
 * stream URL, as its source says.
 */
public class AudioItem implements Parcelable {

    /** The track types of the *_track_types arrays; the token is the constant's name in lower case. */
    public enum Source {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source parse(String token) {
            // Null or empty means ASSET. Otherwise the token is trimmed and upper-cased, so " live
            // " gives LIVE; an unknown token throws IllegalArgumentException from valueOf.
            return token == null || token.isEmpty() ? ASSET : valueOf(token.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Compared by identity in areSameTracks, so only this one instance counts as empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String genre;
    public String year;
    public Source source;

    /**
     * album, artist, genre and year start as null.
     */
    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An empty item never matches a real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True when the url is a network (http or https) address. */
    public boolean isRemote() {
        // The prefix test is case-sensitive.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A remote file that is not a live stream can be downloaded. */
    public boolean isDownloadable() {
        // Any source except LIVE qualifies, so a PLAYLIST item with an http url also counts.
        return isRemote() && !source.isLive();
    }

    public boolean isSameTrack(AudioItem other) {
        return areSameTracks(this, other);
    }

    /** Same url and source; false when either is null or the empty item. */
    public static boolean areSameTracks(AudioItem a, AudioItem b) {
        // Metadata is ignored here: two items with the same url and source match even when their
        // titles differ.
        return a != null && b != null && a != EMPTY && b != EMPTY
                && TextUtils.equals(a.url, b.url) && a.source == b.source;
    }

    boolean hasSameContent(AudioItem other) {
        return areSameTracks(this, other) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && TextUtils.equals(album, other.album)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(genre, other.genre)
                && TextUtils.equals(year, other.year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in exactly the order createFromParcel reads them; changing one side
        // alone breaks unparcelling.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(genre);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.genre = in.readString();
            item.year = in.readString();
            // source travels as its name and is restored with valueOf.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
