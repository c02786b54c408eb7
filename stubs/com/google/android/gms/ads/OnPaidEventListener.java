// Stand-in for Google Mobile Ads' OnPaidEventListener (the registry does not serve the library).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
