package com.mivorio.dev137436.app280188;

/**
 * Ad settings of this build.
 */
final class AdConfig {
    /**
     * NONE is the only ad type, and setupAds hides the banner for every type anyway.
     */
    enum AdType { NONE }

    /** When an interstitial's follow-up action runs. */
    static final InterstitialRunMode INTERSTITIAL_RUN_MODE = InterstitialRunMode.RUN_ON_CLOSED_OR_FAILED;
}
