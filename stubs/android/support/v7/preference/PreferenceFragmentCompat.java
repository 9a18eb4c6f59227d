// Stand-in for the support library's PreferenceFragmentCompat: a fragment that shows its
// preference screen as a list of rows and opens a preference when its row is tapped.
package android.support.v7.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {
    /** The preference manager, made in onCreate before the create hook runs. */
    protected PreferenceManager preferenceManager;
    /** True when a screen is waiting to be bound to the list. */
    protected boolean havePrefs;
    /** True once the list exists, so a new screen is bound at once. */
    protected boolean initDone;
    /** The context the preferences are made in. */
    protected android.content.Context styledContext;
    /** The message that binds the screen to the list. */
    protected static final int MSG_BIND_PREFERENCES = 1;
    protected final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == MSG_BIND_PREFERENCES) {
            bind();
        }
        return true;
    });
    private ListView list;

    /** The create hook: the subclass inflates its preference screen here. */
    public abstract void onCreatePreferences();

    /** Finds the preference with the key on the current screen. */
    public Preference findPreference(String key) {
        return preferenceManager == null || preferenceManager.preferenceScreen == null ? null
                : preferenceManager.preferenceScreen.findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub uses the plain activity. The library wraps it in the preferenceTheme, which it
        // requires.
        styledContext = getActivity();
        preferenceManager = new PreferenceManager();
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(styledContext);
        list.setId(android.R.id.list);
        list.setOnItemClickListener((parent, view, position, id) -> preferenceManager.preferenceScreen.preferences.get(position).onClick());
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePrefs) {
            bind();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(MSG_BIND_PREFERENCES);
        initDone = false;
        list = null;
        super.onDestroyView();
    }

    private void bind() {
        if (list != null && preferenceManager.preferenceScreen != null) {
            list.setAdapter(preferenceManager.preferenceScreen.rows());
        }
    }
}
