/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package net.mivorio.dev594165.app865689;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {

	final Audio440421 activity;

	AudioTrackInfoErrorRunnable(final Audio440421 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
