/*
 * Ends the analytics session for the given context through the Flurry agent.
 */
package com.mivorio.dev137436.app280188;

import android.content.Context;

/**
 * Analytics session bookkeeping.
 */
final class SessionTracker {
    static void endSession(Context context) {
        com.flurry.android.FlurryAgent.onEndSession(context);
    }
}
