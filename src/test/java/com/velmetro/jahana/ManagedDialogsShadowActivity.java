package com.velmetro.jahana;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: an activity's managed dialogs as Android keeps them. Robolectric's own shadow
 * keeps them in a map of its own, so onPrepareDialog runs only on a dialog's first showDialog,
 * removeDialog does not dismiss, and a recreated activity gets no dialog back. Registered for
 * every run in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadowActivity extends ShadowActivity {
    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
