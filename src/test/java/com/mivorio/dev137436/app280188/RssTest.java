/*
 * Robolectric tests of the RSS part of the app. They cover the feed list screen Rss83051, the
 * paged article screen RSSClassicContentActivity, the RssService parser and the FeedContract
 * provider. A loopback HTTP server, set as the HTTP proxy, serves bodies from the files map by
 * path and answers 404 for anything else. Service starts that a screen records are run by hand
 * through onHandleIntent on the test thread. waitFor() idles the main looper until asynchronous
 * loads show their result. OtherFeed is a second feed screen with its own URL, used to check that
 * each screen keeps to its own feed.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
    private static final String FEED = "http://news.example.com/feed.xml";
    /**
     * The first item has every field. The second has only a description, so its other columns are
     * expected to be stored as empty strings.
     */
    private static final String RSS = "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>News</title>"
            + "<item><title>First story</title><link>http://news.example.com/first</link>"
            + "<description>&lt;p&gt;Short &lt;b&gt;text&lt;/b&gt;&lt;/p&gt;</description>"
            + "<content:encoded><![CDATA[<p>Whole text</p>]]></content:encoded>"
            + "<pubDate>Mon, 03 Jun 2024 08:30:00 +0200</pubDate>"
            + "<enclosure url=\"http://news.example.com/first.mp3\" type=\"audio/mpeg\"/>"
            + "<media:thumbnail url=\"http://news.example.com/thumb.png\"/></item>"
            + "<item><description>Only a description</description></item></channel></rss>";
    /**
     * The entry's published time carries a +01:00 offset and differs from its updated time. The
     * stored date of 2024-06-04 09:00:00 shows that published is the one used, converted to UTC.
     */
    private static final String ATOM = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Log</title>"
            + "<entry><title>Entry</title><link rel=\"alternate\" href=\"http://news.example.com/entry\"/>"
            + "<link rel=\"enclosure\" type=\"image/png\" href=\"http://news.example.com/entry.png\"/>"
            + "<updated>2024-06-05T10:00:00Z</updated><published>2024-06-04T10:00:00+01:00</published>"
            + "<summary>Gist</summary><content type=\"xhtml\"><div>Body <b>bold</b></div></content></entry></feed>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Maps a request path to the body served for it. Tests fill it before anything fetches.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body, which is how a missing path gets
            // an empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the body stream ends the exchange, including for a 404.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        // Plain HTTP requests to the example hosts now reach this server, which serves them by
        // path.
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @After
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void listShowsTheFeedSharesAnItemAndOpensIt() throws Exception {
        files.put("/feed.xml", RSS.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 16 by 9 PNG is served at the URL named by the first item's media:thumbnail.
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        files.put("/thumb.png", png.toByteArray());
        // Setting up the screen only records an RssService start, and runStartedService then runs
        // it.
        Rss83051 list = Robolectric.buildActivity(Rss83051.class).setup().get();
        runStartedService();
        ViewGroup rows = list.findViewById(R.id.recycler);
        // The feed's two items give two rows.
        waitFor(() -> rows.getChildCount() == 2);

        View row = rows.getChildAt(0);
        assertEquals("First story", text(row, R.id.title));
        // The description's HTML shows as plain text: "<p>Short <b>text</b></p>" becomes "Short
        // text".
        assertEquals("Short text", text(row, R.id.summary));
        assertTrue(text(row, R.id.date).contains("2024"));
        // The thumbnail loads asynchronously, so the test waits until a bitmap is set.
        waitFor(() -> ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
        row.findViewById(R.id.share).performClick();
        // The started activity carries the send intent in EXTRA_INTENT, as a chooser does.
        Intent shared = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("First story: http://news.example.com/first", shared.getStringExtra(Intent.EXTRA_TEXT));
        rows.getChildAt(1).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), opened.getComponent().getClassName());
        // Clicking row 1 opens the article screen at position 1.
        assertEquals(1, opened.getIntExtra("POSITION", -1));
    }

    @Test
    public void articlesPageBySwipeShareAndGoUp() throws Exception {
        // The new channel's id is read from the URI the provider returns.
        long channel = ContentUris.parseId(resolver.insert(FeedContract.Channels.CONTENT_URI, channel(FEED)));
        // Items are inserted out of date order. The pager shows them newest first, so positions 0,
        // 1 and 2 are Newest, Middle and Older.
        resolver.bulkInsert(FeedContract.Items.CONTENT_URI, new ContentValues[] {
                item(channel, "Older", "2024-06-01 10:00:00"), item(channel, "Newest", "2024-06-03 10:00:00"),
                item(channel, "Middle", "2024-06-02 10:00:00") });
        Intent intent = new Intent(app, RSSClassicContentActivity.class).putExtra("POSITION", 1)
                .putExtra("CHANNELID", channel).putExtra("UP_INTENT", new Intent(app, Rss83051.class));
        RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        ViewPager pager = content.findViewById(R.id.pager);
        // At position 1, with the neighbours kept on each side, all three pages exist.
        waitFor(() -> pager.getChildCount() == 3);
        assertEquals(1, pager.getCurrentItem());

        // A swipe to the left moves from Middle to Older, whose link comes from item() below.
        swipeLeft(content);
        assertEquals(2, pager.getCurrentItem());
        content.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Older: http://news.example.com/Older",
                shadowOf(content).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Rss83051.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void articleMenuOpensForAChannelWithNoItems() throws Exception {
        long channel = ContentUris.parseId(resolver.insert(FeedContract.Channels.CONTENT_URI, channel(FEED)));
        RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class,
                new Intent(app, RSSClassicContentActivity.class).putExtra("CHANNELID", channel)).setup().get();
        // Waits for the adapter's cursor, so the menu is built after the empty channel has loaded.
        waitFor(() -> content.pagerAdapter.getCursor() != null);

        RoboMenu menu = new RoboMenu(content);
        content.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.share));
    }

    /** Going back to a feed screen after another one refreshes its own feed. */
    @Test
    public void aFeedScreenKeepsItsFeedAfterAnother() {
        // Both screens are set up and paused, and the recorded starts are then cleared, so only
        // the start made on resume is checked.
        ActivityController<Rss83051> news = Robolectric.buildActivity(Rss83051.class).setup().pause();
        Robolectric.buildActivity(OtherFeed.class).setup().pause();
        shadowOf(app).clearStartedServices();

        news.resume();
        // The resumed screen asks for its own feed, not OtherFeed's.
        assertEquals(FEED, shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    /** Five minutes after a refresh the feed is loaded again; the menu and the swipe load it anyway. */
    @Test
    public void loadsWhenStaleOrAskedByMenuOrSwipe() {
        ContentValues fresh = channel(FEED);
        // The last update was four minutes ago, inside the five-minute window, so opening the
        // screen starts no load.
        fresh.put("last_update", DateUtils2.format(new Date(System.currentTimeMillis() - 4 * 60000)));
        Uri channel = resolver.insert(FeedContract.Channels.CONTENT_URI, fresh);
        Rss83051 list = Robolectric.buildActivity(Rss83051.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());

        View swipe = list.findViewById(R.id.swipe_container);
        long start = SystemClock.uptimeMillis();
        // A drag of 200 px downward on the swipe container, from y 50 to y 250 over 100 ms, asks
        // for a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, 50, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, 100, 250, 0));
        assertNotNull(shadowOf(app).getNextStartedService());
        // Broadcasts that this feed is done, so the screen treats the load as finished before the
        // next one is asked for.
        feedProcessed();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertNotNull(shadowOf(app).getNextStartedService());
        feedProcessed();

        ContentValues stale = new ContentValues();
        // Six minutes is past the five-minute window, so a load that is not forced still starts
        // the service.
        stale.put("last_update", DateUtils2.format(new Date(System.currentTimeMillis() - 6 * 60000)));
        resolver.update(channel, stale, null, null);
        list.loadFeed(false);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void parsesRssAndAtomItemsWithWhatTheyHave() throws Exception {
        files.put("/feed.xml", RSS.getBytes(StandardCharsets.UTF_8));
        files.put("/atom.xml", ATOM.getBytes(StandardCharsets.UTF_8));
        // Loading the same feed twice into channel 1 still leaves two items, so a reload does not
        // duplicate rows.
        runService(FEED, 1);
        runService(FEED, 1);
        runService("http://news.example.com/atom.xml", 2);

        try (Cursor rss = items(1)) {
            assertEquals(2, rss.getCount());
            rss.moveToFirst();
            // The pubDate of 08:30 at +0200 is stored as 06:30 in UTC. The escaped description is
            // unescaped once into markup, the CDATA content is kept as is, and RSS gives no
            // summary.
            assertRow(rss, "First story", "http://news.example.com/first", "<p>Short <b>text</b></p>", "<p>Whole text</p>",
                    "", "2024-06-03 06:30:00", "http://news.example.com/first.mp3", "http://news.example.com/thumb.png");
            rss.moveToNext();
            assertRow(rss, "", "", "Only a description", "", "", "", "", "");
        }
        try (Cursor atom = items(2)) {
            atom.moveToFirst();
            // The XHTML content is flattened to its text. The image enclosure link becomes the
            // thumb, and media_link stays empty.
            assertRow(atom, "Entry", "http://news.example.com/entry", "", "Body bold", "Gist", "2024-06-04 09:00:00", "",
                    "http://news.example.com/entry.png");
        }
        // The refresh time is kept under the channel id as a string key.
        assertEquals("refresh date kept", true,
                app.getSharedPreferences(RssService.REFRESH_DATES, 0).contains("2"));
    }

    @Test
    public void reportsTheEndOfAFetchThatFails() {
        // The path is not in files, so the server answers 404.
        runService("http://news.example.com/missing.xml", 3);

        // Even a failed fetch sends FEED_PROCESSED, as the second broadcast recorded.
        assertEquals(RssService.FEED_PROCESSED, shadowOf(app).getBroadcastIntents().get(1).getAction());
        try (Cursor none = items(3)) {
            assertEquals(0, none.getCount());
        }
    }

    @Test
    public void channelInsertReturnsTheStoredChannel() {
        // Inserting a channel with the same link again returns the URI already stored, while a
        // different link gives a different one.
        Uri first = resolver.insert(FeedContract.Channels.CONTENT_URI, channel(FEED));

        assertEquals(first, resolver.insert(FeedContract.Channels.CONTENT_URI, channel(FEED)));
        assertTrue(!first.equals(resolver.insert(FeedContract.Channels.CONTENT_URI, channel("http://other.example.com/"))));
    }

    private void runService(String url, long channel) {
        // The channel id decides which channel_id the parsed items are stored under.
        Intent intent = new Intent(app, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", channel)
                .putExtra("MEDIA_SUPPORT", true);
        // Calls onHandleIntent directly, so the feed is fetched and stored before this returns.
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
    }

    private void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        // Delivers what the service posted or broadcast to the main thread, so the list can
        // update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void feedProcessed() {
        app.sendBroadcast(new Intent(RssService.FEED_PROCESSED).putExtra("URL", FEED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void swipeLeft(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Drags from 80% to 20% of the window width at mid height. A width of 480, for example,
        // gives a drag from 384 to 96.
        float y = root.getHeight() / 2f, from = root.getWidth() * 0.8f, to = root.getWidth() * 0.2f;
        long start = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    private Cursor items(long channel) {
        // Returns every column of the channel's items, in the provider's default order.
        return resolver.query(FeedContract.Items.CONTENT_URI, null, "channel_id = ?", new String[] { Long.toString(channel) }, null);
    }

    private static void assertRow(Cursor row, String... expected) {
        // Gives the order in which assertRow expects its values. Each failure message names the
        // column that differs.
        String[] columns = { "title", "link", "description", "content", "summary", "pubdate", "media_link", "thumb" };
        for (int i = 0; i < columns.length; i++) {
            assertEquals(columns[i], expected[i], row.getString(row.getColumnIndexOrThrow(columns[i])));
        }
    }

    private static ContentValues channel(String link) {
        ContentValues values = new ContentValues();
        // The link serves as the title as well. Inserts with the same link return the same stored
        // channel.
        values.put("title", link);
        values.put("link", link);
        return values;
    }

    private static ContentValues item(long channel, String title, String pubdate) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channel);
        values.put("title", title);
        values.put("link", "http://news.example.com/" + title);
        values.put("pubdate", pubdate);
        return values;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each
        // time. The final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A second feed screen, as the app has one per feed. */
    public static class OtherFeed extends RSSActivityBase {
        @Override protected ItemAction getItemAction() { return ItemAction.SHOW_RSS_CONTENT; }
        @Override protected boolean isMediaSupported() { return false; }
        @Override protected FeedAdapter createAdapter() { return new FeedAdapter(this, this, this, false, "16:9"); }
        @Override protected String getAnalyticsType() { return "RSS"; }
        @Override protected String getAnalyticsTitle() { return "Other"; }
        @Override protected void onRefreshDone() { }
        @Override protected void showLoadingState() { }
        @Override protected Class<?> getDetailActivityClass() { return RSSClassicContentActivity.class; }
        @Override protected Intent getUpIntent() { return null; }
        /**
         * This URL differs from FEED, so a screen that picked up this one's feed would fail the
         * resume test.
         */
        @Override protected String getFeedUrl() { return "http://other.example.com/feed.xml"; }
        @Override protected void setContentView() { setContentView(R.layout.rss_main); }
    }
}
