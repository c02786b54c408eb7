// Stand-in for Google Mobile Ads' AdapterResponseInfo, the ad source that filled a request
// (the registry does not serve the library).
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adSourceName;

    public AdapterResponseInfo(String adSourceName) {
        this.adSourceName = adSourceName;
    }

    public String getAdSourceName() {
        return adSourceName;
    }
}
