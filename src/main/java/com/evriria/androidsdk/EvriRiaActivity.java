/*
 * Hosts the full-screen interstitial for a controller handed over through a static field. onCreate
 * finishes at once for terminal states, rejects an uninitialized controller and otherwise builds,
 * shows and loads the ad. Lifecycle callbacks are passed to the controller so it can pause and
 * resume its video.
 */
package com.evriria.androidsdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class EvriRiaActivity extends Activity {

    private final static int SDK_INT = android.os.Build.VERSION.SDK_INT;
    /**
     * Static so the launcher can hand the controller over without an Intent extra.
     */
    private static HtmlInterstitialController htmlInterstitialController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("onCreate", "EvriRiaActivity Activity being created...");
        // Null means the activity was started before the controller was set.
        if (htmlInterstitialController == null) {
            throw new IllegalStateException("EvriRiaActivity was launched improperly. Consult the documentation for proper use of this class.");
        }
        Log.d("onCreate", "HtmlInterstitialController in state " + htmlInterstitialController.getState().name());
        switch (htmlInterstitialController.getState()) {
            case CLICKED:
            case COMPLETED:
            case FAILED:
                finish();
                break;
            case UNINITIALIZED:
                throw new IllegalStateException("HtmlInterstitialController has not been initialized yet");
            // goFullScreen must come before setContentView, since window features can only be
            // requested before content is added. setup creates both the view returned by getAdView
            // and the URL that loadAd uses.
            default:
                goFullScreen();
                htmlInterstitialController.setAdActivity(this);
                htmlInterstitialController.setup();
                setContentView(htmlInterstitialController.getAdView());
                htmlInterstitialController.loadAd();
                break;
        }
    }

    static void setHtmlInterstitialController(
            HtmlInterstitialController htmlInterstitialController) {
        EvriRiaActivity.htmlInterstitialController = htmlInterstitialController;
    }

    /**
     * Each step has its own try, so one failure does not skip the rest.
     */
    private void goFullScreen() {
        try {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        } catch (Exception e) {
        }
        try {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
        }
        try {
            // getActionBar exists only from Honeycomb on.
            if (SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
                getActionBar().hide();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("onPause", "Pausing");
        htmlInterstitialController.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("onResume", "Resuming");
        htmlInterstitialController.onResume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d("onRestart", "Resuming");
        htmlInterstitialController.onRestart();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not close the ad.
        Log.d("onBackPressed", "Back button press intercepted.");
    }

}
