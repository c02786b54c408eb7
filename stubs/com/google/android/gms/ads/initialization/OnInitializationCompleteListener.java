// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (the registry does not serve the library).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
