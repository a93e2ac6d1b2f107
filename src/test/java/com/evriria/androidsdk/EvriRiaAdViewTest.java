/*
 * Exercises the banner view under Robolectric, where each test starts from an activity whose
 * content is a fresh EvriRiaAdView, created after Phone's device values and AdInfoClient.init are
 * in place. Tests reach the WebView that the banner adds as its first child and drive its
 * WebViewClient by hand. They check the loaded ad URL, the script loaded once the page finishes,
 * and the browser intent started for a click. The feedback test sends HTTP through a local server
 * set as the proxy. EvriRiaAd.sendFeedback and the proxy properties are static, process-wide state
 * that teardown resets.
 */
package com.evriria.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvriRiaAdViewTest {

    /**
     * Given to shouldOverrideUrlLoading as the clicked target; it is expected back as the intent's
     * data and inside the feedback message.
     */
    private static final String LANDING = "http://advertiser.example/landing";

    private Activity activity;
    private EvriRiaAdView adView;

    @Before
    public void placeBanner() {
        // setup() takes the activity through create, start and resume, so it can host the banner
        // as its content view.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Phone.setUp(activity);
        AdInfoClient.init(activity);
        adView = new EvriRiaAdView(activity);
        activity.setContentView(adView);
    }

    @After
    public void stopFeedback() {
        // The flag is static and shared: the feedback test turns it on through an interstitial,
        // and the banner then reports. Without this reset, later tests would also send feedback.
        EvriRiaAd.sendFeedback = false;
        // Proxy properties are JVM-wide; if left set, later HTTP requests would go to a server
        // that has already stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void bannerLoadsAdUrlStripsPaddingAndOpensClicksInBrowser() {
        adView.loadAd("banner-plc");
        // The banner's WebView sits at child index 0.
        WebView webView = (WebView) adView.getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The URL is BASE_URL, then "&", then the query pairs, so the placement shows up as
        // "&plc=banner-plc".
        assertTrue(url, url.startsWith(EvriRiaAd.BASE_URL + "&"));
        assertTrue(url, url.contains("&plc=banner-plc"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The test calls onPageFinished directly. The client responds by loading the padding
        // script as a URL, so that script becomes the last loaded URL.
        client.onPageFinished(webView, url);
        assertEquals(EvriRiaAd.NO_PADDING_NO_MARGIN_CENTER_JS, shadowOf(webView).getLastLoadedUrl());
        assertEquals(LayoutParams.WRAP_CONTENT, webView.getLayoutParams().width);

        // True means the WebView does not open the landing page itself; an ACTION_VIEW intent for
        // it is started instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, LANDING));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(LANDING), browser.getData());
    }

    @Test
    public void backgroundColorCanBeSetBeforeLoadAd() {
        // A colour set before loadAd is kept as a ColorDrawable, and loading afterwards still adds
        // exactly one child.
        adView.setBackgroundColor(0xff222222);
        assertEquals(0xff222222, ((ColorDrawable) adView.getBackground()).getColor());
        adView.loadAd("banner-plc");
        assertEquals(1, adView.getChildCount());
    }

    @Test
    public void clickSendsDebugLinesToFeedbackServer() throws Exception {
        // Holds the first request's URI so the test thread can wait for it.
        BlockingQueue<URI> received = new ArrayBlockingQueue<>(1);
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI());
            // 204 with length -1 sends headers only, with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            // Plain HTTP requests that honour these properties go to the local server with the
            // absolute URI in the request line. That is why getHost() still shows the host the SDK
            // meant to reach.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            // The interstitial is created here only to switch feedback on; the banner click below
            // is what sends it.
            new EvriRiaInterstitial(activity, "inter-plc").setSendFeedback(true);
            adView.loadAd("banner-plc");
            WebView webView = (WebView) adView.getChildAt(0);
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, LANDING);

            // Waits up to 10 s, because the request may be sent off the test thread. A timeout
            // returns null, and the test then fails at getHost().
            URI feedback = received.poll(10, TimeUnit.SECONDS);
            assertEquals("debug.adsdk.example", feedback.getHost());
            // Decoded once so the assertions can match the readable log text.
            String query = URLDecoder.decode(feedback.getRawQuery(), "UTF-8");
            assertTrue(query, query.startsWith("class=com.evriria.androidsdk.EvriRiaAdView&data="));
            assertTrue(query, query.contains("com.evriria.androidsdk.EvriRiaAdView : EvriRiaAdView : Loading URL"));
            assertTrue(query, query.contains("User clicked the ad. Launching new activity with URL <<" + LANDING + ">>"));
        } finally {
            // Inside finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
