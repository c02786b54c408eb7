// Stand-in for the host game engine's com.m2.m2frame.PlatformInfo: the game package's channel settings
// (PLATFORM_ID, CHANNEL_ID, ...) from its manifest meta-data, and the engine's TEA agent channel (none here).
package com.m2.m2frame;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PlatformInfo {
    public static String teaChannelId = "";

    public static String getInfoWithKey(Context context, String key, String defaultValue) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
