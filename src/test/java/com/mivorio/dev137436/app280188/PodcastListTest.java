/*
 * Tests the podcast list screen against a local feed server, driving the playlist manager, the
 * cache loader and the audio player through the services the screen starts. startHost must run
 * first in each test: it starts the server, builds the player and cache services, and registers
 * their binders so the screen binds to these instances. runServices drains Robolectric's queue of
 * started services and runs each as Android would. The tests check the listed episodes and their
 * playback rows, that a saved playlist is reused without a second feed request, the repeat and
 * shuffle controls, and that a cached file is still known when the screen comes back.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The podcast list screen with its playlist manager, the player and the cache behind it. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests for the feed, so a test can tell that a later visit read the saved playlist
     * and not the network.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private AudioCacheService cache;
    private int startId;

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void startHost() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the same feed as PlaylistTest, two items with enclosures and one without.
        server.createContext("/feed.xml", exchange -> {
            feedRequests.incrementAndGet();
            byte[] body = PlaylistTest.FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The JVM proxy properties route the manager's HTTP requests to this local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Each media source reports a duration of 60000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding with these actions hands back these instances' binders, so the tests inspect the
        // services the screen uses.
        hand("com.mivorio.dev137436.app280188.audio.action.START", AudioService.class, audio.get().onBind(null));
        hand("com.mivorio.dev137436.app280188.AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
    }

    private void hand(String action, Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
                new ComponentName(app, service), binder);
    }

    /** Runs the playlist manager and the player on the intents started since, as Android would. */
    private void runServices() {
        // Several rounds, because a finished service can start another; for example a loaded
        // playlist can lead to a start of the player.
        for (int round = 0; round < 5; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(Podcast5862_PlaylistManager.class.getName())) {
                    // The manager and the loader run as fresh instances with onHandleIntent on the
                    // test thread; services of any other class are dropped.
                    Robolectric.buildService(Podcast5862_PlaylistManager.class).create().get().onHandleIntent(intent);
                } else if (name.equals(AudioCacheLoader.class.getName())) {
                    Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
                } else if (name.equals(AudioService.class.getName())) {
                    // The one player instance receives each start with a new, rising id.
                    audio.withIntent(intent).startCommand(0, ++startId);
                }
            }
        }
    }

    private static String row(RecyclerView list, int position, int viewId) {
        // The position is a child index, so this reads only rows laid out on screen.
        TextView view = list.getChildAt(position).findViewById(viewId);
        // A hidden view reads as an empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void showsTheFeedsEpisodesPlaysThemAndOpensTheOneTapped() throws Exception {
        startHost();
        Podcast5862 screen = Robolectric.buildActivity(Podcast5862.class).setup().get();
        runServices();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Two rows, because the feed item without an enclosure is left out.
        assertEquals(2, list.getChildCount());
        assertEquals("Two", row(list, 0, R.id.row_title));

        screen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals("Playing", row(list, 0, R.id.row_status));
        screen.findViewById(R.id.next).performClick();
        runServices();
        // After next, the first row's status is hidden and the second row shows "Playing".
        assertEquals("|Playing", row(list, 0, R.id.row_status) + "|" + row(list, 1, R.id.row_status));
        screen.findViewById(R.id.stop).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, audio.get().getPlaybackState());

        list.getChildAt(1).performClick();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast5862_Episode.class.getName(), episode.getComponent().getClassName());
        // The tapped row's position goes to the episode screen as TRACK_INDEX.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        // The playlist was saved: a second visit loads it without asking the feed again.
        Podcast5862 again = Robolectric.buildActivity(Podcast5862.class).setup().get();
        runServices();
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.recycler)).getChildCount());
        // Still one request after the second visit, so the saved playlist was loaded from its
        // file.
        assertEquals(1, feedRequests.get());
    }

    @Test
    public void theIndicatorsSwitchRepeatAndShuffle() throws Exception {
        startHost();
        Podcast5862 screen = Robolectric.buildActivity(Podcast5862.class).setup().get();
        runServices();
        View indicator = screen.findViewById(R.id.indicator_repeat);
        // Three clicks go through repeating one track, repeating all tracks (shown by a toast),
        // and back to off.
        indicator.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getPlaylist().repeatMode);
        indicator.performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        indicator.performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getPlaylist().repeatMode);
        // The menu's choice sets repeating all tracks directly.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
        // One click on the shuffle indicator turns shuffle on and shows a toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.get().getPlaylist().playbackOrder);
    }

    /** On mobile data too: the file is there, whatever the network. */
    @Test
    public void aDownloadIsStillKnownWhenTheListIsOpenedAgain() throws Exception {
        startHost();
        // A connected mobile network, so the check below runs while on mobile data.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Runs AsyncTasks inline, so the cache sync started on return has finished before the
        // assert.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the cache sync, finished before the check
        ActivityController<Podcast5862> list = Robolectric.buildActivity(Podcast5862.class).setup();
        runServices();
        // The screen is stopped while the file is recorded, so only its return can pick up the
        // change.
        list.pause().stop();
        String uri = "http://podcast.example.com/1.mp3";
        // A real temp file, so the recorded path points at a file that exists.
        cache.setFilePath(uri, File.createTempFile("episode", ".mp3").getPath());
        cache.setAvailable(uri, true);

        // Brings the screen back; the file recorded while it was stopped must still count as
        // cached.
        list.restart().start().resume();
        runServices();
        assertTrue(cache.isCached(uri));
    }
}
