// Stand-in for the support library's PreferenceScreen: the preferences inflated from an XML
// resource, shown as list rows.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {
    final List<Preference> preferences = new ArrayList<>();
    /** The rows of the list the screen is bound to, or null. */
    BaseAdapter rows;

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Detaches the screen from the list it was shown in. */
    public void onDetached() {
        rows = null;
    }

    /** Finds the preference with the key. */
    public Preference findPreference(String key) {
        // This stub searches only direct entries. The library also searches inside nested groups.
        for (Preference preference : preferences) {
            if (preference.key != null && preference.key.equals(key)) {
                return preference;
            }
        }
        return null;
    }

    void add(Preference preference) {
        preference.screen = this;
        preferences.add(preference);
    }

    void changed() {
        if (rows != null) {
            rows.notifyDataSetChanged();
        }
    }

    /** Rows of title and summary, one a preference. */
    BaseAdapter rows() {
        rows = new BaseAdapter() {
            @Override
            public int getCount() {
                return preferences.size();
            }

            @Override
            public Preference getItem(int position) {
                return preferences.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = LayoutInflater.from(parent.getContext())
                            .inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                Preference preference = preferences.get(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
                TextView summary = row.findViewById(android.R.id.text2);
                summary.setText(preference.summary);
                summary.setVisibility(preference.summary == null || preference.summary.length() == 0
                        ? View.GONE : View.VISIBLE);
                return row;
            }
        };
        return rows;
    }
}
