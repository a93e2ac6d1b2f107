/*
 * Bridge object exposed to the ad page's JavaScript. Each annotated method forwards a page event
 * to the controller that registered it.
 */
package com.evriria.androidsdk;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

class JwPlayerInterface {
	
	private Context context;	
	private HtmlInterstitialController htmlInterstitialController;
	
	JwPlayerInterface(Context context, HtmlInterstitialController htmlInterstitialController) {
		this.context = context;
		this.htmlInterstitialController = htmlInterstitialController;
	}
	
	@JavascriptInterface
	public void showToast(String toast) {
	    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}
		
	/**
	 * JavaScript bridge methods run on a WebView background thread, not the UI thread, so the
	 * controller methods they reach are called off the UI thread.
	 */
	@JavascriptInterface
	public void onAdComplete() {
		htmlInterstitialController.onAdComplete();
	}
	
	@JavascriptInterface
	public void onNoAd() {
		htmlInterstitialController.onNoAd();
	}
	
	@JavascriptInterface
	public void onPlaylistComplete() {
		htmlInterstitialController.onPlaylistComplete();
	}
	
	@JavascriptInterface
	public void onAdPlaying() {
		htmlInterstitialController.onAdPlaying();
	}
	
	@JavascriptInterface
	public void onXClicked() {
		htmlInterstitialController.onXClicked();
	}
	
	@JavascriptInterface
	public void setAdNotifiesWhenPlaying() {
		htmlInterstitialController.setAdNotifiesWhenPlaying();
	}

}
