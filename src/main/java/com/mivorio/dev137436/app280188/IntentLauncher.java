/*
 * Starts the given intent from the given activity, unchanged.
 */
package com.mivorio.dev137436.app280188;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's own screens.
 */
final class IntentLauncher {
    static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
