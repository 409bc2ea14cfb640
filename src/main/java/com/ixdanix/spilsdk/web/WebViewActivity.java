package com.ixdanix.spilsdk.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdanix.spilsdk.SpilSdk;

/**
 * Shows a page full-screen: the backend's splash screen or daily bonus, or the Zendesk help center. The page closes
 * it through the JavaScript interface "SpilSDK" (SpilSDK.closeWebView()), or the back key does. The game is told
 * when a splash screen or daily bonus opens and closes.
 */
public class WebViewActivity extends Activity {

	public static final String SPLASH_SCREEN = "splashscreen";
	public static final String DAILY_BONUS = "dailybonus";

	private String type;

	/**
	 * @param type
	 * 		SPLASH_SCREEN or DAILY_BONUS, or null for a page the game is not told about.
	 */
	public static void show(Context context, String url, String type) {

		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Null for pages the game is not told about. tellGame then only resets the context.
		type = getIntent().getStringExtra("type");

		WebView webView = new WebView(this);
		// Needed for the page's script to call SpilSDK.closeWebView().
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen instead of in a browser.
		webView.setWebViewClient(new WebViewClient());
		// Exposes this activity's @JavascriptInterface methods to the page under the name
		// "SpilSDK". Here that is closeWebView.
		webView.addJavascriptInterface(this, "SpilSDK");
		webView.loadUrl(getIntent().getStringExtra("url"));
		setContentView(webView);

		// Opening is reported once the content view is set. Closing is reported from close.
		tellGame(true);
	}

	/**
	 * Called by the page. JavaScript calls arrive on a background thread, so the screen is closed on the main thread.
	 */
	@JavascriptInterface
	public void closeWebView() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				close();
			}
		});
	}

	@Override
	public void onBackPressed() {

		// Goes through close instead of super.onBackPressed, so the game is told about the close.
		close();
	}

	private void close() {

		// A second close, e.g. the back key while the page's close is on its way, is not told twice.
		if (!isFinishing()) {
			// finish comes first, so a close set off again while the game is being told already
			// finds the screen finishing.
			finish();
			tellGame(false);
		}
	}

	private void tellGame(boolean open) {

		SpilSdk spilSdk = SpilSdk.getInstance(this);
		if (SPLASH_SCREEN.equals(type)) {
			if (open) {
				spilSdk.getSplashScreenCallbacks().splashScreenOpen();
			} else {
				spilSdk.getSplashScreenCallbacks().splashScreenClosed();
			}
		} else if (DAILY_BONUS.equals(type)) {
			if (open) {
				spilSdk.getDailyBonusCallbacks().dailyBonusOpen();
			} else {
				spilSdk.getDailyBonusCallbacks().dailyBonusClosed();
			}
		}
		// The game's activity, stopped behind this screen, leaves the SDK without a context, so getInstance may have
		// given it this screen's. The game's activity takes it back at its next call.
		SpilSdk.resetContext();
	}
}
