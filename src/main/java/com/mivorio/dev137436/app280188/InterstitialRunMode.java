package com.mivorio.dev137436.app280188;

/**
 * When an interstitial's follow-up action runs.
 */
public enum InterstitialRunMode {
    RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED
}
