package net.mivorio.dev594165.app865689;

/**
 * Hands one track's fetch result back to its activity, paired with that track.
 */
final class TrackInfoFetchCallback implements HtmlFetchTask.FetchCallback {
    TrackInfoFetchCallback(Audio440426 audio440426, AudioItem audioItem) {
        outer = audio440426;
        item = audioItem;
    }

    @Override // net.mivorio.dev594165.app865689.HtmlFetchTask.FetchCallback
    public void onResponse(String what, int httpResponse) {
        // Only codes -3 and -1 store the stream uri in lastBadHtml; any other code leaves it as it was.
        switch (httpResponse) {
            case -3:
            case -1:
                outer.lastBadHtml = item.uri;
                break;
        }
    }

    @Override // net.mivorio.dev594165.app865689.HtmlFetchTask.FetchCallback
    public void onResult(FetchResult result) {
        outer.showTrackInfo(item, result);
    }

    private final Audio440426 outer;
    private final AudioItem item;
}
