package com.mivorio.dev137436.app280188;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The app's ad glue: banners and interstitials over the ad network stand-in, which never has an
 * ad to show.
 */
final class AdHelper {
    private static InterstitialHelperBase interstitial;

    /** Stand-in for the ad network's interstitial: it never loads an ad. */
    static final class NoAdInterstitial extends InterstitialHelperBase {
        @Override
        protected boolean canShowAd(Activity callingActivity) {
            // With isAdLoaded always false, this is false however the enabled flag is set, so no
            // ad ever shows.
            return enabled && isAdLoaded();
        }

        @Override
        protected InterstitialRunMode getRunMode() {
            return AdConfig.INTERSTITIAL_RUN_MODE;
        }

        @Override
        protected boolean isAdLoaded() {
            return false;
        }

        /** Shows only a loaded ad, and there is none. */
        @Override
        protected boolean showAd(Activity callingActivity) {
            return canShowAd(callingActivity);
        }
    }

    static void init(Context context) {
        // The application context is kept in a static, so it outlives the activity that was passed
        // in without holding on to it.
        InterstitialHelperBase.appContext = context.getApplicationContext();
        InterstitialHelperBase.registerAudioReceiver(InterstitialHelperBase.appContext);
        interstitial = new NoAdInterstitial();
    }

    static void setupAds(Activity activity, LinearLayout adLayout) {
        setupAds(activity, adLayout, AdConfig.AdType.NONE, false);
    }

    /** The network has no banner, so the banner's place stays hidden. */
    static void setupAds(Activity activity, LinearLayout adLayout, AdConfig.AdType adType, boolean suppressAdmob) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Called when a screen comes back, so that the next interstitial may show. */
    static void resetInterstitial() {
        if (interstitial != null) {
            interstitial.enabled = true;
        }
    }

    /** Runs the action around an interstitial, as its run mode says. */
    static void runAfterInterstitial(Activity activity, Runnable action) {
        // Asking for an interstitial before init is allowed; the helper is then built from the
        // calling activity's application context.
        if (interstitial == null) {
            init(activity);
        }
        interstitial.show(activity, action);
    }

    static void onInterstitialHandled() {
        // Clears the shared flag so that later interstitials are not held back as if one were
        // still showing.
        InterstitialHelperBase.adShowing = false;
    }
}
