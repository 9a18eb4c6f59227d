/*
 * Shows the items of one RSS channel in a list and keeps them current through RssService. onCreate
 * reads the feed URL, registers a start receiver, calls loadFeed(false) and starts a cursor loader
 * for the channel's items. loadFeed looks up the channel row and checks its last_update value. If
 * a refresh is due, it registers a response receiver, blanks last_update and starts the service.
 * The response receiver clears the refresh indicator and stamps a new last_update. A click on an
 * item either opens the detail activity with extras naming the channel and position, or hands the
 * link to the browser.
 */
package com.mivorio.dev137436.app280188;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("unchecked")
public abstract class RSSActivityBase extends MivorioActivity implements
		LoaderManager.LoaderCallbacks, FeedAdapter.OnItemClickListener,
		FeedAdapter.OnItemShareListener {
    /**
     * Chosen per subclass through getItemAction. The first two both open getDetailActivityClass()
     * and differ only in the OPEN_LINK_IN_APP extra. The third bypasses the app and launches the
     * link externally.
     */
    public enum ItemAction { SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER };
    /**
     * Passed to AppNameProvider.getAppName to build the FEED_LIST_ACTIVITY_TITLE extra for the
     * detail screen. Starts at -1.
     */
    int feedIndex = -1;

    /**
     * Registered by loadFeed, and only while a refresh started there is running. A non-null
     * responseReceiver field is what blocks loadFeed from starting another refresh.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            // A FEED_STARTING action shows the indicator whatever URL it carries. Any other action
            // only counts when its URL extra matches this screen's feedUrl.
            boolean isStartRefresh = intent.getAction().equals("com.mivorio.dev137436.app280188.intent.action.FEED_STARTING");
            if(isStartRefresh) {
                showRefreshing();
            }
            else if(url != null && url.equals(feedUrl)) {
                // STARTING defaults to false, so a matching broadcast without that extra is
                // treated as completion.
                if(starting) {
                    showRefreshing();
                }
                else {
                    hideRefreshing();
                    // Clearing the receiver re-opens loadFeed's guard, so a later menu refresh or
                    // resume can start a new fetch.
                    unregisterResponseReceiver();
                    // The completion time becomes last_update, which loadFeed checks before
                    // fetching again. It skips an automatic fetch until five minutes after this
                    // stamp.
                    String lastUpdate = DateUtils2.getNowString();
                    ContentResolver contentResolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", lastUpdate);
                    contentResolver.update(FeedContract.Channels.CONTENT_URI, values, "_id=?",
                            new String[] { Long.toString(channelId) });
                }
            }
        }
    }

    /**
     * Listens for FEED_STARTING while the screen is resumed. It only turns the indicator on, and
     * only for this screen's feed URL.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if(url != null && url.equals(feedUrl)) {
                showRefreshing();
            }
        }
    }

    protected abstract ItemAction getItemAction();

    @Override
    public final void onItemClick(Cursor cursor, int position) {
        // A negative position is ignored, so nothing opens and no extras are built.
        if(position >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent intent = null;
            switch(getItemAction()) {
                case SHOW_RSS_CONTENT:
                    // The extras are read back by RSSContentActivity.onCreate. That screen queries
                    // the same channel_id items with no sort order, so POSITION selects the
                    // clicked row only if the provider returns rows in the same order.
                    intent = new Intent(this, getDetailActivityClass());
                    // CLEAR_TOP returns to an existing instance of the detail activity in the task
                    // instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppNameProvider.getAppName(this, feedIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83051);
                    break;

                case OPEN_LINK_IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppNameProvider.getAppName(this, feedIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83051);
                    break;

                // No intent is built here, so the launch block below is skipped. A missing browser
                // shows a short error toast instead.
                case OPEN_LINK_IN_BROWSER:
                    try {
                        BrowserLauncher.openInBrowser(this, link);
                    }
                    catch(ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // Only the two in-app actions reach this block. If no activity matches the intent, the
            // exception is caught and nothing else happens.
            if(intent != null) {
                try {
                    IntentLauncher.start(this, intent);
                }	catch(ActivityNotFoundException e) { }
            }
        }
    }

	@Override
	public final void onItemShare(Cursor cursor, int position) {
		if(position >= 0) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // Shared text is "title: link", or the bare link when the title is empty. For example,
            // title "Rain" with link L gives "Rain: L".
            if(!title.equals("")) link = title + ": " + link;

            shareIntent.putExtra(Intent.EXTRA_TEXT, link);
			// Wrapping the intent in a chooser makes the user pick the target app on every share.
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
		}
	}

	/**
	 * Sent to RssService as the MEDIA_SUPPORT extra on every refresh.
	 */
	protected abstract boolean isMediaSupported();

	/**
	 * May return null. onCreate then leaves the RecyclerView without an adapter.
	 */
	protected abstract FeedAdapter createAdapter();

	protected abstract String getAnalyticsType();
	protected abstract String getAnalyticsTitle();

    /**
     * Called from hideRefreshing, which also runs on every onPause, not only after a completed
     * fetch.
     */
    protected abstract void onRefreshDone();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    /**
     * Called only before automatic refreshes. A refresh forced from the menu skips it.
     */
    protected abstract void showLoadingState();

	/**
	 * This screen's feed, set in onCreate from getFeedUrl.
	 */
	private String feedUrl;
	/**
	 * Stays -1 until loadFeed reads the channel row. It is then used in the last_update updates,
	 * the service extras, the item loader's selection and the detail extras.
	 */
	private long channelId = -1;
	/**
	 * Records a request to show the indicator made before the menu existed. onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshPending;
    private int pendingCount = 0;
    private int retryCount = 0;
    private int errorCount = 0;
    private int loadAttempts = 0;
	/**
	 * For both receivers, non-null means registered. The null checks keep a receiver from being
	 * registered or unregistered twice; Android throws on unregistering an unknown receiver.
	 */
	private RSSStartReceiver startReceiver;
	private RSSResponseReceiver responseReceiver;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, so the show and hide methods must handle its absence.
     */
    private MenuItem refreshItem;
    protected FeedAdapter adapter;

    protected abstract Class<?> getDetailActivityClass();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract Intent getUpIntent();

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     */
    protected final void unregisterResponseReceiver() {
		if(responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	private void registerStartReceiver() {
		if(startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280188.intent.action.FEED_STARTING");
			// The filter also accepts start broadcasts that carry the default category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}

	/**
	 * Without a menu item the request is parked in refreshPending rather than lost.
	 */
	protected final void showRefreshing() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }
	
	protected final void hideRefreshing() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // onRefreshDone runs even when there is no menu item. Clearing refreshPending keeps a
        // later onCreateOptionsMenu from showing the indicator again.
        onRefreshDone();
		refreshPending = false;
	}

	public final void loadFeed(boolean forceRefresh) {
		// A non-null response receiver means a fetch is already running, so the whole call is
		// skipped. This includes a forced refresh from the menu.
		if(responseReceiver == null) {
			if(feedUrl != null && !feedUrl.equals("")) {
				ContentResolver contentResolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("title", feedUrl);
                values.put("link", feedUrl);
                // The channel row is inserted on every call. channelId comes from the returned
                // URI, so the provider decides how a repeated URL maps to a row.
                Uri uri = contentResolver.insert(FeedContract.Channels.CONTENT_URI, values);
                boolean refresh = forceRefresh;
				Date lastUpdateDate = null;
				String now = DateUtils2.getNowString();
				Cursor channelCursor = contentResolver.query(uri, null, null, null, null);
				if(channelCursor != null && channelCursor.moveToFirst()) {
					channelId = ContentUris.parseId(uri);
                    // A forced call always refreshes. Otherwise a null, empty or unparseable
                    // last_update also triggers a refresh.
                    if(!forceRefresh) {
                        String lastUpdate = channelCursor.getString(channelCursor
                                .getColumnIndexOrThrow("last_update"));
                        if(lastUpdate == null || lastUpdate.equals("")) {
                            refresh = true;
                        }
                        else {
                            lastUpdateDate = DateUtils2.parse(lastUpdate);
                            if(lastUpdateDate != null) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(lastUpdateDate);
                                // The refresh is due once now passes last_update plus five
                                // minutes. For example, a stamp of 10:00 gives 10:05: at 10:07 the
                                // compare is negative and a fetch starts, while at 10:03 it does
                                // not.
                                cal.add(Calendar.MINUTE, 5);
                                Date refreshDate = cal.getTime();

                                Date nowDate = DateUtils2.parse(now);
                                // If either date fails to parse, compare stays -1 and a refresh
                                // happens.
                                int compare = -1;
                                if(refreshDate != null && nowDate != null) {
                                    compare = refreshDate.compareTo(nowDate);
                                }
                                if(compare < 0) refresh = true;
                            }
                            else {
                                refresh = true;
                            }
                        }
                    }
					channelCursor.close();
				}
                else {
                    if(channelCursor != null) channelCursor.close();
                    // Without a readable channel row there is no valid channelId, so no fetch is
                    // started.
                    refresh = false;
                }

				if(refresh) {
                    if(!forceRefresh) showLoadingState();
					IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280188.intent.action.FEED_PROCESSED");
					filter.addCategory(Intent.CATEGORY_DEFAULT);
					// The receiver is registered before the service starts so that the completion
					// broadcast cannot arrive unheard.
					responseReceiver = new RSSResponseReceiver();
					registerReceiver(responseReceiver, filter);
                    ContentValues contentValues = new ContentValues();
                    // Blanking last_update marks the fetch as unfinished. If onPause stops the
                    // service first, the empty stamp makes the next loadFeed fetch again.
                    contentValues.put("last_update", "");
                    contentResolver.update(FeedContract.Channels.CONTENT_URI, contentValues, "_id=?",
                            new String[] { Long.toString(channelId) });
					Intent service = new Intent(this, RssService.class);
					service.putExtra("URL", feedUrl);
                    service.putExtra("CHANNEL_ID", channelId);
                    service.putExtra("MEDIA_SUPPORT", isMediaSupported());
					service.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
					startService(service);
				}
                else {
                    unregisterResponseReceiver();
                }
			}
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected abstract String getFeedUrl();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The subclass's layout must contain R.id.recycler by this point, which super.onCreate
		// presumably sets up.
		recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        if(adapter != null) recyclerView.setAdapter(adapter);

        if(!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
            onToolbarColorsFromTheme();
        }

        // feedUrl must be set before loadFeed, which does nothing for a null or empty URL.
        feedUrl = getFeedUrl();
        registerStartReceiver();
		// loadFeed sets channelId before the loader is created, so the item query selects this
		// channel rather than -1.
		loadFeed(false);

		if(feedUrl != null && !feedUrl.equals("")) {
			// Loader id 1 is the only id handled in onLoadFinished. Without a feed URL, no items
			// are ever loaded.
			getSupportLoaderManager().initLoader(1, null, this);
		}

        AdHelper.setupAds(this, findViewById(R.id.contentAdLayout));
	}

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = { "_id", "title", "summary", "description", "content", "link", "media_link",
                "pubdate", "_data", "thumb" };
        // Selects every item of the current channel with the same projection the content screen
        // uses, with no sort order.
        return new android.support.v4.content.CursorLoader(this, FeedContract.Items.CONTENT_URI, projection,
                "channel_id = ?", new String[]{Long.toString(channelId)});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh);
        // Replays an indicator request made before the menu existed.
        if(refreshPending) showRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        switch(loader.getId()) {
            case 1:
                adapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Drops the adapter's cursor so it no longer reads from the loader's released data.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch(item.getItemId()) {
            case R.id.refresh:
                // Forces a fetch regardless of last_update. It has no effect while a fetch is
                // already running.
                loadFeed(true);
                break;

            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
	protected void onPause() {
		super.onPause();
        // Both receivers are dropped and the service stopped, so no broadcasts arrive while
        // paused. The blanked last_update then makes onResume restart an interrupted fetch.
        if(startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
		unregisterResponseReceiver();
		hideRefreshing();
		stopService(new Intent(this, RssService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
        registerStartReceiver();
		// On a normal resume the five-minute rule usually prevents a second fetch right after the
		// one started in onCreate.
		loadFeed(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int textColor) {
        // Tints the list with the toolbar's primary colour once it is known.
        if(adapter != null) adapter.setColor(colorPrimary);
	}
}
