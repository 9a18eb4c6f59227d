/*
 * Opens a store page for the link suffix stored in resource Market24336_sublink, picking the link
 * form by the store BrowserLauncher reports. Each openLink call gets a store-scheme URI and a web
 * URI built from the same suffix.
 */
package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.widget.Toast;

public class Market24336 {

	/**
	 * Start intent.
	 */
	public void runIntent(Context context) {
		final String linkSuffix = context
				.getApplicationContext().getResources().getString(R.string.Market24336_sublink);
		if (BrowserLauncher.isAmazonStore()) {
			final String appCodeName = BrowserLauncher.getAmazonAppCode(linkSuffix);
			// An empty code cannot form a link, so a short toast is shown instead.
			if (appCodeName.length() > 0) {
				BrowserLauncher.openLink(context, "amzn://apps/" + appCodeName,
                        "http://www.amazon.com/gp/mas/dl/" + appCodeName);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (BrowserLauncher.isAlternateStore()) {
			final String url = BrowserLauncher.getAlternateStoreUrl(context, linkSuffix);
			// A null or empty URL returns silently, with no toast.
			if (url != null && !url.equals("")) {
				BrowserLauncher.openLink(context, url, url);
			}
		} else {
	    	if (linkSuffix.startsWith("details?") || linkSuffix.startsWith("developer?")) {
				BrowserLauncher.openLink(context, "market://" + linkSuffix,
                        "http://play.google.com/store/apps/" + linkSuffix);
			} else {
				if (linkSuffix.startsWith("dev?")) {
					BrowserLauncher.openLink(context, "market://" + linkSuffix,
							"https://play.google.com/store/apps/" + linkSuffix);
				} else {
					BrowserLauncher.openLink(context, "market://" + linkSuffix,
							"http://play.google.com/store/" + linkSuffix);
				}
			}
		}
	}

}
