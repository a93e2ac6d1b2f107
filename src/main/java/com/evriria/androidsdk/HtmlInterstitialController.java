/*
 * Drives one full-screen HTML video interstitial through the State enum. EvriRiaActivity calls
 * setAdActivity, setup and loadAd in that order, and setup creates the WebView, close button and
 * layout and builds the URL. Page events, JavaScript callbacks from JwPlayerInterface and activity
 * lifecycle calls move the state, and terminal states call closeAd to finish the activity. While
 * the video is loading or paused and the activity has focus, PlayDelayer retries play with growing
 * delays, but only after the page has called setAdNotifiesWhenPlaying.
 */
package com.evriria.androidsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

class HtmlInterstitialController {

	private static final int SDK_INT = android.os.Build.VERSION.SDK_INT;
	private static final String AD_CLOSING_URL = "http://www.adsdk.example/closingAd";

	private Context context;
	private String baseUrl = "http://ads.adsdk.example/as/?key=2";
	private String completeUrl;
	private String plc;
	private FrameLayout frameLayout;	
	private Activity adActivity; // Used to programmatically close the
									// activity
	private WebSettings webSettings;
	private WebView webView;
	private Button closeButton;
	/**
	 * Volatile because it is written from the UI thread, from JavaScript bridge threads and from
	 * PlayDelayer threads.
	 */
	private volatile State state = State.UNINITIALIZED;
	private StringBuffer feedbackMessage = new StringBuffer();
	/**
	 * Once true, page navigations are no longer treated as clicks and PlayDelayer stops retrying.
	 */
	private boolean closingAd = false;
	/**
	 * True between onResume and onPause. Play retries run only while it is set.
	 */
	private boolean hasFocus = false;
	/**
	 * Set only by the page through setAdNotifiesWhenPlaying. Until then PlayDelayer never tries to
	 * play.
	 */
	private volatile boolean adNotifiesWhenPlaying = false; // initialized false
	
	public HtmlInterstitialController(Context context) {
		debug("HtmlInterstitialController", "HtmlInterstitialController being constructed with context");
		this.context = context;		
		setState(State.INITIALIZED);

	}
	
	void setPlc(String plc) {
		debug("setPlc", "The plc was set to " + plc);
		this.plc = plc;
	}

	void setAdActivity(Activity adActivity) {
		debug("setAdActivity", "setAdActivity called");
		this.adActivity = adActivity;
	}

	View getAdView() {
		return frameLayout;
	}

	State getState() {
		return state;
	}
	
	void preLoad(){
	}

	void loadAd() {
		debug("loadAd", "Loading Url...");
		// setup must have run first, as both the WebView and completeUrl are created there.
		webView.loadUrl(completeUrl);
	}

	void setup() {
		debug("setup", "setup called with HtmlInterstitialController in state " + state.name());
		setState(State.LOADING_HTML);
		debug("setup", "begin setting up the controller");
		debug("setup", "Building view objects...");
		// View objects must exist before the configure steps, which use them and throw if the
		// WebView or layout views are missing.
		initializeViewObjects();
		debug("setup", "Building URL...");
		buildCompleteUrl();
		debug("setup", "Configuring WebView...");
		configureWebView();
		debug("setup", "Configuring WebSettings...");
		configureWebSettings();
		debug("setup", "Configuring Layout...");
		configureLayout();
	}

	private void buildCompleteUrl() {
		UrlBuilder urlBuilder = new UrlBuilder(context, baseUrl, plc);
		completeUrl = urlBuilder.buildUrl();
		debug("buildCompleteUrl", "URL Builder returned <<" + completeUrl + ">>");
	}

	private void initializeViewObjects() {
		webView = new WebView(context);
		frameLayout = new FrameLayout(context);
		closeButton = new Button(context);
	}

