package com.mivorio.dev137436.app280188;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, such as after an interstitial.
 */
final class ActivityStarter implements Runnable {
    /**
     * Kept until run, so starting the activity can wait until an interstitial is dealt with.
     */
    private final Activity activity;
    private final Intent intent;

    ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Each run starts the intent again from the held activity; nothing limits it to one start.
     */
    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
