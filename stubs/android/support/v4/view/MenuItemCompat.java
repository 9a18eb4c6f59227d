// Stand-in for the support library's MenuItemCompat: collapses and expands a menu item's action
// view.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
