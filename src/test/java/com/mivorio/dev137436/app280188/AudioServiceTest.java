/*
 * Drives AudioService with start commands built the way the screens build them, and checks the
 * broadcasts it sends and the state it keeps. ShadowMediaPlayer reports every source as 60000 ms
 * long with no preparation delay, so idling the main looper past 60 seconds plays a track to its
 * end. A bind to AudioCacheService is answered with a ServiceBinder over an in-memory
 * AudioCacheMap, so tests seed cached paths directly and read back the positions the service
 * saves. Each test starts from PlaylistTest's three-track playlist, set on a freshly created
 * service.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by its actions, as the screens start it, and the broadcasts it sends. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * One string per broadcast: the state name for STATE_CHANGED, "TRACK_CHANGED <index>", or
     * "ERROR <message>".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The full STATE_CHANGED intents, kept for their extras. Index 0 after a PLAY is Preparing and
     * index 1 is Playing.
     */
    private final List<Intent> states = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final AudioCacheMap cache = new AudioCacheMap();
    /**
     * Raised before each command, so every start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // MediaInfo(60000, 0): a duration of 60000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev137436.app280188.broadcast." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().replace("com.mivorio.dev137436.app280188.broadcast.", "");
                if (action.equals("STATE_CHANGED")) {
                    states.add(intent);
                    action = intent.getStringExtra(AudioService.EXTRA_STATE);
                } else if (action.equals("TRACK_CHANGED")) {
                    action += " " + intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1);
                } else {
                    action += " " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                }
                heard.add(action);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Any bind with this START intent gets the binder wrapping `cache`, so the service and the
        // tests share one map.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev137436.app280188.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<AudioCache>(cache));
        playlist = PlaylistTest.threeTracks();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        // Idling lets the bind callbacks run before the first command.
        ShadowLooper.idleMainLooper();
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent("com.mivorio.dev137436.app280188.audio.action." + action);
        // -1 means the command carries no track index.
        if (trackIndex != -1) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling delivers the broadcasts and player callbacks the command posted before the test
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playsPausesSkipsAndStopsInTheForeground() {
        command("PLAY", 0);
        assertEquals("[TRACK_CHANGED 0, Preparing, Playing]", heard.toString());
        assertEquals("a", ((AudioItem) states.get(1).getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).title);
        // Playing puts the service in the foreground with a notification, and STOP at the end
        // removes it.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        heard.clear();
        command("PAUSE", -1);
        command("NEXT", -1);
        command("STOP", -1);
        assertEquals("[Paused, TRACK_CHANGED 1, Preparing, Playing, Stopped]", heard.toString());
        assertEquals(1, service.currentIndex);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once stopped, the service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aFinishedTrackGoesOnAsTheRepeatModeSays() {
        // With MANUAL loading, track 1 running past its 60 seconds leaves playback Stopped.
        playlist.loadMode = Playlist.LoadMode.MANUAL;
        command("PLAY", 1);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // With ALL_TRACKS, finishing the last track (index 2) wraps to index 0 and starts
        // preparing it.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("PLAY", 2);
        heard.clear();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("[TRACK_CHANGED 0, Preparing, Playing]", heard.toString());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndStops() {
        // Opening b's URI throws, so PLAY moves to the track and prepares it, then stops and
        // reports an error naming the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://audio.example.com/b.mp3"), new IOException("gone"));
        command("PLAY", 1);
        assertEquals("[TRACK_CHANGED 1, Preparing, Stopped, ERROR Could not play b]", heard.toString());
        // After the failure no player is kept.
        assertFalse(service.hasPlayer());
    }

    @Test
    public void aCachedTrackPlaysFromItsFileAndKeepsItsPosition() throws IOException {
        // A real file, so the cached path points at something that exists and playback is local.
        File file = File.createTempFile("track", ".mp3");
        cache.setFilePath("http://audio.example.com/a.mp3", file.getPath());
        cache.setAvailable("http://audio.example.com/a.mp3", true);
        command("PLAY", 0);
        assertTrue(service.isLocalPlayback());
        // Five seconds of playback give position 5000, which PAUSE writes to the cache under the
        // track's URI.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        command("PAUSE", -1);
        assertEquals(5000, cache.getPosition("http://audio.example.com/a.mp3"));
    }

    @Test
    public void aPauseHandsThePausedItemToTheInterstitialHelper() {
        // The receiver is kept in a static, so a registration on an earlier test's app is dropped.
        InterstitialHelperBase.unregisterAudioReceiver(RuntimeEnvironment.getApplication());
        AdHelper.init(RuntimeEnvironment.getApplication());
        // Set before the pause; the pause must hand over track c and clear the flag again.
        InterstitialHelperBase.awaitingAudioItem = true;
        command("PLAY", 2);
        command("PAUSE", -1);
        assertEquals("c", InterstitialHelperBase.currentAudioItem.title);
        assertFalse(InterstitialHelperBase.awaitingAudioItem);
    }

    @Test
    public void anotherTrackChosenWhileOnePlaysReplacesIt() {
        command("PLAY", 0);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The screens move the playlist's index before they send PLAY.
        playlist.setCurrentIndex(2);
        heard.clear();
        // Replacing a playing track first saves its position, so a's 3 seconds come back as 3000.
        command("PLAY", 2);
        assertEquals("[TRACK_CHANGED 2, Preparing, Playing]", heard.toString());
        assertEquals(3000, cache.getPosition("http://audio.example.com/a.mp3"));
    }
}
