/*
 * Completes a track info lookup: it closes dialog 3, takes artist, album and year from the
 * expansion result, takes title and description from the item, and opens dialog 2 scrolled to the
 * top.
 */
package net.mivorio.dev594165.app865689;

final class Audio440429TrackInfoExpandCallback implements ExpandCallback {
    Audio440429TrackInfoExpandCallback(Audio440429 audio440429, AudioItem audioItem) {
        outer = audio440429;
        item = audioItem;
    }

    @Override // net.mivorio.dev594165.app865689.ExpandCallback
    public void onExpanded(ExpandResult expandresult) {
        // The progress dialog is closed before the track info dialog opens with the new fields.
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (expandresult != null) {
            outer.trackInfoArtist = expandresult.artist;
            outer.trackInfoAlbum = expandresult.album;
            outer.trackInfoYear = expandresult.year;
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

    private final Audio440429 outer;
    private final AudioItem item;
}
