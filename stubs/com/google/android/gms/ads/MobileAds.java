// Stand-in for Google Mobile Ads (AdMob), which the registry does not serve: only the members the SDK calls.
// It reaches no ad network: initialization completes on the main looper with no mediation adapters.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(Collections::emptyMap));
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        System.out.println("AdMob stand-in: test device ids " + configuration.getTestDeviceIds());
    }
}
