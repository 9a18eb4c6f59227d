// Stand-in for the support library's FragmentActivity: the framework Activity, with the
// support accessors that the app calls.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    /** Has the options menu built again. */
    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** Hands the framework what onRetainCustomNonConfigurationInstance keeps. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** What the screen keeps across a configuration change; nothing unless it says. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
