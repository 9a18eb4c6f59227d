package com.mivorio.dev137436.app280188;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in the apps that handle them, or in the browser.
 */
final class BrowserLauncher {
    /** This build is for the Play Store, not for Amazon's store. */
    static boolean isAmazonStore() {
        return false;
    }

    /** This build is not for an alternate store. */
    static boolean isAlternateStore() {
        return false;
    }

    /** The package named by a store link's id parameter; "" when there is none. */
    static String getAmazonAppCode(String linkSuffix) {
        Uri uri = Uri.parse("market://" + linkSuffix);
        String id = uri.getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** An alternate store has no address for a link in this build. */
    static String getAlternateStoreUrl(Context context, String linkSuffix) {
        return null;
    }

    /** Opens the app link, or the web address when no app takes the link. */
    static void openLink(Context context, String appUri, String webUrl) {
        try {
            view(context, appUri);
        } catch (ActivityNotFoundException e) {
            view(context, webUrl);
        }
    }

    /** Opens the web address in the browser. */
    static void openInBrowser(Context context, String url) {
        view(context, url);
    }

    private static void view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
