package net.mivorio.dev594165.app865689;

import android.widget.Toast;

final class Audio440429TrackInfoErrorRunnable implements Runnable {
    Audio440429TrackInfoErrorRunnable(Audio440429 audio440429) {
        outer = audio440429;
    }

    @Override
    public void run() {
        // The progress dialog is closed before the long error toast appears.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio440429 outer;
}
