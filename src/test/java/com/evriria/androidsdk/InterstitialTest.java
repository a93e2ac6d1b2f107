/*
 * Tests the interstitial flow: EvriRiaInterstitial.loadAd starts EvriRiaActivity with an intent,
 * the activity shows an ad view, and an HtmlInterstitialController tracks its state. Setup records
 * that intent, builds the activity from it, and takes the WebView at child 0, the close button at
 * child 1 and the JavaScript interface registered as "Android". Tests call the bridge and
 * WebViewClient callbacks by hand. They then read the controller's state by reflection from a
 * static field of EvriRiaActivity and check whether the activity is finishing. Because the
 * controller is static, a finished ad affects activities built later from the same intent.
 */
package com.evriria.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.evriria.androidsdk.HtmlInterstitialController.State;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * All fields below are assigned by showInterstitial and reassigned when a test calls it again.
     */
    private Application app;
    private Intent launch;
    private ActivityController<EvriRiaActivity> activity;
    private WebView webView;
    private Button closeButton;
    private JwPlayerInterface bridge;

    @Before
    public void showInterstitial() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        AdInfoClient.init(app);
        // loadAd starts the activity from the Application. Robolectric only records the intent, so
        // the test reads it and builds the activity itself.
        new EvriRiaInterstitial(app, "inter-plc").loadAd();
        launch = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(EvriRiaActivity.class, launch).setup();
        FrameLayout adView = adViewOf(activity.get());
        webView = (WebView) adView.getChildAt(0);
        closeButton = (Button) adView.getChildAt(1);
        bridge = (JwPlayerInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void interstitialShowsAdUrlCloseButtonAndBridge() {
        assertEquals(EvriRiaActivity.class.getName(), launch.getComponent().getClassName());
        // NEW_TASK is required because the interstitial was given the Application rather than an
        // activity to start from.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(EvriRiaAd.BASE_URL + "&"));
        // network=Wifi follows from the connected Wi-Fi network that Phone.setUp makes active.
        for (String pair : new String[] {"&plc=inter-plc", "&platform=android", "&sdkv=1.0.15", "&network=Wifi"}) {
            assertTrue(url, url.contains(pair));
        }
        assertEquals("X", closeButton.getText().toString());
        assertTrue(closeButton.isShown());
        assertNotNull(bridge);
    }

    @Test
    public void eachInterstitialShowsItsOwnPlacement() {
        // Creating a second interstitial before the first loads must not change the placement the
        // first one shows.
        EvriRiaInterstitial first = new EvriRiaInterstitial(app, "first-plc");
        new EvriRiaInterstitial(app, "second-plc");
        first.loadAd();
        EvriRiaActivity shown = Robolectric.buildActivity(EvriRiaActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView firstWebView = (WebView) adViewOf(shown).getChildAt(0);
        String url = shadowOf(firstWebView).getLastLoadedUrl();
        assertTrue(url, url.contains("&plc=first-plc"));
    }

    @Test
    public void adPageEventsMoveTheStateAndCloseWhenComplete() throws Exception {
        // Page finished moves the state to LOADING_VIDEO, onAdPlaying moves it to PLAYING, and
        // onAdComplete moves it to COMPLETED and finishes the activity.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://ads.adsdk.example/page");
        assertEquals(State.LOADING_VIDEO, controller().getState());
        bridge.onAdPlaying();
        assertEquals(State.PLAYING, controller().getState());
        assertFalse(activity.get().isFinishing());
        bridge.onAdComplete();
        assertEquals(State.COMPLETED, controller().getState());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void noAdAndPageLoadErrorEndAsFailed() throws Exception {
        bridge.onNoAd();
        assertEquals(State.FAILED, controller().getState());
        assertTrue(activity.get().isFinishing());

        // Runs setup again so the page-error path starts from a new interstitial, activity and
        // controller.
        showInterstitial();
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host not found", "http://ads.adsdk.example/");
        assertEquals(State.FAILED, controller().getState());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void clickThroughOpensBrowserAndClosesAsClicked() throws Exception {
        String landing = "http://advertiser.example/landing?id=7";
        // A click-through returns true and opens the browser with NEW_TASK, since the context is
        // the Application. It also sets the state to CLICKED and finishes the activity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(landing), browser.getData());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(State.CLICKED, controller().getState());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void closeButtonFinishes() {
        // The close button finishes the activity with no bridge call.
        closeButton.performClick();
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void pausingPausesAndResumingPlaysAgain() throws Exception {
        // The ad is marked as one that reports playing, then reported as playing, before the
        // activity pauses.
        bridge.setAdNotifiesWhenPlaying();
        bridge.onAdPlaying();
        activity.pause();
        assertEquals(State.PAUSED, controller().getState());
        activity.resume();
        String play = "javascript:document.getElementsByTagName('video')[0].play()";
        // The play script may be loaded later through posted work. The loop waits up to 50 rounds
        // of 100 ms, about 5 s, and idles the main looper each round so posted tasks run.
        for (int i = 0; i < 50 && !play.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(play, shadowOf(webView).getLastLoadedUrl());
        assertEquals(State.PLAYING, controller().getState());
    }

    @Test
    public void activityRefusesMissingControllerFinishesEndedAdAndIgnoresBack() {
        // Back is ignored while the ad is showing.
        activity.get().onBackPressed();
        assertFalse(activity.get().isFinishing());

        bridge.onAdComplete();
        // The static controller is now COMPLETED, so an activity created from the same intent
        // finishes in onCreate.
        EvriRiaActivity relaunched = Robolectric.buildActivity(EvriRiaActivity.class, launch).create().get();
        assertTrue(relaunched.isFinishing());

        // With no controller set, creating the activity throws IllegalStateException.
        EvriRiaActivity.setHtmlInterstitialController(null);
        assertThrows(IllegalStateException.class, () -> Robolectric.buildActivity(EvriRiaActivity.class, launch).create());
    }

    /**
     * The ad view is the first child of the activity's content frame.
     */
    private static FrameLayout adViewOf(EvriRiaActivity shown) {
        ViewGroup content = shown.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(0);
    }

    /**
     * The field is static, so get(null) reads it without an instance.
     */
    private static HtmlInterstitialController controller() throws Exception {
        Field field = EvriRiaActivity.class.getDeclaredField("htmlInterstitialController");
        field.setAccessible(true);
        return (HtmlInterstitialController) field.get(null);
    }
}
