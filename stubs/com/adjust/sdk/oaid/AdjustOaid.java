// Stand-in for Adjust's OAID plug-in (com.adjust.sdk:adjust-android-oaid, not served by the registry), which reads
// the device's Open Anonymous Device ID for Adjust. No OAID provider exists here: it records the request.
package com.adjust.sdk.oaid;

import android.content.Context;

public class AdjustOaid {
    private static boolean readRequested;

    public static void readOaid(Context context) {
        readRequested = true;
        System.out.println("AdjustOaid stand-in: OAID read requested; no OAID provider on this device");
    }
}
