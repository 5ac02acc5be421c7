/*
 * Shows track info from the item alone: it clears the pending lookup, blanks the fields a fetch
 * would fill, resets the scroll and replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev594165.app865689;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Audio440426 audio440426, AudioItem audioItem) {
        outer = audio440426;
        item = audioItem;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio440426 outer;
    private final AudioItem item;
}
