// Stand-in for the Kakao SDK's KakaoSdk (served only by Kakao's own repository): records the app key it was
// started with.
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {
    private static String appKey;

    public static void init(Context context, String appKey) {
        KakaoSdk.appKey = appKey;
        System.out.println("Kakao stand-in: init with app key " + appKey);
    }
}
