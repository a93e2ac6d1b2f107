/*
 * Banner-style ad view. Each loadAd call replaces the inner WebView, configures it, builds the
 * request URL from the placement and loads it. The WebView starts at zero size and grows to wrap
 * its content only once the page finishes and a style reset has been injected. Links the page
 * follows are opened outside the app and trigger a feedback send.
 */
package com.evriria.androidsdk;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class EvriRiaAdView extends FrameLayout {

	private final static int SDK_INT = android.os.Build.VERSION.SDK_INT;

	String baseUrl = "http://ads.adsdk.example/as/?key=2";
	WebView webView;
	WebSettings webSettings;
	String plc;
	String completeUrl;
	StringBuffer feedbackMessage = new StringBuffer();

	public EvriRiaAdView(Context context) {
		super(context);
	}

	public EvriRiaAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void setup() {
		this.removeAllViews();
		webView = new WebView(getContext());
		// Zero size keeps the WebView hidden until onPageFinished resizes it.
		webView.setLayoutParams(new LayoutParams(0, 0));
		this.addView(webView);
		debug("EvriRiaAdView", "Configuring Web View");
		configureWebView();
		debug("EvriRiaAdView", "Configuring Web Settings");
		configureWebSettings();
	}

	public void loadAd(String plc) {
		// setup must run first because it creates the WebView that the URL is loaded into.
		setup();
		debug("EvriRiaAdView", "Setting PLC");
		this.plc = plc;
		debug("EvriRiaAdView", "Building URL");
		buildCompleteUrl();
		debug("EvriRiaAdView", "Loading URL");
		webView.loadUrl(completeUrl);
	}

	private void buildCompleteUrl() {
		UrlBuilder urlBuilder = new UrlBuilder(getContext(), baseUrl, plc);
		completeUrl = urlBuilder.buildUrl();
		debug("EvriRiaAdView", "URL Builder returned <<" + completeUrl + ">>");
	}

	private void configureWebView() {

		// This goes through the overridden setBackgroundColor, so the WebView created just before
		// gets the same colour.
		this.setBackgroundColor(0xff111111);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.setWebChromeClient(new WebChromeClient() {

			// With multiple windows enabled, a window.open from the page lands here. The fresh
			// WebView is handed back through the transport, and sending the message completes the
			// request.
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {

				debug("EvriRiaAdView", "User clicked the ad.");

				WebView newWebView = new WebView(view.getContext());
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();
				return true;
			}

		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Injects a style that strips body padding and margin and centres the content,
				// then lets the WebView size itself to that content.
				view.loadUrl(EvriRiaAd.NO_PADDING_NO_MARGIN_CENTER_JS);
				view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				debug("EvriRiaAdView",
						"User clicked the ad. Launching new activity with URL <<"
								+ url + ">>");
				
				try {
					// FLAG_ACTIVITY_NEW_TASK is needed because the view's context may not be an
					// Activity. Returning true keeps the ad page in this WebView.
					getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (ActivityNotFoundException e) {
					Log.w("EvriRiaAdView", "No Activity found to handle URL. See stacktrace. If this is a clickthrough URL, please report this. If not, ignore it.");
					e.printStackTrace();
				}
								
				EvriRiaAd.sendFeedback(feedbackMessage.toString(), EvriRiaAdView.class.getCanonicalName());
				return true;
			}

		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebSettings() {
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
	}

	private void debug(String me, String message) {
		EvriRiaAd.debug(me, message, feedbackMessage, EvriRiaAdView.class
				.getName());
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		if (webView != null) {
			webView.setBackgroundColor(color);
		}
	}

}
