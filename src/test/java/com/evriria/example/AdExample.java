package com.evriria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evriria.androidsdk.AdInfoClient;
import com.evriria.androidsdk.EvriRiaActivity;
import com.evriria.androidsdk.EvriRiaAdView;
import com.evriria.androidsdk.EvriRiaInterstitial;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * How an app shows an interstitial and a banner, with Robolectric playing the phone.
 * Run it alone with the README's example command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

    @Test
    public void showAds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone: an ANDROID_ID and an active Wi-Fi network.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        // The app: init once, then show an interstitial.
        AdInfoClient.init(app);
        new EvriRiaInterstitial(app, "example-interstitial").loadAd();

        // Android launches the activity that the library started.
        EvriRiaActivity activity = Robolectric.buildActivity(EvriRiaActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ViewGroup adView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView interstitialWebView = (WebView) adView.getChildAt(0);
        System.out.println("Interstitial loaded: " + shadowOf(interstitialWebView).getLastLoadedUrl());

        // The ad page tells the library that the ad has ended, as its JavaScript would.
        Object pageInterface = shadowOf(interstitialWebView).getJavascriptInterface("Android");
        Method onAdComplete = pageInterface.getClass().getMethod("onAdComplete");
        onAdComplete.setAccessible(true);
        onAdComplete.invoke(pageInterface);
        System.out.println("Interstitial finishing after onAdComplete: " + activity.isFinishing());

        // The app: a banner inside one of its activities.
        Activity appActivity = Robolectric.buildActivity(Activity.class).setup().get();
        EvriRiaAdView banner = new EvriRiaAdView(appActivity);
        appActivity.setContentView(banner);
        banner.loadAd("example-banner");
        System.out.println("Banner loaded: " + shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl());
    }
}
