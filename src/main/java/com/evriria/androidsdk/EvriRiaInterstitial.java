/*
 * Public entry point for an interstitial. The constructor creates a controller for the placement,
 * and loadAd hands it to EvriRiaActivity through a static setter before starting that activity.
 */
package com.evriria.androidsdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EvriRiaInterstitial {

    private HtmlInterstitialController htmlInterstitialController;
    Context context;
    String plc;

    public void setSendFeedback(boolean sendFeedback) {
        Log.d("sendFeedback", "sendFeedback set to " + sendFeedback);
        // Sets a global flag shared by every ad, not just this instance.
        EvriRiaAd.sendFeedback = sendFeedback;
    }

    /**
     * This starts the initialization process for an EvriRiaInterstitial.
     *
     * @param context The current context.
     * @param plc     The EvriRiaInterstitial PLC.
     */
    public EvriRiaInterstitial(Context context, String plc) {
        this.context = context;
        this.plc = plc;
        htmlInterstitialController = new HtmlInterstitialController(context);
        htmlInterstitialController.setPlc(plc);
    }

    public void loadAd() {
        Log.d("loadAd", "Ad starting...");
        // This must happen before startActivity, since EvriRiaActivity.onCreate throws when no
        // controller is set.
        EvriRiaActivity.setHtmlInterstitialController(htmlInterstitialController);
        // NEW_TASK allows starting from a non-Activity context.
        context.startActivity(new Intent(context, EvriRiaActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void preLoadAd() {
        Log.d("preLoad", "preLoadAd() called.");
    }

    public boolean isReady() {
        return false;
    }

}
