// Stand-in for the support library's ListPreference: a tap offers its entries in a dialog and
// stores the chosen entry's value under the key.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import java.util.Arrays;

public class ListPreference extends Preference {
    final CharSequence[] entries;
    final CharSequence[] entryValues;
    final CharSequence defaultValue;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID, "entries", 0));
        entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID, "entryValues", 0));
        defaultValue = text(attrs, "defaultValue");
    }

    /** The entry of the stored value (or of the default when none is stored); null if none matches. */
    public CharSequence getEntry() {
        int index = index();
        return index < 0 ? null : entries[index];
    }

    int index() {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, defaultValue == null ? null : defaultValue.toString());
        return Arrays.asList(entryValues).indexOf(value);
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, index(), (dialog, which) -> {
                    dialog.dismiss();
                    // The value is written directly. The library first runs the change listener,
                    // then sets the value and refreshes the row.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(key, entryValues[which].toString()).apply();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
