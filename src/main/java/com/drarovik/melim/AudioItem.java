/*
 * Holds one track's uri, display text and kind, and carries it between components as a Parcelable.
 * Two kinds of sameness exist: equals and hashCode compare every field, while isSame compares only
 * the uri after normalizeUri, so a retitled copy of a track still counts as the same track. The
 * parcel form writes the seven fields in a fixed order and the Creator reads them back in that
 * order, with the type sent as its constant name.
 */
package com.drarovik.melim;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

// One track of a playlist.
public class AudioItem implements Parcelable {

    // Names as held by the Audio572679_track_types array.
    public enum Type {
        ASSET,  // a file in the app's assets
        URL,    // a remote file
        STREAM; // a live stream

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * May be null: the Builder leaves it null unless set, and the parcel code writes and reads a
     * null type as null.
     */
    public Type type;

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True only for URL, so STREAM and ASSET items are not downloadable.
     */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean hasShareableUri() {
        // True for URL, STREAM and a null type, that is, everything that is not a bundled asset.
        return !isAsset();
    }

    // Same track: same normalized uri.
    public static boolean isSame(final AudioItem a, final AudioItem b) {
        // Two nulls count as the same track, and one null against an item does not.
        if (a == null || b == null) {
            return a == b;
        }
        // Only the uris are compared, so items with different titles but one normalized uri match,
        // and two items with null uris also match.
        return ObjectUtils.equal(normalizeUri(a.uri), normalizeUri(b.uri));
    }

    // Trims, lower-cases scheme and host, drops trailing '/'.
    public static String normalizeUri(final String uri) {
        if (uri == null) {
            return null;
        }

        String s = uri.trim();

        final int schemeEnd = s.indexOf("://");
        // A '://' at index 0 has no scheme before it and is left alone. Without one, only trimming
        // and slash stripping apply, as for asset paths.
        if (schemeEnd > 0) {
            final int hostStart = schemeEnd + 3;
            int hostEnd = s.length();
            // The host ends at the first '/', '?' or '#' after '://', or at the end of the string.
            for (int i = hostStart; i < s.length(); i++) {
                final char c = s.charAt(i);
                if (c == '/' || c == '?' || c == '#') {
                    hostEnd = i;
                    break;
                }
            }
            s = s.substring(0, hostEnd).toLowerCase(Locale.US) + s.substring(hostEnd);
        }

        // Every trailing slash goes, so a uri made only of slashes becomes empty.
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    // A new item with no track.
    public static AudioItem empty() {
        return new AudioItem();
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
        // Compares all seven fields, unlike isSame. hashCode below hashes the same seven, so equal
        // items hash alike.
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{ uri, title, description, artist, album, year, type });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order here must match the read order in CREATOR, so a new field has to be
        // added at the same place in both.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            final String typeName = in.readString();
            // Type.valueOf throws IllegalArgumentException for a name that is not a constant of
            // Type, so renaming a constant stops parcels written with the old name from being
            // read.
            item.type = typeName != null ? Type.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        /**
         * Copies only uri, title, description and type; artist, album and year stay null.
         */
        public AudioItem build() {
            final AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
