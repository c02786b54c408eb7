// Stand-in for Google Mobile Ads' InitializationStatus (the registry does not serve the library).
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
