// Stand-in for the support library's PreferenceManager: inflates preference screens from XML and
// gives the default shared preferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceManager {
    /** The screen in use. */
    public PreferenceScreen preferenceScreen;

    PreferenceManager() {
    }

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the XML's preferences into the given screen, or into the XML's own root screen when
     * none is given, and returns that screen.
     */
    public PreferenceScreen inflateFromResource(Context context, int xmlRes, PreferenceScreen screen) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlRes)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Every tag below the root is added straight to the one screen. The library nests
                // children under their own category or screen.
                if (parser.getDepth() > 1) {
                    screen.add(create(context, parser.getName(), parser));
                } else if (screen == null) {
                    screen = (PreferenceScreen) create(context, parser.getName(), parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot inflate preferences " + xmlRes, e);
        }
        return screen;
    }

    /** A preference of the tag's class; short names are this package's classes. */
    private static Preference create(Context context, String tag, AttributeSet attrs) {
        String name = tag.contains(".") ? tag : PreferenceManager.class.getPackage().getName() + "." + tag;
        try {
            return (Preference) Class.forName(name).getConstructor(Context.class, AttributeSet.class)
                    .newInstance(context, attrs);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown preference " + tag, e);
        }
    }
}
