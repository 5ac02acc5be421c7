/*
 * Closes dialog 3, clears the activity's pending request and shows dialog 2 using only the item's
 * title and description. It blanks the artist, album, year and shoutcast fields and resets the
 * scroll position to the top.
 */
package net.mivorio.dev594165.app865689;

final class AudioResetRunnable implements Runnable {

	final Audio440421 activity;
	final AudioItem item;

	AudioResetRunnable(final Audio440421 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
	    activity.removeDialog(3);
    	
    	activity.pendingLoader = null; activity.pendingItem = null;
	    
	    
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
        
        activity.trackInfoScrollY = 0;
        
	    activity.showingTrackInfo = true;
        
    	activity.showDialog(2);
	}
}
