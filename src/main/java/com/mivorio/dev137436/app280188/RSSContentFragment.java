package com.mivorio.dev137436.app280188;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One article of the content pager: its title, date and link above the article in a web view.
 * The link opens in the browser; with openLinkInApp the web view shows the linked page instead of
 * the feed's text.
 */
public class RSSContentFragment extends Fragment {
    static RSSContentFragment newInstance(String title, String link, String body, String date, boolean openLinkInApp) {
        // The values travel as arguments so the framework can rebuild the fragment with them.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("body", body);
        args.putString("date", date);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_content_page, container, false);
        Bundle args = getArguments();
        final String link = args.getString("link");
        ItemBindingHelper binding = new ItemBindingHelper();
        binding.bindText(view.findViewById(R.id.title), args.getString("title"));
        binding.bindText(view.findViewById(R.id.date), args.getString("date"));
        TextView linkView = view.findViewById(R.id.link);
        binding.bindText(linkView, link);
        // The activity is fetched at click time, not when the view is made.
        linkView.setOnClickListener(v -> BrowserLauncher.openInBrowser(getActivity(), link));
        ExtendedWebView body = view.findViewById(R.id.body);
        // With an empty link the feed's text is shown even when openLinkInApp is set.
        if (args.getBoolean("openLinkInApp") && !link.isEmpty()) {
            body.loadUrl(link);
        } else {
            // The link is the base URL, so relative links and images in the article resolve
            // against the article's page.
            body.loadDataWithBaseURL(link, args.getString("body"), "text/html", "utf-8", null);
        }
        return view;
    }
}
