// Stand-in for the support library's FragmentActivity: the framework Activity, with the
// support accessors that the app calls.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager fragmentManager;
    private LoaderManager loaderManager;

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(getFragmentManager());
        }
        return fragmentManager;
    }

    public LoaderManager getSupportLoaderManager() {
        if (loaderManager == null) {
            loaderManager = new LoaderManager();
        }
        return loaderManager;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loaders end on every destroy; the support library keeps them across a configuration
        // change.
        if (loaderManager != null) {
            loaderManager.destroy();
        }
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
