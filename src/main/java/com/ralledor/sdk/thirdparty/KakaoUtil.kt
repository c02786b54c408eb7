/*
 * Starts the Kakao SDK with the kakaoAppKey package setting, and skips it entirely when that key
 * is empty.
 */
package com.ralledor.sdk.thirdparty

import android.app.Application

import com.kakao.sdk.common.KakaoSdk
import com.ralledor.sdk.common.entity.PackageSettings

object KakaoUtil {

    fun init(application: Application) {
        val appKey = PackageSettings.get("kakaoAppKey")
        if (appKey.isEmpty()) return
        KakaoSdk.init(application, appKey)
    }

}
