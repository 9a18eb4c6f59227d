// Stand-in for the analytics agent: it records its settings and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;

public final class a {
    static String version;
    static boolean initialized;

    /** The agent's builder settings, filled in field by field before init. */
    public static final class a_2 {
        public static FlurryAgentListener a;
        public boolean b;
        public int c;
        public long d = 10000L;
        public boolean e = true;
        public boolean f;
        public boolean g = true;
        public int h;
    }

    public static void a(String agentVersion) {
        version = agentVersion;
    }

    public static void a(FlurryAgentListener listener, boolean logEnabled, int logLevel,
            long continueSessionMillis, boolean captureExceptions, boolean pulseEnabled,
            boolean reportLocation, int performanceMetrics, Context context, String apiKey) {
        initialized = true;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    public static void b(Context context) {
        initialized = false;
    }
}
