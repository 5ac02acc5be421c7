package net.mivorio.dev594165.app865689;

final class Audio456169$18 implements Runnable {

    final AudioItem item;
    final Audio456169 audio;

    Audio456169$18(Audio456169 audio456169, AudioItem audioItem) {
        audio = audio456169;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same track-info fields as the expand callback does without a result. Only
        // title and description are kept, taken from the item.
        audio.removeDialog(3);
        Audio456169.access$5400(audio);
        Audio456169.access$5600(audio);

        audio.trackInfoTitle = (item.title);
        audio.trackInfoArtist = ("");
        audio.trackInfoAlbum = ("");
        audio.trackInfoYear = ("");
        audio.trackInfoShoutcast = ("");
        audio.trackInfoDescription = (item.description);

        Audio456169.access$5100(audio);
        audio.showingTrackInfo = (true);
        audio.showDialog(2);
    }
}
