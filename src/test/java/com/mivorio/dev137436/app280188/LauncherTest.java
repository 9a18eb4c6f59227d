/*
 * Starts the launcher activity under Robolectric and checks its list: seven entries with "More
 * Apps" last, a tap on position 1 starting the Custompage462236 activity, and a tap on the last
 * entry starting an intent whose data is a market developer URI.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheEntriesAndOpensTheOneTapped() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.findViewById(R.id.list);
        assertEquals(7, list.getCount());
        assertEquals("More Apps", list.getItemAtPosition(6));

        // Each getNextStartedActivity call takes the oldest started intent from the shadow's
        // queue, so the two checks read the two taps' intents in order.
        list.performItemClick(null, 1, 1);
        assertEquals(Custompage462236.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        list.performItemClick(null, 6, 6);
        assertEquals("market://developer?id=Example+Developer",
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }
}
