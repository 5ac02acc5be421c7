/*
 * Receives the metadata read for an item and shows it in the activity's track-info dialog. It
 * writes the activity's track-info fields before it calls showDialog, so those fields are already
 * set when the dialog is requested.
 */
package net.mivorio.dev594165.app865689;

final class Audio456169TrackInfoExpandCallback implements ExpandCallback {
    final AudioItem item;
    final Audio456169 audio;

    Audio456169TrackInfoExpandCallback(Audio456169 audio456169, AudioItem audioItem) {
        audio = audio456169;
        item = audioItem;
    }

    @Override
    public final void onExpanded(ExpandResult result) {
        // Title and description always come from the item. Artist, album and year come from the
        // result when one is given.
        audio.removeDialog(Audio456169.SHOW_TRACK_INFO_PROMPT);
        // The finished lookup and its item are dropped before the dialog opens.
        audio.infoTask = null; audio.pendingItem = null;

        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            // Without a result these are cleared so values from an earlier item are not shown.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on both paths.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Each new dialog starts at the top instead of at the scroll position of an earlier one.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio456169.TRACK_INFO_DIALOG);
    }
}
