/*
 * Posted when track info cannot be obtained: it closes the waiting prompt and shows a long toast
 * instead of the info dialog.
 */
package net.mivorio.dev594165.app865689;

import android.widget.Toast;

final class Audio456169TrackInfoErrorRunnable implements Runnable {
    final Audio456169 audio;

    Audio456169TrackInfoErrorRunnable(Audio456169 audio456169) {
        audio = audio456169;
    }

    @Override
    public final void run() {
        // Leaves all track-info fields untouched and shows no info dialog, only the toast.
        audio.removeDialog(Audio456169.SHOW_TRACK_INFO_PROMPT);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
