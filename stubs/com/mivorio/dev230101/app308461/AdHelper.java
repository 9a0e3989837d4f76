/*
 * Stand-in for the ad banner service. It loads no ads and shows nothing; the screen's ad
 * container stays empty.
 */
package com.mivorio.dev230101.app308461;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner into the container; the stand-in leaves it empty. */
    static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the banner when a screen comes back; the stand-in has none. */
    static void onActivityRestart() {
    }
}
