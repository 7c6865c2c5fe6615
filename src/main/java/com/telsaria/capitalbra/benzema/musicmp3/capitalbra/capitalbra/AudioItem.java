/*
 * Describes a playlist track and its type, and carries it between components as a Parcelable. The
 * type decides how a track is handled: only FILE items with an http or https URI are downloadable,
 * and only STREAM counts as live. Equality and hashing use every field, so two items that differ
 * only in album are not the same track.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. The uri is an asset name relative to the playlist folder, or an http(s)
 * URL of a file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Maps the track-type strings of the resource arrays ("asset", "file", ...). */
        public static Type fromName(String name) {
            // The name is trimmed and upper-cased, so " file " gives FILE. A null name gives
            // ASSET, but an unknown name throws IllegalArgumentException.
            return name == null ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title, description, uri, album, artist, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.ASSET);
    }

    public boolean isRemote() {
        String u = uri != null ? uri.toLowerCase(Locale.US) : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isDownloadable() {
        return type == Type.FILE && isRemote();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The last path segment, e.g. "a.wav" for "http://host/tracks/a.wav"; "" for null. */
    public static String getBaseName(String uri) {
        // With no slash, lastIndexOf returns -1 and the whole string is returned.
        return uri == null ? "" : uri.substring(uri.lastIndexOf('/') + 1);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item never do.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the two consistent.
        return Arrays.hashCode(new Object[] { uri, title, description, album, artist, year, type });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in CREATOR exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // A null type is written as null and read back as null, not as ASSET.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings are uri, title and description, matching the order of the
            // constructor's arguments.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
