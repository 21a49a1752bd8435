// Stand-in: with no ad provider configured ("none") there is no banner to load, so the ad area
// is left empty.
package com.velmetro.jahana;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerLoader {
    private AdBannerLoader() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
