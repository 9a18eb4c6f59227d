package com.mivorio.dev137436.app280188;

import android.app.Activity;
import android.content.Context;

/**
 * Names of the app's entries, as the dashboard lists them.
 */
final class AppNameProvider {
    /** The title of the entry at the index, or the app's name for an index out of range. */
    static String getAppName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // An index out of range, such as the -1 from getDashboardIndex for an unlisted screen,
        // falls back to the app's name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }

    /** The index of the calling screen among the dashboard's entries; -1 when it is not listed. */
    static int getDashboardIndex(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (context instanceof Activity) {
            // Simple class names are compared, so the classes array must hold names without their
            // package.
            String name = context.getClass().getSimpleName();
            for (int i = 0; i < classNames.length; i++) {
                if (classNames[i].equals(name)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
