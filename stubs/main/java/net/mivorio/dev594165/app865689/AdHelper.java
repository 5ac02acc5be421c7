// Stand-in for the ad service: the app ships no ad SDK, so no ad is loaded and the ad slot is hidden.
package net.mivorio.dev594165.app865689;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service the screens call.
 */
final class AdHelper {

    /** Hides the empty ad slot so it takes no space. */
    static void showAd(Activity activity, LinearLayout adSlot) {
        if (adSlot != null) {
            adSlot.setVisibility(View.GONE);
        }
    }

    /** Nothing to restart without an ad service. */
    static void resume() {
    }
}
