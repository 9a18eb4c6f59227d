/*
 * Completes the article pager by turning each item row into an RSSContentFragment. The fragment
 * gets the title, link, body text and a relative publish date. The pager comes from R.id.pager in
 * rss_details_main, and the menu depends on whether the current article has a link.
 */
package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
    @Override
    protected final ContentPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createViewPager() {
        return findViewById(R.id.pager);
    }

    public final class ClassicPagerAdapter extends ContentPagerAdapter {
        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            String articleTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String articleLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // The body falls back from content to description to summary.
            String bodyText = getContentText(cursor);
            String relativeDate = "";
            String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // The relative date stays empty when pubdate is missing or cannot be parsed.
            if (pubDate != null && !pubDate.equals("")) {
                Date articleDate = DateUtils2.parse(pubDate);
                Date now = new Date();
                relativeDate = (articleDate != null) ? DateUtils2.formatRelative(articleDate, now) : "";
            }
            return RSSContentFragment.newInstance(articleTitle, articleLink, bodyText, relativeDate,
                    openLinkInApp);
        }
    }

    @Override
    protected final int getOptionsMenuRes() {
        String articleLink = "";
        Cursor cursor = pagerAdapter.getCursor();
        // Without a cursor, a pager or any row the link stays empty, which selects the menu
        // without refresh.
        if(cursor != null && viewPager != null && cursor.getCount() > 0) {
            // Aligns the shared cursor with the page on screen before reading its link.
            cursor.moveToPosition(viewPager.getCurrentItem());

            articleLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }
        // Offer the refresh item only when the article has a link and links open in the app
        return (articleLink.equals("") || !openLinkInApp) ? R.menu.rss_content_options_menu_no_refresh
              : R.menu.rss_content_options_menu;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns no parent class names.
        return new String[0];
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }
}
