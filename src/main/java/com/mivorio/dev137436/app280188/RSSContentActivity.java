/*
 * Displays the items of one channel in a ViewPager, starting at the item the list screen passed
 * in. onCreate reads the extras, builds the pager through the subclass hooks and starts loader 1.
 * onCreateLoader queries items for the channel, optionally limited by a stored refresh date.
 * onLoadFinished hands the cursor to the pager adapter and jumps to the starting position. The
 * menu adds a share action, and Up goes to the intent supplied by the caller when there is one.
 */
package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

@SuppressWarnings("unchecked")
public abstract class RSSContentActivity extends MivorioActivity implements
		LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
	String feedTitle = "";
	boolean openLinkInApp = false;
    int unusedIndex = -1;
    protected ViewPager viewPager;
	protected ContentPagerAdapter pagerAdapter;

    /**
     * Without extras, channelId stays 0 and position stays -1.
     */
    private long channelId = 0L;
    private int position = -1;
    private Intent upIntent;
    private boolean onlyShowFeedItems = false;
    private boolean suppressAdmob;
    private boolean suppressAds;

    @Override
    protected String getActivityTitleForAnalytics() {
        return feedTitle;
    }

    /**
     * Returns the first non-empty value among content, description and summary, or "" when all are
     * missing. For example, empty content with description "D" returns "D".
     */
    protected static String getContentText(Cursor cursor) {
        String contentText = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if(contentText == null || contentText.equals("")) {
            contentText = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }

        if (contentText == null || contentText.equals("")) {
            contentText = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if(contentText == null) contentText = "";
        }
        return contentText;
    }

    protected abstract ContentPagerAdapter createPagerAdapter();

    @Override
	public final void onPageSelected(int position) { }

	@Override
	public final void onPageScrolled(int position, float positionOffset) { }

	protected abstract ViewPager createViewPager();

	@Override
	public final void onPageScrollStateChanged(int state) { }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View v) {
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
            // These keys match the extras built in RSSActivityBase.onItemClick.
            position = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1L);
			feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
			openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}
        // getString returns null for a missing key, so the title is normalised to "" before it
        // reaches the toolbar.
        if (feedTitle==null) feedTitle = "";
        setToolbarTitle(feedTitle);

		viewPager = createViewPager();
        // Keeps two pages on each side of the current one alive, so nearby fragments are not
        // rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(2);
		pagerAdapter = createPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// Loader id 1 is the only id onLoadFinished acts on.
		getSupportLoaderManager().initLoader(1, null, this);

        if(!suppressAds) {
            LinearLayout adLayout = findViewById(R.id.contentAdLayout);
            AdHelper.setupAds(this, adLayout, AdConfig.AdType.NONE, suppressAdmob);
        }
	}

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String projection[] = { "_id", "title", "summary", "description", "content", "link", "media_link",
                "pubdate", "_data", "thumb" };
        String selection, channelIdString = Long.toString(channelId);
        String [] selectionArgs;
        // With onlyShowFeedItems set, items are limited to those with last_update at or after the
        // date stored under this channel id. If no date is stored, all of the channel's items are
        // shown.
        if(onlyShowFeedItems) {
            selection = "channel_id = ?";
            SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app280188.RssRefreshDates",
                    Context.MODE_PRIVATE);
            String refreshDate = null;
            if(sharedPreferences != null) {
                refreshDate = sharedPreferences.getString(channelIdString, null);
            }
            if(refreshDate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[] { channelIdString, refreshDate };
            }
            else {
                selectionArgs = new String[]{channelIdString};
            }
        }
        else {
            selection = "channel_id = ?";
            selectionArgs = new String[]{channelIdString};
        }
        return new android.support.v4.content.CursorLoader(this, FeedContract.Items.CONTENT_URI, projection,
                selection, selectionArgs);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getOptionsMenuRes(), menu);
        // The share item is added after the subclass menu is inflated and is always shown as an
        // icon. onOptionsItemSelected handles it by its R.id.share id.
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract int getOptionsMenuRes();

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        switch(loader.getId()) {
            case 1:
                if(pagerAdapter != null) pagerAdapter.swapCursor(cursor);
                // The jump comes after the swap, when the adapter has pages. It runs on every
                // load, so each reload returns the pager to the position from the extras.
                if(viewPager != null) viewPager.setCurrentItem(position, false);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        pagerAdapter.swapCursor(null);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch(item.getItemId()) {
			case android.R.id.home:
                // A caller-supplied up intent takes precedence; without one, the default home
                // handling runs.
                if(upIntent != null) {
                    IntentLauncher.start(this, upIntent);
                    break;
                }
                retval = super.onOptionsItemSelected(item);
                break;

			case R.id.share:
                Intent shareIntent = null;
				int pos = viewPager.getCurrentItem();
				Cursor cursor = pagerAdapter.getCursor();

				// Sharing needs a current page and a non-empty cursor; otherwise nothing is
				// started.
				if(pos >= 0 && cursor != null && cursor.getCount() > 0) {
					cursor.moveToPosition(pos);

					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                    shareIntent = new Intent(Intent.ACTION_SEND);

                    shareIntent.setType("text/plain");
                    // Same "title: link" text as the list screen. Unlike the list, it is sent
                    // without a chooser.
                    String text = (!title.equals("")) ? title + ": " + link : link;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                }
                if(shareIntent != null) startActivity(shareIntent);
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
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
