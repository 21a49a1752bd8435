// Stand-in: this build has no ad provider configured ("none"), so no ad service is looked up or
// shown; findProvider finds none.
package com.velmetro.jahana;

import android.app.Activity;

public final class AdProvider {
    private AdProvider() {
    }

    static AdProvider findProvider(Activity activity) {
        return null;
    }
}
