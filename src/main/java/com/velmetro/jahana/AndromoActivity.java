package com.velmetro.jahana;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content view through setLayout, the title from
 * getActivityTitle, and shows ads only when shouldShowAds allows them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether the ad provider lookup has run, and its outcome.
     */
    public static class AdState {
        boolean checked;
        boolean enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        setTitle(getActivityTitle());
        if (shouldShowAds()) {
            refreshAds();
        }
    }

    protected abstract void setLayout();

    /**
     * -1 for either color means it was not given.
     */
    protected void onColorsChanged(int colorPrimary, int textColor) {
    }

    public abstract String[] getActivityClasses();

    protected abstract String getPrefix();

    protected abstract boolean shouldShowAds();

    protected abstract String getActivityTitle();

    public void refreshAds() {
    }

    public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
