/*
 * Posted to show the track-info dialog for an item without any metadata lookup. It closes the
 * waiting prompt, drops the pending task and item, fills the activity's shared track-info fields
 * from the item and then opens the dialog.
 */
package net.mivorio.dev594165.app865689;

final class Audio456169ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio456169 audio;

    Audio456169ShowTrackInfoRunnable(Audio456169 audio456169, AudioItem audioItem) {
        audio = audio456169;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same track-info fields as the expand callback does without a result. Only
        // title and description are kept, taken from the item.
        audio.removeDialog(Audio456169.SHOW_TRACK_INFO_PROMPT);
        // Both are cleared before the dialog opens, the same way the expand callback clears them.
        audio.infoTask = null; audio.pendingItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top, and showingTrackInfo records that it is shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio456169.TRACK_INFO_DIALOG);
    }
}
