// Stand-in for the analytics library's session listener.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
