/*
 * Checks under Robolectric which link two store-link classes start: a market: link when launches
 * are unchecked, and an http web link when checking is on and only a browser takes http. Each test
 * reads the link back from the next activity the application was asked to start.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensTheStoreAppLink() {
        // Activities are not checked here, so the first link started is recorded whatever its
        // scheme.
        new Market103290().runIntent(app);

        assertEquals("market://details?id=com.example.app1", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void fallsBackToTheWebLinkWhenNoStoreAppTakesIt() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, web);
        // With checking on, starting an intent that no registered activity resolves throws
        // ActivityNotFoundException, so only the browser's http filter can take a link.
        shadowOf(app).checkActivities(true);

        new Market24336().runIntent(app);

        assertEquals("http://play.google.com/store/apps/developer?id=Example+Developer",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
