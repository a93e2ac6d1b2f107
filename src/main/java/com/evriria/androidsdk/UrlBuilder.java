/*
 * Builds an ad-request URL by gathering placement, cache-buster, advertising, location, carrier,
 * network, device and OS values into one map of query parameters, then appending them to a base
 * URL. The constructor seeds the map, and buildUrl runs each collector before encode turns the map
 * into the query. Each collector except the advertising one catches its own exceptions and simply
 * leaves its keys out.
 */
package com.evriria.androidsdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

class UrlBuilder {
    public static final String URL_ENCODING = "UTF-8";
    private static final String PLC = "plc";
    private static final String CACHE_BUSTER = "cb";
    private static final String SDK_VERSION = "sdkv";
    private static final String DO_NOT_TRACK = "dnt";

    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "long";
    private static final String GOOGLE_AD_ID = "adid";
    private static final String ANDROID_ID = "oid";

    private static final String CELL_CARRIER = "ntid";
    private static final String NETWORK = "network";
    private static final String OS = "platform";
    private static final String OS_VERSION = "osv";

    private static final String ANDROID = "android";
    private static final String WIFI = "Wifi";

    private Context context;
    private String baseUrl;
    /**
     * Query parameter name to raw, unencoded value; a later put for the same key replaces the
     * earlier value.
     */
    private Map<String, String> args;

    public UrlBuilder (Context context, String baseUrl, String plc) {
        this.context = context;
        this.baseUrl = baseUrl;
        args = new HashMap<String, String>();
        args.put(PLC, plc);
        // Random value in the range 0 to Integer.MAX_VALUE minus one, drawn once per builder, so
        // repeated buildUrl calls on the same instance reuse it.
        args.put(CACHE_BUSTER, Integer.toString(new Random().nextInt(Integer.MAX_VALUE)));
    }

    public String buildUrl() {
        // Runs first, so a missing AdInfoClient.init throws before any other value is collected or
        // a URL is returned.
        getAdvertisingInformation();
        getLocation();
        getCellCarrier();
        getNetwork();
        getAndroidId();
        getDeviceInfo();

        return encode();
    }

    private void getAdvertisingInformation() {

        // This is the only collector that fails loudly: the IllegalStateException reaches the
        // caller of buildUrl.
        if(!AdInfoClient.isInitialized()){
            Log.e("EvriRiaInterstitial", "You must call AdInfoClient.init(Context) before trying to launch ads.");
            throw new IllegalStateException("You must call AdInfoClient.init(Context) before trying to launch ads.");
        }


        args.put(GOOGLE_AD_ID, AdInfoClient.getGoogleAdId());
        args.put(DO_NOT_TRACK, AdInfoClient.getDoNotTrack());
    }

    private void getDeviceInfo() {
        args.put(SDK_VERSION, "1.0.15");
        args.put(OS, ANDROID);
        args.put(OS_VERSION, Build.VERSION.RELEASE);
    }

    private void getAndroidId() {
        try {
            args.put(ANDROID_ID, Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getNetwork() {
        try {
            String networkType = "";

            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            // A null result or a network that is not connecting leaves the value as the empty
            // string, so the network key is still sent.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = WIFI;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // For mobile data the subtype name (for example "LTE") is sent in place of a
                    // fixed label.
                    networkType = networkInfo.getSubtypeName();
                }
            }
            args.put(NETWORK, networkType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getCellCarrier() {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A SecurityException or any other failure is printed and the ntid key is left out.
            args.put(CELL_CARRIER, manager.getNetworkOperatorName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getLocation() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // Tries the network, then GPS, then passive last-known fixes. If all three are null,
            // the NullPointerException on the next line is caught, and neither lat nor long is
            // added.
            if(location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
            }
            args.put(LATITUDE, Double.toString(location.getLatitude()));
            args.put(LONGITUDE, Double.toString(location.getLongitude()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String encode() {
        StringBuilder baseUrlBuilder = new StringBuilder(baseUrl);
        // Pairs follow HashMap iteration order, so their order in the URL is not fixed. Each pair
        // starts with "&", so any "?" has to come from baseUrl. Values are encoded and keys are
        // not.
        for (String key : args.keySet()) {
            try {
                baseUrlBuilder.append("&").append(key).append("=").append(URLEncoder.encode(args.get(key), URL_ENCODING));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return baseUrlBuilder.toString();
    }
}
