// Stand-in for the support library's MenuItemCompat (obfuscated name): collapses (a) and expands
// (b) a menu item's action view.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
