package net.mivorio.dev594165.app865689;

/**
 * Hands one track's fetch result back to its activity, paired with that track.
 */
final class Audio440429TrackInfoFetchCallback implements HtmlFetchTask.FetchCallback {
    Audio440429TrackInfoFetchCallback(Audio440429 audio440429, AudioItem audioItem) {
        outer = audio440429;
        item = audioItem;
    }

    @Override // net.mivorio.dev594165.app865689.HtmlFetchTask.FetchCallback
    public void onResponse(String html, int code) {
        // Only codes -3 and -1 store the body in lastHtml; any other code leaves it as it was.
        switch (code) {
            case -3:
            case -1:
                outer.lastHtml = html;
                break;
        }
    }

    @Override // net.mivorio.dev594165.app865689.HtmlFetchTask.FetchCallback
    public void onResult(FetchResult result) {
        outer.showTrackInfo(item, result);
    }

    private final Audio440429 outer;
    private final AudioItem item;
}
