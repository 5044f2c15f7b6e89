/*
 * Looks up the title of the screen at a position in the activity_000_classes array. The class name
 * at that position becomes a component of this package, and the manifest label of that activity is
 * returned. If the position is out of range or no such activity is found, the app's own label is
 * returned instead.
 */
package com.ellador.lagufatinshidqialubislengkap;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the activity at index of activity_000_classes, or the app's label when the index
     * names none.
     */
    public static String getTitle(final Context context, final int index) {
        final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        final PackageManager packageManager = context.getPackageManager();
        // An index such as -1, or 3 in a three-name array, skips the lookup.
        if (index >= 0 && index < classNames.length) {
            try {
                // The array entries are relative names, so the package name and a dot are put in
                // front of each.
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classNames[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
