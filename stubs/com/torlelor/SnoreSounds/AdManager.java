// Plain stand-in for the app's ad service: there is no ad network here, no ad is ever loaded,
// and the ad layout stays empty.
package com.torlelor.SnoreSounds;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        // No ad network: the layout is left as it is (empty).
    }

    public static void reset() {
        // Nothing loaded, so nothing to reset.
    }
}
