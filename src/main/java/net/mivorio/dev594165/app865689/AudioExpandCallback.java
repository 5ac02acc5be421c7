/*
 * Once track details finish expanding, clears the activity's pending request and fills its
 * track-info fields. The title and description come from the item; artist, album and year come
 * from the result, or are blank when the result is null. It then replaces dialog 3 with dialog 2,
 * scrolled to the top.
 */
package net.mivorio.dev594165.app865689;

final class AudioExpandCallback implements ExpandCallback {

	final Audio440421 activity;
	final AudioItem item;

	AudioExpandCallback(final Audio440421 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onExpanded(final ExpandResult result) {
		
    	activity.removeDialog(3);
    	
	    activity.pendingLoader = null; activity.pendingItem = null;
	    
	    activity.trackInfoTitle = item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    
	    activity.showDialog(2);
	}
}
