/*
 * Robolectric tests of the podcast preferences screen. The first test opens the play-mode row's
 * choice dialog and picks the second option. It then checks that the row's summary and the stored
 * mode both change. The second test checks that a context with no stored choice reads as the
 * stream mode.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingAPlayModeShowsItAsTheSummaryAndKeepsIt() {
        PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        // Runs the posted main-thread work so the preference list has its rows before child 0 is
        // read.
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals("Stream", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second choice in the dialog, which this test expects to mean
        // downloading first.
        dialog.getListView().performItemClick(null, 1, 1);
        // Lets the change reach the list so the row's summary is redrawn before it is checked.
        ShadowLooper.idleMainLooper();

        assertEquals("Download, then play", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
    }

    @Test
    public void anUnsetPlayModeIsStream() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }
}
