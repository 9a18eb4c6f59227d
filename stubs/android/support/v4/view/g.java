// Stand-in for the support library's menu-item helper (obfuscated name g): shows and removes an
// indeterminate progress spinner in place of a menu item while something loads.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {
    private g() {
    }

    /** Stops the progress: the item shows itself again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Starts the progress: an indeterminate spinner stands in the item's place. */
    public static void b(MenuItem item) {
        // A MenuItem does not give out its menu's context, so the spinner is made on the
        // application's.
        ProgressBar progress = new ProgressBar(ActivityThread.currentApplication());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }
}
