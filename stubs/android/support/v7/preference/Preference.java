// Stand-in for the support library's Preference: one row of a preference screen (title and
// summary) bound to a key in the default shared preferences.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    /** The screen that shows this preference, if any. */
    PreferenceScreen screen;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        CharSequence keyText = text(attrs, "key");
        key = keyText == null ? null : keyText.toString();
        title = text(attrs, "title");
        summary = text(attrs, "summary");
    }

    /** Sets the summary shown under the title. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (screen != null) {
            screen.changed();
        }
    }

    /** Called when the row is tapped. */
    void onClick() {
    }

    /** An android: attribute's text, resolving a string reference. */
    CharSequence text(AttributeSet attrs, String name) {
        int res = attrs.getAttributeResourceValue(ANDROID, name, 0);
        return res != 0 ? context.getText(res) : attrs.getAttributeValue(ANDROID, name);
    }
}
