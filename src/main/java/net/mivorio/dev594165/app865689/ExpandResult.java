/*
 * Carries three metadata strings read in one pass from a MediaMetadataRetriever whose data source
 * the caller has already set.
 */
package net.mivorio.dev594165.app865689;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file; null for a missing tag.
 */
final class ExpandResult {
    final String artist, album, year;

    ExpandResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The artist, album and year tags of the retriever's source. */
    static ExpandResult read(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for an absent key, so each field can be null on its own.
        return new ExpandResult(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
