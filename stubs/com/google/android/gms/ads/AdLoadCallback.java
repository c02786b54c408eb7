// Stand-in for Google Mobile Ads' AdLoadCallback, the base of the rewarded and app-open load callbacks
// (the registry does not serve the library).
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
