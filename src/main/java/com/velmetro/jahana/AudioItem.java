/*
 * Holds one playlist track as a parcelable value: its uri, text fields and a Kind. The uri's form
 * and scheme decide whether the track is a stream, a bundled asset or a downloadable web file.
 * isSame compares tracks by normalized uri alone, while equals compares every field. writeToParcel
 * and CREATOR must keep the same field order.
 */
package com.velmetro.jahana;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A file uri without a scheme (and not an absolute path) names an asset
 * under the playlist's folder.
 */
public class AudioItem implements Parcelable {

    public enum Kind {
        FILE,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * The track type strings of the resource arrays: "stream", anything else is a file.
         */
        static Kind fromType(String type) {
            // A null type or any other text gives FILE, and the match ignores case, so "Stream" is
            // a stream too.
            return "stream".equalsIgnoreCase(type) ? STREAM : FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Kind kind;

    public AudioItem(String uri, String title, String description, Kind kind) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    public static AudioItem empty() {
        return new AudioItem(null, null, null, Kind.FILE);
    }

    public boolean isAsset() {
        return !kind.isStream() && uri != null && !uri.startsWith("/") && Uri.parse(uri).getScheme() == null;
    }

    /**
     * A file on the web: not a stream and not an asset.
     */
    public boolean isDownloadable() {
        if (kind.isStream() || uri == null) {
            return false;
        }
        String scheme = Uri.parse(uri).getScheme();
        // Only http and https count, ignoring case. "file:" uris and uris without a scheme give
        // false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean hasTitle() {
        return title != null && title.length() > 0;
    }

    /**
     * Trimmed, without a trailing slash, e.g. " http://a/b/ " gives "http://a/b".
     */
    public static String normalize(String uri) {
        String result = uri.trim();
        // Trims first, then removes every trailing slash, so " a// " gives "a". A null uri cannot
        // be passed here; isSame checks for null before calling it.
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The same track: both null, or uris equal once normalized, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.uri == null || b.uri == null) {
            // Two null uris count as the same track, but one null uri against a non-null one does
            // not.
            return a.uri == b.uri;
        }
        return normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Stricter than isSame: here case and trailing slashes matter, and every text field and
        // the kind must match.
        return CompareUtils.equal(uri, item.uri) &&
               CompareUtils.equal(title, item.title) &&
               CompareUtils.equal(description, item.description) &&
               CompareUtils.equal(artist, item.artist) &&
               CompareUtils.equal(album, item.album) &&
               CompareUtils.equal(year, item.year) &&
               kind == item.kind;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed, which agrees with equals, because equal items always have equal
        // uris.
        return uri == null ? 0 : uri.hashCode();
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
        // Kind goes into the parcel by name, and CREATOR turns it back with valueOf.
        out.writeString(kind.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order: uri, title, description, then artist,
            // album, year and kind.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
