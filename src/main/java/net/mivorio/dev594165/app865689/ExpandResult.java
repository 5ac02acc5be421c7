package net.mivorio.dev594165.app865689;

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
}
