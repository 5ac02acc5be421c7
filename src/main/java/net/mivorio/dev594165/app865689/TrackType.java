/*
 * Names the four track kinds, parses them from resource strings and marks which one is a live
 * stream.
 */
package net.mivorio.dev594165.app865689;

import java.util.Locale;

/**
 * Type of a track, as named in a screen's track types array: asset, remote, stream or feed.
 */
public enum TrackType {
    ASSET, REMOTE, STREAM, FEED;

    /**
     * Is this a live stream?
     *
     * @return true for STREAM only
     */
    public boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * Parse a track type string of a resource array.
     *
     * @param s asset, remote, stream or feed (trimmed, any case)
     * @return TrackType
     * @throws IllegalArgumentException for any other string, empty included
     */
    static TrackType parse(final String s) {
        // Null becomes the empty string, which then fails like any unknown name; Locale.ROOT keeps
        // lowercasing independent of the device language, so " Remote " parses as REMOTE.
        final String name = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        switch (name) {
            case "asset":
                return ASSET;
            case "remote":
                return REMOTE;
            case "stream":
                return STREAM;
            case "feed":
                return FEED;
            default:
                // The message quotes the input as given, so null shows as "null".
                throw new IllegalArgumentException("Unknown track type: \"" + s + "\"");
        }
    }
}
