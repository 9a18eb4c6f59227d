/*
 * Runs FileDownloader and AudioCacheService end to end against an HttpServer on the loopback
 * address, which answers every path with a 40000-byte body sent in two 20000-byte halves. A
 * receiver records each broadcast from both components in `seen`, and `actions()` condenses them
 * into one string that tests compare with expected sequences. Started IntentServices are not left
 * to their own workers: `runStartedServices` pulls each started Intent from the shadow
 * application, calls onHandleIntent on this thread, then idles the main looper so the broadcasts
 * reach the receiver. Paths under /slow stall between the halves until `slowGate` opens, which
 * lets a test act while a download is mid-stream.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.mivorio.dev137436.app280188.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** FileDownloader and AudioCacheService against files served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix added to every action and extra name here, and cut off again in actions() and the
     * error checks.
     */
    private static final String P = "com.mivorio.dev137436.app280188.";
    /**
     * Filled in setUp with each index cast to byte, so the bytes cycle through all 256 values.
     * Every download is compared against it in full.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * Broadcast intents in arrival order. Tests clear it between phases so each later assertion
     * sees only that phase's broadcasts.
     */
    private final List<Intent> seen = new ArrayList<>();
    /**
     * Holds each /slow response after its first half. Tests open it once they have acted
     * mid-download, and tearDown opens it in any case.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. The real address and port are read back into
        // `base` after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths under /missing get 404 and everything else gets 200, so a test picks the
            // outcome by the path prefix alone.
            int code = path.startsWith("/missing") ? 404 : 200;
            // Only /page answers text/html, which the downloader refuses in the error test; all
            // other paths claim audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // The 200 answer declares the full 40000 bytes up front, so the downloader can report
            // TOTAL_BYTES while the body is still arriving. The -1 for a 404 means no body is
            // sent.
            exchange.sendResponseHeaders(code, code == 404 ? -1 : SONG.length);
            if (code == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(SONG, 0, 20000);
                    // The flush pushes the first half out before any wait, so a /slow download
                    // reports progress while it stalls.
                    out.flush();
                    // The timeout bounds the stall at five seconds even if no test opens the gate.
                    if (path.startsWith("/slow")) slowGate.await(5, TimeUnit.SECONDS);
                    out.write(SONG, 20000, 20000);
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so an interrupt is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
            exchange.close();
        });
        server.start();
        // Ends with a slash so tests append a relative path such as "song.mp3".
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        IntentFilter filter = new IntentFilter();
        // Thirteen actions, five from the downloader and eight from the cache. A broadcast outside
        // this list is never recorded.
        for (String a : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"}) {
            filter.addAction(P + a);
        }
        // Delivery runs on the main looper, which is why every helper that runs code follows it
        // with idle().
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Opening the gate lets a handler still waiting on /slow finish its response before the
        // server stops.
        slowGate.countDown();
        server.stop(0);
    }

    @Test
    public void fileDownloaderWritesIntoAFolderWithProgress() throws Exception {
        // TO_PATH names a folder here. The file name comes from the URI's last segment, so the
        // data lands in song.mp3.
        File folder = app.getExternalFilesDir(null);
        runDownloader(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "music/song.mp3")
                .putExtra(P + "extra.TO_PATH", folder.getPath()));

        File file = new File(folder, "song.mp3");
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // actions() folds every run of PROGRESS into one, so this holds however many progress
        // broadcasts the 40000 bytes produced.
        assertEquals("FD.DOWNLOADING FD.PROGRESS FD.DOWNLOADED", actions());
        // Second to last is the final PROGRESS broadcast, which must report all 40000 of the
        // declared 40000 bytes.
        Intent last = seen.get(seen.size() - 2);
        assertEquals(40000L, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(40000L, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // DOWNLOADED reports the full file path, not the folder that was passed in.
        assertEquals(file.getPath(), seen.get(seen.size() - 1).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void fileDownloaderKeepsAnExistingFileWhenOverwriteIsFalse() throws Exception {
        // A three-byte file already sits at the target. With OVERWRITE false the downloader must
        // send only DOWNLOADED and leave those bytes alone.
        File file = new File(app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        runDownloader(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "song.mp3")
                .putExtra(P + "extra.TO_PATH", file.getPath()).putExtra(P + "extra.OVERWRITE", false));

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertEquals("FD.DOWNLOADED", actions());
    }

    @Test
    public void cacheServiceDownloadsAnswersAlreadyInCacheAndDeletes() throws Exception {
        // Only created: commands are sent by calling onStartCommand directly, and the downloader
        // it starts runs through runStartedServices.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "episode1.mp3";
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true), 0, 1);
        // Runs the FileDownloader that the DOWNLOAD command queued. STATUS:QUEUED has already been
        // broadcast before this.
        runStartedServices();

        String path = service.getFilePath(uri);
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        // The cache's own DOWNLOADING and DOWNLOADED follow FD.DOWNLOADED, each preceded by its
        // status change.
        assertEquals("STATUS:QUEUED FD.DOWNLOADING FD.PROGRESS FD.DOWNLOADED STATUS:DOWNLOADING DOWNLOADING"
                + " STATUS:DOWNLOADED DOWNLOADED", actions());
        // The AUTOPLAY flag from the DOWNLOAD command is carried through to the final DOWNLOADED
        // broadcast.
        assertTrue(last().getBooleanExtra(P + "extra.AUTOPLAY", false));

        seen.clear();
        // A second request for a cached URI starts no downloader. It answers STATUS:READY and
        // ALREADY_IN_CACHE with the same path.
        service.startDownload(uri, false, false);
        idle();
        assertEquals("STATUS:READY ALREADY_IN_CACHE", actions());
        assertEquals(path, last().getStringExtra(P + "extra.TO_PATH"));

        seen.clear();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // offline: a local delete
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        // Polls rather than idling once, so DELETED can arrive after any number of loop turns.
        waitFor(() -> actions().contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cacheServiceSavesLoadsAndSwitchesItsCacheFile() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // loadCache queues an AudioCacheLoader, which the next line runs; that gives the first
        // LOADED.
        service.loadCache("first.dat");
        runStartedServices();
        // The state change alone broadcasts STATUS:PAUSED. The path and availability set next
        // broadcast nothing the receiver hears.
        service.setItemState("http://a.example.com/1.mp3", 5000, CacheState.PAUSED);
        service.setFilePath("http://a.example.com/1.mp3", "/cache/1.mp3");
        service.setAvailable("http://a.example.com/1.mp3", true);

        // Switching writes the current items out (SAVED) before reading second.dat (LOADED), so
        // the item set above is gone afterwards.
        service.switchCacheFile("second.dat");
        runStartedServices();
        assertEquals("LOADED STATUS:PAUSED SAVED LOADED", actions());
        assertFalse(service.hasItem("http://a.example.com/1.mp3"));
        service.setPosition("http://b.example.com/2.mp3", 700);
        // The position set after the switch is found in second.dat at the end, so destroying the
        // service must save the current file through a started service run here.
        controller.destroy();
        runStartedServices();

        // A fresh service reads first.dat back, and all four fields written before the switch must
        // survive.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.loadCache("first.dat");
        runStartedServices();
        CacheItem item = service.getItem("http://a.example.com/1.mp3");
        assertEquals(CacheState.PAUSED, item.state);
        assertEquals(5000, item.position);
        assertEquals("/cache/1.mp3", item.filePath);
        assertTrue(item.available);
        service.switchCacheFile("second.dat");
        runStartedServices();
        assertEquals(700, service.getPosition("http://b.example.com/2.mp3"));
    }

    @Test
    public void cacheServiceCancelsARunningDownload() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "slow.mp3";
        // The queued download is not run on this thread, because onHandleIntent would block here
        // on the stalled /slow response.
        service.startDownload(uri, false, false);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // startCommand hands the intent to the service's worker, so the download runs elsewhere
        // while this thread waits for the first progress.
        downloader.startCommand(0, 1);
        waitFor(() -> actions().contains("FD.PROGRESS"));
        assertEquals(CacheState.DOWNLOADING, service.getStatus(uri));

        service.cancelDownload(uri);
        // cancelDownload starts FileDownloader again with a cancel intent. It is delivered to the
        // same instance that is still downloading.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // Destroying the service before the stalled transfer resumes is what the expected
        // broadcast order depends on.
        downloader.destroy(); // as Android does with a started service that stopped itself
        // Releases the second half, so the worker's blocked read returns and the download can end
        // as cancelled.
        slowGate.countDown();
        // Expected ending: an FD.CANCELLED on each side of STATUS:CANCELLED.
        waitFor(() -> actions().endsWith("FD.CANCELLED STATUS:CANCELLED FD.CANCELLED"));
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        // Neither the final file nor the temporary one may remain after a cancel.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
    }

    /** A cancel for another download than the running one is no request of its own. */
    @Test
    public void fileDownloaderTakesACancelForAnotherDownloadAsNoRequest() throws Exception {
        File folder = app.getExternalFilesDir(null);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "slow.mp3").putExtra(P + "extra.TO_PATH", folder.getPath())).create();
        downloader.startCommand(0, 1);
        waitFor(() -> actions().contains("FD.PROGRESS"));
        // The cancel names a URI that is not downloading. It must not stop the running download or
        // send CANCELLED.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "other.mp3")).startCommand(0, 2);
        // Queued behind the slow download, so it starts only once that one has finished.
        downloader.withIntent(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "song.mp3")
                .putExtra(P + "extra.TO_PATH", folder.getPath())).startCommand(0, 3);
        slowGate.countDown();
        // Waits for both downloads, then checks the full sequence so no CANCELLED slipped in
        // between.
        waitFor(() -> actions().endsWith("FD.DOWNLOADED FD.DOWNLOADING FD.PROGRESS FD.DOWNLOADED"));
        assertEquals("FD.DOWNLOADING FD.PROGRESS FD.DOWNLOADED FD.DOWNLOADING FD.PROGRESS FD.DOWNLOADED", actions());
    }

    /** A refused text/html answer and an HTTP failure reach the screens as ERROR_MESSAGE, for the FILE. */
    @Test
    public void downloadErrorsReachTheScreensAsErrorMessage() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // /page is answered as text/html, so the download fails with a content-type message and
        // leaves no file behind.
        service.startDownload(base + "page.mp3", false, false);
        runStartedServices();
        assertEquals(CacheState.ERROR, service.getStatus(base + "page.mp3"));
        assertEquals("AudioCache.broadcast.ERROR", last().getAction().substring(P.length()));
        assertEquals("Unacceptable content-type.", last().getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(new File(service.getFilePath(base + "page.mp3")).exists());

        service.startDownload(base + "missing.mp3", false, false);
        runStartedServices();
        assertEquals("AudioCache.broadcast.ERROR", last().getAction().substring(P.length()));
        // The 404 reaches the screens as status code plus reason text. FILE names the requested
        // URI.
        assertEquals("HTTP 404 Not Found", last().getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(base + "missing.mp3", last().getStringExtra(P + "extra.FILE"));
    }

    // --- helpers ---

    private void runDownloader(Intent intent) {
        // Runs the download synchronously, then idles so its broadcasts are delivered before the
        // caller asserts.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /** Runs the IntentServices the code started, on this thread, as their worker would. */
    private void runStartedServices() {
        Intent intent;
        // Loops until nothing is left, so a service started by one run here is also run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else {
                // Any component that is neither downloader nor saver is taken to be
                // AudioCacheLoader.
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            }
            idle();
        }
    }

    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 polls, 10 ms apart, about five seconds in all. Each poll idles the main looper
        // so broadcasts from other threads get delivered; the final assert fails if the condition
        // never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        return seen.get(seen.size() - 1);
    }

    /** The broadcasts seen: FD.X from the downloader, X from the cache, runs of progress as one. */
    private String actions() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : seen) {
            String action = intent.getAction().substring(P.length())
                    .replace("FileDownloader.broadcast.", "FD.").replace("AudioCache.broadcast.", "");
            // A status change appears as STATUS:<value>, for example STATUS:QUEUED.
            if (action.equals("STATUS_CHANGE")) action = "STATUS:" + intent.getStringExtra(P + "extra.STATUS");
            text.append(text.length() > 0 ? " " : "").append(action);
        }
        // Folds consecutive "FD.PROGRESS " entries into one, so "FD.PROGRESS FD.PROGRESS
        // FD.DOWNLOADED" becomes "FD.PROGRESS FD.DOWNLOADED".
        return text.toString().replaceAll("(FD.PROGRESS )+", "FD.PROGRESS ");
    }
}
