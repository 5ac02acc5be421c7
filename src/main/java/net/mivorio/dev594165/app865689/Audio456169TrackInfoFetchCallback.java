/*
 * Receives the outcome of an HtmlFetchTask run for one item: first raw HTML with a status code,
 * then the parsed result, which goes to the activity together with the item.
 */
package net.mivorio.dev594165.app865689;

final class Audio456169TrackInfoFetchCallback
        implements HtmlFetchTask.FetchCallback {
    final AudioItem item;
    final Audio456169 audio;

    Audio456169TrackInfoFetchCallback(Audio456169 audio456169, AudioItem audioItem) {
        audio = audio456169;
        item = audioItem;
    }

    /**
     * Only codes -3 and -1 keep the HTML. Every other code is ignored here.
     */
    @Override
    public final void onResponse(String html, int code) {

        // Any other code, such as 0 or a positive one, leaves lastBadHtml as it was.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(FetchResult result) {
        // Passes on the item captured when this callback was created, not whatever is current when
        // the fetch finishes.
        audio.showTrackInfo(item, result);
    }
}
