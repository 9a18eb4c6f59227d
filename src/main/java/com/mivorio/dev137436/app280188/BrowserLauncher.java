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
        // The prefix makes the suffix parse as a URI. For example, "details?id=a.b" gives "a.b".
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

    /** True for a web address that an app shows: a store page or a YouTube video. */
    static boolean isSpecialUrl(String url) {
        return appUri(url) != null;
    }

    /** Opens a special web address in its app; false when no app takes it. */
    static boolean handleSpecialUrl(Context context, String url) {
        // Expects an address that isSpecialUrl accepts.
        try {
            view(context, appUri(url));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the address in the browser; ActivityNotFoundException when there is none. */
    static void openInBrowser(Context context, String url) {
        view(context, url);
    }

    /** The app link for a store page or a YouTube video address; null for any other. */
    private static String appUri(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Only http and https addresses are mapped.
        if (host == null || !"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            return null;
        }
        if (host.equals("play.google.com") && path.startsWith("/store/apps/")) {
            String query = uri.getEncodedQuery();
            return "market://" + path.substring("/store/apps/".length()) + (query == null ? "" : "?" + query);
        }
        String video = host.matches("(www\\.|m\\.)?youtube\\.com") && path.equals("/watch") ? uri.getQueryParameter("v")
                : host.equals("youtu.be") && path.length() > 1 ? path.substring(1) : null;
        return video == null ? null : "vnd.youtube:" + video;
    }

    private static void view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
