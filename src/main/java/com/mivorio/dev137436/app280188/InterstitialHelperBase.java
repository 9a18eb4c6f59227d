/*
 * Base for interstitial ad helpers that decides when a caller's follow-up action runs relative to
 * the ad. show stores the action and, according to the subclass's run mode, runs it before showAd,
 * runs it right after, or leaves it for onAdClosed or onAdFailed. Each of these paths tells
 * AdHelper that the interstitial is handled. Static state shared by all helpers marks whether an
 * ad is showing. A receiver registered once per process stores the audio item from a paused-state
 * broadcast while awaitingAudioItem is set.
 */
package com.mivorio.dev137436.app280188;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Held statically so that register and unregister act on a single receiver; null means none is
     * registered.
     */
    private static AudioServiceReceiver audioStateReceiver;
    static boolean adShowing;
    static Context appContext;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) return;
            final String action = intent.getAction();
            if (!"com.mivorio.dev137436.app280188.broadcast.STATE_CHANGED".equals(action)) {
                return;
            }
            final String extra = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.STATE");
            // valueOf throws if the state extra is missing or is not a PlaybackState name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
            switch (state) {
                case Paused:
                    // Only the first paused broadcast after the flag is set stores the item;
                    // clearing the flag leaves later pauses alone.
                    if (awaitingAudioItem) {
                        currentAudioItem = intent.getParcelableExtra("com.mivorio.dev137436.app280188.extra.CURRENT_ITEM");
                        awaitingAudioItem = false;
                    }
                    break;
            }
        }
    }

    static void registerAudioReceiver(final Context context) {
        // Repeated calls do nothing once a receiver is registered, so a second one is never added.
        if (audioStateReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280188.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioStateReceiver, filter);
        }
    }

    static void unregisterAudioReceiver(final Context context) {
        if (audioStateReceiver != null) {
            // An IllegalArgumentException from unregistering is logged, and the field is cleared
            // either way so a later register call starts fresh.
            try {
                context.unregisterReceiver(audioStateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioStateReceiver = null;
        }
    }

    /**
     * Set by show and cleared by runPendingAction after running, so later paths in show or the ad
     * callbacks do not run it a second time.
     */
    private Runnable pendingAction;
    boolean enabled = true;
    static boolean awaitingAudioItem;
    static AudioItem currentAudioItem;

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean canShowAd(Activity callingActivity);

    protected abstract InterstitialRunMode getRunMode();

    public final boolean show(final Activity callingActivity, final Runnable runAfter) {
        pendingAction = runAfter;
        if (getRunMode() == InterstitialRunMode.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdHelper.onInterstitialHandled();
        }
        final boolean shown = showAd(callingActivity);
        // If the ad was not shown, the action runs now in any mode; for example, RUN_ON_CLOSED
        // with no ad displayed runs it immediately instead of waiting for a close.
        if (!shown || getRunMode() == InterstitialRunMode.RUN_AFTER_SHOWING) {
            runPendingAction();
            AdHelper.onInterstitialHandled();
        }
        return shown;
    }

    protected abstract boolean isAdLoaded();

    /**
     * @return true if the ad was shown.
     */
    protected abstract boolean showAd(Activity callingActivity);

    /**
     * Runs the pending action when the run mode waits for the ad to be closed.
     */
    protected final void onAdClosed() {
        // In the other modes the action is not run here, and only AdHelper is notified.
        if (getRunMode() == InterstitialRunMode.RUN_ON_CLOSED
                || getRunMode() == InterstitialRunMode.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdHelper.onInterstitialHandled();
    }

    /**
     * Runs the pending action when the run mode also covers a failed ad.
     */
    protected final void onAdFailed() {
        // In RUN_ON_CLOSED a failure leaves the action pending, and only AdHelper is notified.
        if (getRunMode() == InterstitialRunMode.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdHelper.onInterstitialHandled();
    }

    protected void onAdPrepared(Activity callingActivity) {
    }
}
