/*
 * Activity that lists an RSS feed's items, handing the feed URL, adapter, item action and detail
 * activity to RSSActivityBase through its overrides. A swipe-to-refresh gesture calls
 * loadFeed(true), and the base's showLoadingState and onRefreshDone hooks turn the refresh spinner
 * on and off.
 */
package com.mivorio.dev137436.app280188;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Activity that displays a list of items from the specified RSS feed.
 */
public class Rss83051 extends RSSActivityBase {
	/**
	 * Static, so one helper is shared by every instance of this activity; getItemBindingUtils
	 * creates it on first use.
	 */
	private static ItemBindingHelper itemBindingUtils = null;
	/**
	 * The same flag feeds isMediaSupported and the adapter's constructor, so changing it affects
	 * both.
	 */
	private boolean highlightEnabled = true;
	RSSActivityBase.ItemAction itemAction = RSSActivityBase.ItemAction.SHOW_RSS_CONTENT;
	/**
	 * Stays null until onCreate finds swipe_container; the null checks in showLoadingState and
	 * onRefreshDone cover a layout without that view.
	 */
	private SwipeRefreshLayout refreshLayout;

	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	@Override
	protected final ItemAction getItemAction() { return itemAction; }
	@Override
	protected final String getFeedUrl() { return getString(R.string.Rss83051_rss_feed_url); }
	@Override
	protected final boolean isMediaSupported() { return highlightEnabled; }
	@Override
	protected final FeedAdapter createAdapter() { return new FeedAdapter(this, this, this, highlightEnabled, "16:9"); }
	@Override
	protected final String getAnalyticsType() { return "RSS"; }
	@Override
	protected final String getAnalyticsTitle() { return getString(R.string.Rss83051_activity_title); }
	@Override
	protected final void onRefreshDone() {
		if(refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
	}
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public ItemBindingHelper getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new ItemBindingHelper();
		}
		return itemBindingUtils;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void showLoadingState() {
		if(refreshLayout != null) {
			refreshLayout.setRefreshing(true);
		}
	}

	@Override
	protected final Class<?> getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed straight to the shared static checker.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected final Intent getUpIntent() {
		// The Up intent targets this same activity; CLEAR_TOP removes any activities above an
		// existing instance, and the HomeAsUp extra marks the launch as an Up navigation.
		Intent upIntent = new Intent(this, Rss83051.class);
		upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		upIntent.putExtra("HomeAsUp", true);
		return upIntent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the toolbar title
		setToolbarTitle(R.string.Rss83051_activity_title);

		// Setup swipeable refresh gesture
		refreshLayout = findViewById(R.id.swipe_container);
		if(refreshLayout != null) {
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					loadFeed(true);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.rss_list_options_menu, menu);
		// The menu is inflated first, and super's result decides whether it is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

}
