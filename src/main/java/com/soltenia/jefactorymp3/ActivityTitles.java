package com.soltenia.jefactorymp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the screen at that index of activity_000_classes; the app's name for an index
     * that names none.
     */
    public static String get(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classes[activityIndex]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
