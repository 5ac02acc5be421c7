/*
 * Fetch callback for one audio item: it keeps the HTML of responses with status -3 or -1 on the
 * activity, and passes each fetch result with the item to showTrackInfo.
 */
package net.mivorio.dev594165.app865689;

final class AudioLoadCallback implements HtmlFetchTask.FetchCallback {

	final Audio440421 activity;
	final AudioItem item;

	AudioLoadCallback(final Audio440421 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResponse(final String html, final int statusCode) {
		if (statusCode == -3 || statusCode == -1) 
			activity.lastBadHtml = html;
	}

	@Override
	public final void onResult(final FetchResult fetch) {
    	activity.showTrackInfo(item, fetch);
	}
}
