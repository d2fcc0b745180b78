/*
 * Stand-in for the ad network (it is not rebuilt here): the calls the screens make, showing no ad.
 */
package com.mellazo.ahmeddeedat;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

class AdManager {

    /** Would load a content ad into the container; with no ad network the container stays hidden. */
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Would refresh the ads when a screen comes back; there are none. */
    static void refresh() {
    }
}
