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
    protected PreferenceManager a_4;
    /** True when a screen is waiting to be bound to the list. */
    protected boolean b;
    /** True once the list exists, so a new screen is bound at once. */
    protected boolean c_3;
    /** The context the preferences are made in. */
    protected android.content.Context d_3;
    /** Message 1 binds the screen to the list. */
    protected final Handler e = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1) {
            bind();
        }
        return true;
    });
    private ListView list;

    /** The create hook: the subclass inflates its preference screen here. */
    public abstract void a();

    /** Finds the preference with the key on the current screen. */
    public Preference a(String key) {
        return a_4 == null || a_4.c_3 == null ? null : a_4.c_3.b(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager();
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(d_3);
        list.setId(android.R.id.list);
        list.setOnItemClickListener((parent, view, position, id) -> a_4.c_3.preferences.get(position).onClick());
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            bind();
        }
        c_3 = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        c_3 = false;
        list = null;
        super.onDestroyView();
    }

    private void bind() {
        if (list != null && a_4.c_3 != null) {
            list.setAdapter(a_4.c_3.rows());
        }
    }
}
