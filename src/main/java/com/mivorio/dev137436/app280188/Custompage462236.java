/*
 * Hosts a WebView page and decides where each link, download and geolocation request goes.
 * onCreate configures the WebView, then loads an asset page named by an intent extra, the saved
 * history, or a URL from string resources, in that order. CustomWebViewClient sends special URLs
 * to BrowserLauncher, phone links to the dialer, and mail, map, store and YouTube links to view
 * intents. With loadExternally set, it sends other non-asset links to an external browser;
 * otherwise it loads them inline. Geolocation prompts park their callback and origin in fields
 * until a dialog or onRequestPermissionsResult answers them, and the loading flag with refreshItem
 * keeps the refresh action view expanded while a page loads.
 */
package com.mivorio.dev137436.app280188;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage462236 extends MivorioActivity
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" key.
	 */
	private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not resolved yet; onCreate fills it from AppNameProvider only in that case.
	 */
	int dashboardIndex = -1;

	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
	private int savedIndex = -1;
	/**
	 * When true, links that no scheme branch handles leave the app, except asset URLs; when false,
	 * they load inside the WebView.
	 */
	private boolean loadExternally = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can expand the
	 * refresh item if a load began before the menu existed.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves geolocation off in the settings and the prompt handler denies
	 * every origin.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;

	// Calls a no-argument WebView method by name, ignoring it when unavailable.
	private void invokeWebViewMethod(final String method) {
		if (webView != null) {
			try {
				// Looked up by name at run time; a missing method, an access failure or an
				// exception thrown inside the method is swallowed, so the call then does nothing.
				WebView.class.getMethod(method).invoke(webView);
			} catch (NoSuchMethodException
					| IllegalAccessException
					| InvocationTargetException ex) {}
		}
	}

	private final class CustomWebChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate and ignores the current and total figures, e.g. an
			// estimate of 4 MB yields a 8 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage462236.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Kept in fields because the answer arrives later, from the dialog listeners
					// or onRequestPermissionsResult; a second prompt before then replaces the
					// first pair.
					geoCallback = callback;
					geoOrigin = origin;
					// When the system asks for a rationale, OK starts the permission request,
					// while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage462236.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String rationale = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: // OK
									ActivityCompat.requestPermissions(Custompage462236.this,
											new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
											REQUEST_LOCATION);
									break;
								case DialogInterface.BUTTON_NEGATIVE: // Cancel
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Custompage462236.this).setMessage(rationale)
						.setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										geoCallback.invoke(geoOrigin, false, false);
									}
								}).create().show();
					} else {
						ActivityCompat.requestPermissions(Custompage462236.this,
								new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
								REQUEST_LOCATION);
					}
				} else {
					// The last argument false tells WebView not to remember the decision, so the
					// origin is asked again next time.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class CustomWebViewClient extends WebViewClient
	{
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			String scheme = null;
			Uri u = null;
			boolean result = false;
			// A null or empty URL skips the scheme routing and goes straight to the fallback block
			// below.
			if (url != null && !url.equals("")) {
				u = Uri.parse(url);
				if (u != null) {
					scheme = u.getScheme();
				}
				// A special URL counts as handled only if handleSpecialUrl reports success;
				// otherwise its scheme is still examined.
				if (BrowserLauncher.isSpecialUrl(url) && BrowserLauncher.handleSpecialUrl(Custompage462236.this, url)) {
					result = true;
				} else if (scheme != null) {
					if (scheme.equals("tel")) {
						try {

							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							Custompage462236.this.startActivity(intent);
							lastUrl = url;
							result = true;
						} catch (Exception ex) {
							// Even when no dialer exists the result stays true, so the WebView
							// never tries to render the tel link.
							Toast.makeText(
									getApplicationContext(),
									R.string.dialer_not_available,
									Toast.LENGTH_SHORT)
									.show();
							result = true;
						}
					} else if (scheme.equals("mailto")
							|| scheme.equals("geo")
							|| scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Custompage462236.this.startActivity(intent);
							lastUrl = url;
							result = true;
						} catch (Exception ex) {
							// No app accepted the intent, so the link is rendered in the WebView
							// instead.
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Custompage462236.this.startActivity(intent);
							lastUrl = url;
							result = true;
						} catch (Exception ex) {
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					}
				}
			}
			// Reached for http-style links, unrecognised schemes and special URLs that were not
			// handled.
			if (!result) {
				if (loadExternally) {
					try {
						// Asset URLs stay in the WebView; anything else goes to the external
						// browser, falling back to inline loading when no activity can open it.
						if (!URLUtil.isAssetUrl(url)) {
							try {
								BrowserLauncher.openInBrowser(view.getContext(), url);
								lastUrl = url;
								result = true;
							} catch (ActivityNotFoundException ex) {
								view.loadUrl(url);
								lastUrl = url;
								result = true;
							}
						} else {
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					} catch (Exception ex) {
						view.loadUrl(url);
						lastUrl = url;
						result = true;
					}
				} else {
					// Returning false for the webkit asset folder lets WebView load it normally,
					// and about:blank is replaced by reloading the last URL this client routed.
					if (!url.equals("file:///android_asset/webkit/")) {
						if (!url.equals("about:blank")) {
							view.loadUrl(url);
							lastUrl = url;
						} else {
							view.loadUrl(lastUrl);
						}
						result = true;
					}
				}
			}
			return result;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Updated on each routed navigation and read only by the about:blank case above.
		 */
		String lastUrl = "";

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies to persistent storage after each completed page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			// Expanding the refresh item's action view marks the page as loading until
			// onPageFinished collapses it.
			updateRefreshItem();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage462236_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolves the dashboard index only once per instance.
		if (dashboardIndex == -1) {
			dashboardIndex = AppNameProvider.getDashboardIndex(this);
		}

		super.setToolbarTitle(R.string.Custompage462236_activity_title);

		// Has to run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
		// onResume, since getInstance fails without it.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps WebView databases inside this app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie settings exist only from API 21, so older
		// devices skip both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still works when zoomEnabled is true, but the on-screen zoom buttons stay
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Offers the download to an app for its MIME type, falling back to the browser
				// when none exists.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Custompage462236.this.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					BrowserLauncher.openInBrowser(webView.getContext(), url);
				}
			};
		});

		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev137436.app280188.NAVIGATION_PAGE");
		}
		// The extra is appended without a separator, so an extra of "/a.html" loads the asset file
		// "Custompage462236/a.html".
		if (pageName == null || pageName.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage462236_webview_content));
			}
		} else {
			String url = "file:///android_asset/Custompage462236" + pageName;
			webView.loadUrl(url);
		}
		// Sets up the ad area with AdType.NONE.
		AdHelper.setupAds(this, findViewById(R.id.contentAdLayout), AdConfig.AdType.NONE, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Catches up when a page began loading before the menu was inflated.
		if (loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back first walks the WebView history and only reaches the default handling when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses WebView work and cookie syncing while the activity is hidden; onResume restarts
		// both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Request code that onRequestPermissionsResult matches to route answers back to the stored
	 * geolocation callback.
	 */
	private static final int REQUEST_LOCATION = 1;

	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_LOCATION:
			if (geoCallback != null && geoOrigin != null) {
				boolean allow = false;
				// Permission request was granted.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					allow = true;
				}
				geoCallback.invoke(geoOrigin, allow, false);
				// Cleared after answering so a later result without a pending prompt falls through
				// to the superclass.
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// No pending geolocation request: let the superclass handle it.
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history so onCreate can restore it when no page extra is given.
		webView.saveState(outState);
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
	protected void setContentView() {
		// The layout has to provide webView1 and contentAdLayout, which onCreate looks up.
		super.setContentView(R.layout.webview_main);
	}
}
