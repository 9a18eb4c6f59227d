// Stand-in for the support library's FragmentActivity: the framework Activity, with the
// support accessors that the app calls.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
