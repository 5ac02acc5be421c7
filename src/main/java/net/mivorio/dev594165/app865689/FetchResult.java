/*
 * Holds the six numbers and the song title parsed from a station status line. The shared empty
 * instance stands for no metadata and is told apart by identity.
 */
package net.mivorio.dev594165.app865689;

/**
 * The fields of a station's status line (SHOUTcast 7.html), in the page's order.
 */
final class FetchResult {

    /**
     * All zeros and an empty title; a new FetchResult with the same values is still not == to this
     * one.
     */
    private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    FetchResult(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one shared "no metadata" result; callers compare with ==. */
    static FetchResult empty() {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }
}
