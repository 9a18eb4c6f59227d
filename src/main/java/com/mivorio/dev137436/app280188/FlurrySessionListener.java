package com.mivorio.dev137436.app280188;

import com.flurry.android.FlurryAgentListener;

/**
 * The analytics session listener that the application hands to the agent.
 */
final class FlurrySessionListener implements FlurryAgentListener {
    /**
     * Part of the agent's listener interface; a new session needs no action here.
     */
    @Override
    public void onSessionStarted() {
    }
}
