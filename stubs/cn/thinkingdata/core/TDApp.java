// Stand-in for ThinkingData's TDApp, which starts its other modules (the registry does not serve the library):
// prints what it was given.
package cn.thinkingdata.core;

import android.content.Context;

public class TDApp {
    public static void init(Context context, TDSettings settings) {
        System.out.println("ThinkingData stand-in: TDApp init app " + settings.appId + " at " + settings.serverUrl);
    }
}
