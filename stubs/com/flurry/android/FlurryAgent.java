// Stand-in for the analytics agent: it records its settings and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    static String versionName;
    static boolean initialized;

    /** The agent's builder settings, filled in field by field before init. */
    public static final class Builder {
        public static FlurryAgentListener listener;
        public boolean logEnabled;
        public int logLevel;
        public long continueSessionMillis = 10000L;
        public boolean captureUncaughtExceptions = true;
        public boolean pulseEnabled;
        public boolean reportLocation = true;
        public int performanceMetrics;
    }

    public static void setVersionName(String name) {
        versionName = name;
    }

    public static void init(FlurryAgentListener listener, boolean logEnabled, int logLevel,
            long continueSessionMillis, boolean captureUncaughtExceptions, boolean pulseEnabled,
            boolean reportLocation, int performanceMetrics, Context context, String apiKey) {
        initialized = true;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    public static void onEndSession(Context context) {
        initialized = false;
    }
}
