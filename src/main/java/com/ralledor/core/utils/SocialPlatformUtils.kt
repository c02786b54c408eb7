/*
 * Turns the global remote game config into the set of share targets. Each of six platforms whose
 * flag is on contributes its share URL, either as a map keyed by platform or as an ordered list of
 * ShareElement. Both functions read GlobalState.remoteGameConfig on every call and return an empty
 * result when it is null.
 */
package com.ralledor.core.utils

import com.ralledor.core.GlobalState
import com.ralledor.core.entities.ShareElement
import com.ralledor.core.entities.SocialPlatform

object SocialPlatformUtils {

    // 获取远程配置中开启的分享平台及其分享链接
    fun getAvailableSocialPlatform(): Map<SocialPlatform, String> {
        // Without a remote config no platform is offered, so callers get an empty map.
        val remoteGameConfig = GlobalState.remoteGameConfig ?: return mapOf()
        val map = mutableMapOf<SocialPlatform, String>()
        if (remoteGameConfig.isShareToFacebook) {
            // A platform whose flag is off is left out entirely, even if its URL is set.
            map[SocialPlatform.FACEBOOK] = remoteGameConfig.shareUrlForFacebook
        }
        if (remoteGameConfig.isShareToLine) {
            map[SocialPlatform.LINE] = remoteGameConfig.shareUrlForLine
        }
        if (remoteGameConfig.isShareToVK) {
            map[SocialPlatform.VK] = remoteGameConfig.shareUrlForVK
        }
        if (remoteGameConfig.isShareToWhatsApp) {
            map[SocialPlatform.WHATSAPP] = remoteGameConfig.shareUrlForWhatsApp
        }
        if (remoteGameConfig.isShareToKakao) {
            map[SocialPlatform.KAKAO] = remoteGameConfig.shareUrlForKakao
        }
        if (remoteGameConfig.isShareToMessenger) {
            map[SocialPlatform.MESSENGER] = remoteGameConfig.shareUrlForMessenger
        }
        // Copies into a read-only Map so the mutable builder is not handed out.
        return map.toMap()
    }

    // 将远程配置中的每个针对社会化平台的开关以及链接，综合成一个列表
    fun shareElements(): List<ShareElement> {
        val shareElements: MutableList<ShareElement> = mutableListOf()
        val remoteGameConfig = GlobalState.remoteGameConfig ?: return emptyList()
        // The order is fixed as Facebook, Line, VK, WhatsApp, Kakao, Messenger; with only Line and
        // Kakao enabled, the result is [LINE, KAKAO].
        if (remoteGameConfig.isShareToFacebook) {
            shareElements.add(
                ShareElement(
                    SocialPlatform.FACEBOOK,
                    remoteGameConfig.shareUrlForFacebook
                )
            )
        }
        if (remoteGameConfig.isShareToLine) {
            shareElements.add(
                ShareElement(
                    SocialPlatform.LINE,
                    remoteGameConfig.shareUrlForLine
                )
            )
        }
        if (remoteGameConfig.isShareToVK) {
            shareElements.add(
                ShareElement(
                    SocialPlatform.VK,
                    remoteGameConfig.shareUrlForVK
                )
            )
        }
        if (remoteGameConfig.isShareToWhatsApp) {
            shareElements.add(
                ShareElement(
                    SocialPlatform.WHATSAPP,
                    remoteGameConfig.shareUrlForWhatsApp
                )
            )
        }
        if (remoteGameConfig.isShareToKakao) {
            shareElements.add(
                ShareElement(
                    SocialPlatform.KAKAO,
                    remoteGameConfig.shareUrlForKakao
                )
            )
        }
        if (remoteGameConfig.isShareToMessenger) {
            shareElements.add(
                ShareElement(
                    SocialPlatform.MESSENGER,
                    remoteGameConfig.shareUrlForMessenger
                )
            )
        }
        // Returns the list it just built, so each call yields a fresh one.
        return shareElements
    }
}
