/*
 * A playlist track that can be parcelled between components. Its type decides what the uri means
 * and which actions apply: assets play from the package, remote items can be cached, and remote
 * and stream items can be shared as links. Identity rests on uri and type, not on title or other
 * text.
 */
package net.mivorio.dev594165.app865689;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * Shared and mutable through its public fields, so callers must not change it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, TrackType.REMOTE, "", "");

    /** Asset path (relative to the playlist folder) or http(s) URL */
    public String uri;
    public String title = "";
    public String description = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    /** Never null */
    public TrackType type;

    AudioItem(final String uri, final TrackType type, final String title, final String description) {
        this.uri = uri;
        this.type = type;
        // A null title or description becomes an empty string, so neither is null after
        // construction; album, artist and year keep their empty defaults.
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
    }

    /**
     * The shared item with no uri, which is the same as no other item.
     *
     * @return AudioItem
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET && hasUri();
    }

    /**
     * Can it be downloaded to the cache?
     *
     * @return true for a remote item with a uri
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE && hasUri();
    }

    public boolean isShareableLink() {
        // Assets are left out, because their uri is a path inside the package and not a link.
        return (type == TrackType.REMOTE || type == TrackType.STREAM) && hasUri();
    }

    private boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    /**
     * Same track: this very item, or the same uri and type.
     *
     * @param other AudioItem or null
     * @return true when the same
     */
    public boolean isSame(final AudioItem other) {
        // Example: two REMOTE items with the same URL are the same even with different titles, but
        // an ASSET and a REMOTE item with equal uris are not.
        return other != null && (other == this || (uri != null && uri.equals(other.uri) && type == other.type));
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // A null first item is never the same as anything, not even null.
        return a != null && a.isSame(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        // The type is stored by name, so reading it back depends only on the constant keeping its
        // name, not on its position in the enum.
        dest.writeString(type.name());
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them; changing the order
            // on one side mixes up the fields.
            final String uri = in.readString();
            // valueOf throws on an unknown or null name, so type is never null after unparcelling.
            final TrackType type = TrackType.valueOf(in.readString());
            final AudioItem item = new AudioItem(uri, type, in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
