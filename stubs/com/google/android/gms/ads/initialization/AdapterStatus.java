// Stand-in for Google Mobile Ads' AdapterStatus, one mediation adapter's start-up state
// (the registry does not serve the library; the stand-in has no adapters).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State { NOT_READY, READY }

    State getInitializationState();

    String getDescription();

    int getLatency();
}
