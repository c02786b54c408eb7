// Stand-in for Google Mobile Ads' AdRequest (the registry does not serve the library); the SDK sets nothing on it.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
