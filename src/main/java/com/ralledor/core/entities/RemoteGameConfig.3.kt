package com.ralledor.core.entities

import com.ralledor.core.GlobalState
import com.ralledor.core.logging.merror
import com.ralledor.core.mqtt.entity.MQTTConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RemoteGameConfig(
    private var code: String = "",
    private var name: String = "",

    ////Account
    private var loginHistoryAllowed: Boolean = true,
    private var accountSwitchingAllowed: Boolean = true,

    private var isConfirmAgreementAtFirst: Boolean = false,

    private var silenceLoginAllowed: Boolean = false,
    private var recommendLoginPlatform: RevealedPlatform? = null,

    private var facebookAllowed: Boolean = true,
    private var appleAllowed: Boolean = true,
    private var googleAllowed: Boolean = true,
    private var emailAllowed: Boolean = false,
    private var vkAllowed: Boolean = false,
    private var lineAllowed: Boolean = false,
    private var kakaoAllowed: Boolean = false,

    ////Web
    private var supportAllowed: Boolean = false,
    private var forumAllowed: Boolean = false,
    private var chargeAllowed: Boolean = false,
    private var securityCodeAllowed: Boolean = false,
    private var securityCenterAllowed: Boolean = false,

    ////Share

    private var shareButtonAllowed: Boolean = false,

    private var isShareToFacebook: Boolean = false,
    private var isShareToLine: Boolean = false,
    private var isShareToVK: Boolean = false,
    private var isShareToWhatsApp: Boolean = false,
    private var isShareToKakao: Boolean = false,
    private var isShareToMessenger: Boolean = false,
    private var isShareToInstagram: Boolean = false,
    private var isShareToTwitter: Boolean = false,

    private var shareUrlForFacebook: String = "",
    private var shareUrlForLine: String = "",
    private var shareUrlForVK: String = "",
    private var shareUrlForWhatsApp: String = "",
    private var shareUrlForKakao: String = "",
    private var shareUrlForMessenger: String = "",
    private var shareUrlForInstagram: String = "",
    private var shareUrlForTwitter: String = "",

    ////Survey
    private var isSurveyAllowed: Boolean = false,

    ////IDFA
    private var idfaAllowed: Boolean = false,

    ////DynamicTerms
    private var dynamicTerms: DynamicTerms = DynamicTerms(),

    private var recommendLoginMode: String = "",

    private var loginPageLogo: String = "",
    /// Eu
    private var isInEU: Boolean = false,

    private var maxRetentionDays: Int = 7,

    ////Center
    private var personalCenterLinkAccountAllowed: Boolean = false,

    ////Country
    private var country: String = "",
    private var country3: String = "",

    ////ThirdParty
    private var tpAllowed: Boolean = false,
    private var tpGuide: String = "",
    private var tpGuideShowType: BrowserType = BrowserType.Browser,
    private var tpContent: String = "",
    private var tpContentShowType: BrowserType = BrowserType.Browser,

    ////RealName
    private var hhgameRealNameAuthentication: Boolean = false,

    //// Integrity
    private var integrityConfig: IntegrityConfig = IntegrityConfig(),

    ////Ad
    private var adConfig: AdConfig? = null,
    private var adMediationRandom: WeightedRandom? = null,

    // Age Signals
    private var ageSignalsAllowed: Boolean = false,
    // Cache duration in seconds (default 30 days)
    private var ageSignalsCacheSeconds: Int = 30 * 24 * 60 * 60,

    ////Payment Web
    private var rechargeOfficialWebsite: String = "",
    private var rechargeOfficialWebsiteShowType: BrowserType = BrowserType.Browser,
    private var orderDetailsUrl: String = "",
    private var orderDetailsShowType: BrowserType = BrowserType.Browser,

    // 替代支付显示配置
    private var alternativeBillingShowType: BrowserType = BrowserType.Browser,
    // 替代支付国家列表
    private var alternativeCountries: List<String> = emptyList(),

    private var mqttConfig: MQTTConfig? = null,

    ) : GameConfigBase() {
    // True only when the config asks for agreement first, "priority-accept-policy" is not the
    // exact string "true", and no "token_data" is stored.
    val shouldConfirmAgreement: Boolean
        get() {
            val priorityAcceptPolicy = GlobalState.keyValueCache.get("priority-accept-policy")
            // Any value other than "true", including other casing, falls through to the agreement
            // check.
            return if (priorityAcceptPolicy != "true") {
                // An empty stored token counts as never logged in, so the agreement is asked again
                // after that value is cleared.
                isConfirmAgreementAtFirst && GlobalState.localPreferenceStore.get("token_data")
                    .isEmpty()
            } else {
                false
            }
        }

    // Read from the cache on every access, so a later cache update shows here without rebuilding
    // this config.
    val socialMedia: SocialMedia
        get() {
            val socialMedia = GlobalState.keyValueCache.get("socialMediaConfig")
            return SocialMedia(value = socialMedia)
        }

    // Starts from every default via this(); unparsable text is logged and leaves the instance
    // fully at those defaults.
    constructor(string: String) : this() {
        val element = try {
            json.parseToJsonElement(string)
        } catch (e: Exception) {
            merror("parseToJsonElement error: $e")
            // Returning here skips build, so a bad payload never partially overwrites fields.
            return
        }
        build(element)
    }

    // Same defaults-first order as the string constructor, but a malformed element is not caught
    // here.
    constructor(element: JsonElement) : this() {
        build(element)
    }

    // Only an empty url falls back, so a whitespace-only url is kept as is.
    private fun handleShareUrl(url: String, default: String): String {
        return if (url.isNotEmpty()) url else default
    }

}
