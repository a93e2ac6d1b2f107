/*
 * Checks the query pairs that UrlBuilder appends to a base URL, with Phone's device values and
 * AdInfoClient.init set up first. The pairs helper cuts off the base URL and its "&", then maps
 * each key to its value. It fails on any piece that lacks exactly one "=". Each test changes one
 * input, such as the init flag, the last known locations or the active network, and reads the
 * matching key.
 */
package com.evriria.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    private Application app;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        AdInfoClient.init(app);
    }

    @Test
    public void throwsWithoutAdInfoClientInit() throws Exception {
        // The flag is static and shared by every test in the JVM. It is cleared by reflection and
        // restored in finally; left false, later tests would throw.
        Field initialized = AdInfoClient.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        try {
            assertThrows(IllegalStateException.class, () -> new UrlBuilder(app, EvriRiaAd.BASE_URL, "plc").buildUrl());
        } finally {
            initialized.set(null, true);
        }
    }

    @Test
    public void everyPairFollowsBaseUrlWithAmpersandCacheBusterStaysAndAdidFallsBack() {
        // The placement "a b&c" tests encoding: the space becomes "+" and "&" becomes "%26", so
        // the value cannot split into a new pair.
        UrlBuilder builder = new UrlBuilder(app, EvriRiaAd.BASE_URL, "a b&c");
        String url = builder.buildUrl();
        assertTrue(url, url.startsWith(EvriRiaAd.BASE_URL + "&"));
        Map<String, String> pairs = pairs(url);
        // No provider has a location fix: lat and long are left out.
        assertEquals(new HashSet<>(Arrays.asList("plc", "cb", "adid", "dnt", "ntid", "network", "oid", "sdkv", "platform", "osv")),
                pairs.keySet());
        assertEquals("a+b%26c", pairs.get("plc"));
        // The cache buster is a non-negative integer.
        assertTrue(Integer.parseInt(pairs.get("cb")) >= 0);
        // A second buildUrl on the same builder repeats cb, so the value is fixed per builder, not
        // per call.
        assertEquals(pairs.get("cb"), pairs(builder.buildUrl()).get("cb"));
        // No Play services under Robolectric: a random id and do-not-track.
        UUID.fromString(pairs.get("adid"));
        assertEquals("true", pairs.get("dnt"));
    }

    @Test
    public void locationComesFromFirstProviderWithFix() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both GPS and passive have fixes, but the expected values are GPS's, so GPS is checked
        // before passive.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 48.85, 2.35));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location(LocationManager.PASSIVE_PROVIDER, 1.5, 2.5));
        Map<String, String> pairs = pairs(new UrlBuilder(app, EvriRiaAd.BASE_URL, "plc").buildUrl());
        assertEquals("48.85", pairs.get("lat"));
        assertEquals("2.35", pairs.get("long"));
    }

    @Test
    public void networkIsWifiMobileSubtypeOrEmpty() {
        // The Wi-Fi network from Phone.setUp gives "Wifi".
        assertEquals("Wifi", network());

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // For a mobile network the value is the subtype name, here "LTE".
        mobile.setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        Phone.setActiveNetwork(app, mobile);
        assertEquals("LTE", network());

        // With no active network the key stays, with an empty value.
        Phone.setActiveNetwork(app, null);
        assertEquals("", network());
    }

    private String network() {
        return pairs(new UrlBuilder(app, EvriRiaAd.BASE_URL, "plc").buildUrl()).get("network");
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static Map<String, String> pairs(String url) {
        Map<String, String> pairs = new HashMap<>();
        // Skips BASE_URL and the "&" after it.
        for (String pair : url.substring(EvriRiaAd.BASE_URL.length() + 1).split("&")) {
            // The limit -1 keeps a trailing empty value: "network=" yields ["network", ""].
            // Without it, the split would drop the empty part, giving one element and failing the
            // length check.
            String[] keyValue = pair.split("=", -1);
            assertEquals(pair, 2, keyValue.length);
            pairs.put(keyValue[0], keyValue[1]);
        }
        return pairs;
    }
}
