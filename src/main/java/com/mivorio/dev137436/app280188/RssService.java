/*
 * Runs one feed refresh per intent on the IntentService worker thread. onHandleIntent announces
 * the start, and fetch opens the HTTP connection and passes the stream to parse. parse walks the
 * XML events and builds one row per item or entry, handing each child element to readField, which
 * uses readText and putEnclosure. The rows are stamped with the channel id and one shared
 * timestamp, inserted in bulk and optionally used to prune older rows, and that same timestamp
 * becomes the channel's refresh date. Any failure is logged, and the finishing broadcast still
 * goes out.
 */
package com.mivorio.dev137436.app280188;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches a feed (RSS 2.0 or Atom) and stores its items under the channel. Started with URL,
 * CHANNEL_ID, MEDIA_SUPPORT (keep the items' media links) and REMOVE_ITEMS_NOT_IN_FEED. It
 * broadcasts FEED_STARTING, then FEED_PROCESSED when done, whether the fetch worked or not; after
 * a fetch that worked, the refresh date is kept under the channel's id in RssRefreshDates.
 */
public class RssService extends IntentService {
    /**
     * Actions of the two broadcasts; each is sent only to this package and carries the feed URL in
     * its URL extra.
     */
    static final String FEED_STARTING = "com.mivorio.dev137436.app280188.intent.action.FEED_STARTING";
    static final String FEED_PROCESSED = "com.mivorio.dev137436.app280188.intent.action.FEED_PROCESSED";
    /**
     * Name of the SharedPreferences file that maps a channel id, written as a decimal string, to
     * the stamp of its last successful refresh.
     */
    static final String REFRESH_DATES = "com.mivorio.dev137436.app280188.RssRefreshDates";
    /**
     * Media RSS namespace; its elements are recognised by namespace rather than by prefix, which
     * works because parse turns namespace processing on.
     */
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Becomes -1 when the extra is absent, and the rows and refresh date are then stored under
        // -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1L);
        sendBroadcast(new Intent(FEED_STARTING).setPackage(getPackageName()).putExtra("URL", url));
        try {
            List<ContentValues> items = fetch(url, intent.getBooleanExtra("MEDIA_SUPPORT", false));
            // One stamp serves the whole run, so every row written now carries the same
            // last_update and the prune below can tell these rows from older ones.
            String now = DateUtils2.getNowString();
            for (ContentValues item : items) {
                item.put("channel_id", channelId);
                item.put("last_update", now);
            }
            // An empty feed still reaches this point and inserts an empty array.
            getContentResolver().bulkInsert(FeedContract.Items.CONTENT_URI, items.toArray(new ContentValues[0]));
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // Removes this channel's rows stamped before this run; the rows just written carry
                // exactly now, so they stay, and the ordering follows the text of the stored
                // stamps.
                getContentResolver().delete(FeedContract.Items.CONTENT_URI, "channel_id = ? AND last_update < ?",
                        new String[] { Long.toString(channelId), now });
            }
            // Reached only when nothing above threw, so a failed fetch leaves the previous refresh
            // date in place.
            getSharedPreferences(REFRESH_DATES, Context.MODE_PRIVATE).edit()
                    .putString(Long.toString(channelId), now).apply();
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // Failures are only logged, and the finally block still reports completion.
            Log.w("RssService", "Cannot load the feed " + url, e);
        } finally {
            sendBroadcast(new Intent(FEED_PROCESSED).setPackage(getPackageName()).putExtra("URL", url)
                    .putExtra("STARTING", false));
        }
    }

    private static List<ContentValues> fetch(String url, boolean mediaSupport) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 s each for connecting and for waiting on data; a timeout surfaces as an
        // IOException and ends up in the log.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // The stream is closed before the finally block disconnects.
        try (InputStream in = connection.getInputStream()) {
            return parse(in, mediaSupport);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The items of an RSS 2.0 (item) or Atom (entry) feed, as rows of the items table. Missing
     * texts stay out of the row, so the table's empty defaults apply.
     */
    static List<ContentValues> parse(InputStream in, boolean mediaSupport) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns local names, so content:encoded arrives as encoded
        // and media:thumbnail as thumbnail, and readField can check getNamespace.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the XML declaration or the
        // stream.
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        // Non-null only between an item or entry start tag and its end tag, so fields outside it,
        // such as the channel's own title, are skipped.
        ContentValues item = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            boolean itemTag = "item".equals(name) || "entry".equals(name);
            // Checked before the start-tag case; a closing item tag with no open row is ignored.
            if (event == XmlPullParser.END_TAG && itemTag && item != null) {
                items.add(item);
                item = null;
            } else if (event == XmlPullParser.START_TAG && itemTag) {
                item = new ContentValues();
            } else if (event == XmlPullParser.START_TAG && item != null) {
                // readField may consume the element up to its end tag through readText, so the
                // loop then resumes after that element.
                readField(parser, name, item, mediaSupport);
            }
        }
        return items;
    }

    private static void readField(XmlPullParser parser, String name, ContentValues item, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        // Read before the namespace check because both media elements and enclosures use url and
        // type.
        String url = parser.getAttributeValue(null, "url");
        String type = parser.getAttributeValue(null, "type");
        if (MEDIA_NS.equals(parser.getNamespace())) {
            // media:thumbnail, or media:content that is an image, is the thumbnail; other media
            // content is the item's media.
            boolean image = "image".equals(parser.getAttributeValue(null, "medium")) || (type != null && type.startsWith("image/"));
            // The first image wins, because thumb is only set when absent: a media:thumbnail
            // followed by an image media:content keeps the thumbnail's url. A later non-image
            // content overwrites media_link.
            if (url != null && (name.equals("thumbnail") || (name.equals("content") && image))) {
                if (!item.containsKey("thumb")) item.put("thumb", url);
            } else if (url != null && name.equals("content") && mediaSupport) {
                item.put("media_link", url);
            }
            return;
        }
        // Names outside these cases, such as guid or author, are ignored, and the main loop passes
        // over their text.
        switch (name) {
            case "title":
            case "description":
            case "summary":
                // title, description and summary are stored in columns of the same name.
                item.put(name, readText(parser));
                break;
            case "encoded":
            // RSS content:encoded and non-media Atom content share one column, and whichever comes
            // last in the entry wins.
            case "content":
                item.put("content", readText(parser));
                break;
            case "link":
                String href = parser.getAttributeValue(null, "href");
                String rel = parser.getAttributeValue(null, "rel");
                // RSS links carry the address as text, trimmed of surrounding whitespace; Atom
                // links carry it in href.
                if (href == null) {
                    item.put("link", readText(parser).trim());
                } else if (rel == null || rel.equals("alternate")) {
                    item.put("link", href);
                } else if (rel.equals("enclosure")) {
                    putEnclosure(item, href, type, mediaSupport);
                }
                break;
            case "enclosure":
                putEnclosure(item, url, type, mediaSupport);
                break;
            // Otherwise falls through into date parsing. With updated before published, published
            // overwrites the value; with published before updated, updated breaks out here.
            case "updated":
                // An entry's published date wins over its updated date.
                if (item.containsKey("pubdate")) break;
            case "pubDate":
            case "published":
            case "date":
                // An unparsable date yields null and leaves pubdate as it was; a parsed one is
                // rewritten by DateUtils2.format so all rows share one form.
                Date date = DateUtils2.parse(readText(parser));
                if (date != null) item.put("pubdate", DateUtils2.format(date));
                break;
        }
    }

    private static void putEnclosure(ContentValues item, String url, String type, boolean mediaSupport) {
        // An enclosure without a url is dropped.
        if (url == null) return;
        // Image enclosures fill thumb only when no thumbnail came first; any other type, including
        // a missing type, counts as media and is kept only with media support.
        if (type != null && type.startsWith("image/")) {
            if (!item.containsKey("thumb")) item.put("thumb", url);
        } else if (mediaSupport) {
            item.put("media_link", url);
        }
    }

    /** The text inside the current element, nested markup left out. */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        // Stops at the end tag at the element's own depth; end tags of nested elements sit deeper
        // and are passed over while their text is still appended, so <title>A <b>B</b></title>
        // yields "A B".
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString();
    }
}
