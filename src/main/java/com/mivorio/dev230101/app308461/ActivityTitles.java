/*
 * Looks up the user-visible label of one of the app's screens by its position in a string array of
 * activity class names, and falls back to the app's name when there is none.
 */
package com.mivorio.dev230101.app308461;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, as listed in {@code R.array.activity_000_classes}.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the screen at the index of the screen array; the app's name for an
     * index outside it.
     */
    static String get(Context ctx, int index) {
        String[] classes = ctx.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            PackageManager pm = ctx.getPackageManager();
            // An entry such as "Main" becomes the component <package>.Main; getActivityInfo throws
            // NameNotFoundException when the manifest has no such activity, and the app name is
            // returned instead.
            ComponentName component = new ComponentName(ctx, ctx.getPackageName() + "." + classes[index]);
            try {
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this build
            }
        }
        return ctx.getString(R.string.app_name);
    }
}
