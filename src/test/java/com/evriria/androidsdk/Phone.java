/*
 * Called from every test's setup, setUp writes a fixed ANDROID_ID into secure settings and makes a
 * connected Wi-Fi network active. setActiveNetwork on its own lets a test swap in another network,
 * or null, afterwards.
 */
package com.evriria.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.robolectric.shadows.ShadowNetworkInfo;

/** Gives Robolectric's device the values that a phone has: an ANDROID_ID and an active network. */
final class Phone {

    static void setUp(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        setActiveNetwork(context, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void setActiveNetwork(Context context, NetworkInfo networkInfo) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(networkInfo);
    }
}
