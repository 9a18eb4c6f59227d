// Stand-in for the support library's AppCompatActivity: the framework action bar behind the
// support names that the app calls.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    public ActionBar getSupportActionBar() {
        // This builds a new wrapper on each call, while the library reuses one.
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }

    /** Makes the toolbar the screen's action bar; the screen's theme must have none of its own. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
