/*
 * Opens Custompage462236 the way a user does, clicking the launcher list's second row and building
 * the activity that click started. Robolectric's WebView shadow is then used to call the page's
 * listeners and clients directly and read back what the view loaded and which activities were
 * started. One test covers loading, refresh, file downloads, location requests and the back key;
 * the other routes each kind of link.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomPageTest {

    /**
     * Position 1 and id 1 pick the second row. setup() runs the activity through create, start and
     * resume so the WebView is configured.
     */
    private static Custompage462236 openPage() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, 1, 1);
        return Robolectric.buildActivity(Custompage462236.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    @Test
    public void loadsTheConfiguredPageAndAnswersItsRequests() {
        Custompage462236 page = openPage();
        WebView web = page.findViewById(R.id.webView1);
        assertEquals("http://page.example.com/index.html", shadowOf(web).getLastLoadedUrl());

        // The refresh menu item reloads the WebView once.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // A download is handed to another app: the started intent carries the URL as data and the
        // MIME type as type.
        shadowOf(web).getDownloadListener().onDownloadStart("http://page.example.com/a.pdf", "", "", "application/pdf", 9);
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals("http://page.example.com/a.pdf", viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());

        // Starts true, so the assert below passes only if the callback was called with allow set
        // to false.
        boolean[] answer = {true};
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://page.example.com",
                (origin, allow, retain) -> answer[0] = allow);
        assertFalse(answer[0]);

        shadowOf(web).pushEntryToHistory("http://page.example.com/index.html");
        shadowOf(web).pushEntryToHistory("http://page.example.com/next.html");
        // With two history entries, back on key-down goes back one page; the key-up that follows
        // neither navigates nor finishes.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("http://page.example.com/index.html", web.getUrl());
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isFinishing());
        // At the first entry there is no history left, so this back press finishes the activity.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void sendsEachKindOfLinkWhereItBelongs() {
        Custompage462236 page = openPage();
        WebView web = page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each row: link, expected action, expected data. A store web link becomes a market: link,
        // and a mobile watch link becomes vnd.youtube: with the v value.
        String[][] links = {
                {"tel:5550100", Intent.ACTION_DIAL, "tel:5550100"},
                {"geo:0,0?q=Main", Intent.ACTION_VIEW, "geo:0,0?q=Main"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
                {"http://play.google.com/store/apps/details?id=com.example.b", Intent.ACTION_VIEW, "market://details?id=com.example.b"},
                {"https://m.youtube.com/watch?v=xyz", Intent.ACTION_VIEW, "vnd.youtube:xyz"},
                {"http://other.example.com/", Intent.ACTION_VIEW, "http://other.example.com/"},
        };
        for (String[] link : links) {
            // true means the WebView does not load the link itself; an activity is started
            // instead.
            assertTrue(link[0], client.shouldOverrideUrlLoading(web, link[0]));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }

        // A local asset link also returns true but is loaded in the same WebView, with no activity
        // started.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/Custompage462236/a.html"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("file:///android_asset/Custompage462236/a.html", shadowOf(web).getLastLoadedUrl());

        // With no app to take them, a tel: link tells so and a store page loads in place.
        shadowOf(page.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5550100"));
        assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        // The store link is still claimed, and with no app to take it the WebView loads the
        // original URL itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://play.google.com/store/apps/details?id=com.example.c"));
        assertEquals("http://play.google.com/store/apps/details?id=com.example.c", shadowOf(web).getLastLoadedUrl());
    }
}
