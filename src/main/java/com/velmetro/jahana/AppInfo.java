package com.velmetro.jahana;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the app's screens, as the manifest labels them.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The label of the screen at that index of activity_000_classes. An unknown index gives the
     * app's own label.
     */
    static String getActivityName(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[activityIndex]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
