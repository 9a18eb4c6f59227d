package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the framework's connectivity service about the active network, through the application
 * context that MivorioApplication keeps; the answer is false before the application started.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = MivorioApplication.getAppContext();
        // Before MivorioApplication holds a context there is nothing to ask, so callers see
        // offline.
        if (context == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /** True when a network is connected. */
    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        // A network that is still connecting counts as offline.
        return info != null && info.isConnected();
    }
}
