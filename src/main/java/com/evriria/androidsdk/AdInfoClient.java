package com.evriria.androidsdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

/**
 * Class that holds the Google Play Device Id information for use
 * during ad loads.
 */
public class AdInfoClient {

    /**
     * The Google AdID
     */
    private static volatile String googleAdId = null;
    /**
     * The doNotTrack setting
     */
    private static volatile String doNotTrack = null;

    //This is for guaranteeing singular execution of the init method
    private static volatile boolean initialized = false;

    public static void init(final Context context) {
        if (!initialized) {
            //Start the async information gathering process
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                                googleAdId = info.getId();
                                doNotTrack = Boolean.toString(info.isLimitAdTrackingEnabled());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
            initialized = true;
        }
    }

    static boolean isInitialized() {
        return initialized;
    }

    static String getGoogleAdId() {
        return googleAdId == null ? UUID.randomUUID().toString() : googleAdId;
    }

    static String getDoNotTrack() {
        return doNotTrack == null ? "true" : doNotTrack;
    }

}