	private void configureWebView() {
		if (webView == null) {
			throw new IllegalStateException("Cannot configure webView before webView has been created");
		}
		webView.setBackgroundColor(Color.BLACK);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {

				debug("onCreateWindow", "User clicked the ad.");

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
				debug("onPageFinished",
						"Page has finished loading URL <<" + url + ">>");
				// The page has loaded and the video may now start, so the retry loop begins with a
				// 500 ms delay.
				setState(State.LOADING_VIDEO);
				new Thread(new PlayDelayer(500)).start();				
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				debug("onReceivedError",
						"The webView received an error and is terminating."
								+ "Error code: <<" + errorCode
								+ ">> description: <<" + description
								+ ">> url <<" + failingUrl + ">>");
				setState(State.FAILED);
				closeAd();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Once closing has started, returning false lets the WebView load the URL itself
				// instead of treating it as a click.
				if (closingAd) {
					debug("shouldOverrideUrlLoading",
							"Intercepted URL change of ad closing.");
					return false;
				} else {
					debug("shouldOverrideUrlLoading",
							"User clicked the ad. Launching new activity with URL <<"
									+ url + ">>");
					try {
						// Any other navigation counts as an ad click: it opens outside the app,
						// then the ad closes in state CLICKED.
						context.startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url))
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} catch (ActivityNotFoundException e) {
						debug("shouldOverrideUrlLoading",
								"No Activity found to handle URL. See stacktrace. If this is a clickthrough URL, please report this. If not, ignore it.");
						Log.w("HtmlInterstitialController", "No Activity found to handle URL. See stacktrace. If this is a clickthrough URL, please report this. If not, ignore it.");
						
						e.printStackTrace();
					}

					debug("shouldOverrideUrlLoading", "Since the user clicked the ad, close it.");
					setState(State.CLICKED);
					closeAd();
					return true;
				}
			}

		});
		
		// The bridge is named Android, which matches the javascript:Android.onXClicked() call
		// below. It is registered only from API 17 on, so older devices get no page callbacks.
		if (SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new JwPlayerInterface(context, this), "Android");
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void configureWebSettings() {
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		if (SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Lets the video start without a tap, which the PlayDelayer play calls rely on. The
			// method exists only from API 17 on.
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}
	}

	private void configureLayout() {
		if (closeButton == null || frameLayout == null) {
			debug("configureLayout", "Cannot call configureLayout before creating closeButton and frameLayout");
			throw new IllegalStateException("Cannot call configureLayout before creating closeButton and frameLayout");
		}
		// Set up close button
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				debug("onClick", "User clicked the 'X' button.");
				// Set first, so any navigation the page makes while closing is not taken as a
				// click.
				closingAd = true;
				// The page is told through the bridge, which calls back into onXClicked and so
				// into closeAd.
				webView.loadUrl("javascript:Android.onXClicked();");
				adActivity.finish();
			}
		});

		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
		closeButton.setLayoutParams(buttonParams);
		closeButton.setBackgroundColor(Color.DKGRAY);
		closeButton.setText("X");
		closeButton.setGravity(Gravity.CENTER);

		frameLayout.addView(webView);
		frameLayout.addView(closeButton);
	}

	private void closeAd() {
		debug("closeAd", "Closing ad activity...");
		// adActivity is cleared after finish, so a repeated closeAd only sets the flag again.
		closingAd = true;
		if (adActivity != null) {
			adActivity.finish();
		}

		adActivity = null;
	}

	private void debug(String me, String message) {
		EvriRiaAd.debug(me, message, feedbackMessage, HtmlInterstitialController.class.getName());
	}

	void onResume() {
		hasFocus = true;
		if(webView != null){
			// Restarts the play retries after a pause, with the delay reset to 500 ms.
			new Thread(new PlayDelayer(500)).start();	
		}		
	}

	void onRestart() {
		if (webView != null) {
			debug("onRestart", "Resuming webView");
			webView.onResume();
		}
	}

	void onPause() {
		debug("onPause", "Pausing webView");
		hasFocus = false;
		
		if (state == State.PLAYING){
			setState(State.PAUSED);
		}
		
		if (webView != null) {		
			webView.onPause();
		}
		
		// When the ad is closing, the WebView is sent to the closing URL and the collected
		// feedback is posted.
		if(closingAd){
			webView.loadUrl(AD_CLOSING_URL);
			EvriRiaAd.sendFeedback(feedbackMessage.toString(),
					HtmlInterstitialController.class.getCanonicalName());
		}
	}

	private void videoPause() {
		if(webView != null){
			debug("videoPause", "attempting to pause video");			
			if(adActivity != null){
				// Posted to the UI thread because callers run on PlayDelayer or bridge threads,
				// and WebView calls belong on the UI thread.
				adActivity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							// Pauses only the first video element in the page; videoPlay below
							// does the same for play.
							webView.loadUrl("javascript:document.getElementsByTagName('video')[0].pause()");						
						}
					});
			}
		}
			
	}

	private void videoPlay() {
		if(webView != null){
			debug("videoPlay", "attempting to play video");
			if(adActivity != null){
				adActivity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:document.getElementsByTagName('video')[0].play()");
						}
					});
			}		
		}
	}
	
	private class PlayDelayer implements Runnable {
		
		private int time;
		
		public PlayDelayer(int time){
			this.time = time;
		}
		
		@Override
		public void run() {
			// Delays double each round. Starting at 500 ms, it sleeps 500, 1000, 2000, 4000 and
			// 8000 ms and tries play after each. It then sleeps 16000 ms and stops, because time
			// reaches 32000, past the 30000 limit, for about 31.5 s in all.
			while(shouldPlay()){
				try{
					debug("doInBackground", "PlayDelayer going to sleep " + time);
					Thread.sleep(time);
				}catch(Exception e){
					// dont care
				}			
				debug("doInBackground", "PlayDelayer waking up " + time);	
				time = time * 2;
				// Rechecked after sleeping, since focus, state or closing may have changed in the
				// meantime.
				if (!shouldPlay()) {
					break;
				} else {
					// A paused ad is marked PLAYING before the play call. From LOADING_VIDEO the
					// state stays as it is until the page reports onAdPlaying, which ends the
					// loop.
					if (state == State.PAUSED) {
						setState(State.PLAYING);
					}
					videoPlay();
				}
			}
		}
		
		private boolean shouldPlay(){
			return (state == State.LOADING_VIDEO || state == State.PAUSED) && time < 30000 && adNotifiesWhenPlaying && !closingAd && hasFocus;
		}
		
	}
	
	private void setState(State state){
		this.state = state;
		debug("setState", "HtmlInterstitialController state changed to " + state.name());
	}

	void onAdComplete() {
		debug("JavascriptInterface", "Ad has completed.");
		setState(State.COMPLETED);
		closeAd();
	}

	void onNoAd() {
		debug("JavascriptInterface", "No Ad was found.");
		setState(State.FAILED);
		closeAd();
	}

	void onPlaylistComplete() {
		debug("JavascriptInterface", "Playlist Complete. Probably all fallbacks failed.");
		setState(State.COMPLETED);
		closeAd();
	}

	void onAdPlaying() {
		debug("onAdPlaying", "The HtmlInterstitialController is in state " + state.name() + " and is now playing");
		setState(State.PLAYING);
		// If the activity lost focus before playback began, the video is paused at once and marked
		// PAUSED so onResume can restart it.
		if (!hasFocus) {
			videoPause();
			setState(State.PAUSED);		
		}
	}

	void onXClicked() {
		debug("onXClicked", "The X button was clicked");
		closeAd();
	}
	
	void setAdNotifiesWhenPlaying() {
		debug("setAdNotifiesWhenPlaying", "This ad will notify when playing.");
		adNotifiesWhenPlaying = true;
	}
	
	enum State {
		/**
		 * COMPLETED, CLICKED and FAILED end the ad, and EvriRiaActivity finishes immediately if it
		 * is created in one of them.
		 */
		UNINITIALIZED, INITIALIZED, LOADING_HTML, LOADING_VIDEO, PLAYING, COMPLETED, CLICKED, PAUSED, FAILED
	}

}
