/*
 * Finishes a track info lookup: it closes dialog 3, fills artist, album and year from the result
 * or blanks them when it is null, then opens dialog 2 at the top.
 */
package net.mivorio.dev594165.app865689;

final class TrackInfoExpandCallback implements ExpandCallback {
    TrackInfoExpandCallback(Audio440426 audio440426, AudioItem audioItem) {
        outer = audio440426;
        item = audioItem;
    }

    @Override // net.mivorio.dev594165.app865689.ExpandCallback
    public void onExpanded(ExpandResult result) {
        outer.removeDialog(3);
        // Clearing both fields leaves no lookup marked as pending.
        outer.trackInfoTask = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio440426 outer;
    private final AudioItem item;
}
