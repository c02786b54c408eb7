package com.ralledor.core.entities

import com.ralledor.core.GlobalState
import com.ralledor.core.field
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.merror
import com.ralledor.core.mqtt.entity.MQTTConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds the remote game settings. Every field is private and mutable, and it is filled from a JSON
 * tree by build rather than by field-by-field decoding.
 */
@Serializable
class RemoteGameConfig() : GameConfigBase() {
    /**
     * These initial values are what callers see for any key that build never assigns: "", false, 0
     * or null.
     */
    private var code: String = ""
    private var name: String = ""
    private var loginHistoryAllowed: Boolean = false
    private var accountSwitchingAllowed: Boolean = false
    private var facebookAllowed: Boolean = false
    private var appleAllowed: Boolean = false
    private var googleAllowed: Boolean = false
    private var shareUrlForFacebook: String = ""
    private var shareUrlForLine: String = ""
    private var shareUrlForVK: String = ""
    private var shareUrlForWhatsApp: String = ""
    private var shareUrlForKakao: String = ""
    private var shareUrlForMessenger: String = ""
    private var shareUrlForInstagram: String = ""
    private var shareUrlForTwitter: String = ""
    private var dynamicTerms: DynamicTerms? = null
    private var recommendLoginMode: String = ""
    /**
     * Stays 0 unless the response carries "maxRetentionDays". See build for the fallback of 7.
     */
    private var maxRetentionDays: Int = 0
    private var country: String = ""
    private var country3: String = ""
    private var tpGuide: String = ""
    private var tpGuideShowType: BrowserType? = null
    private var tpContent: String = ""
    private var tpContentShowType: BrowserType? = null
    private var integrityConfig: IntegrityConfig? = null
    /**
     * Stored in seconds, although the response gives days.
     */
    private var ageSignalsCacheSeconds: Int = 0
    private var rechargeOfficialWebsite: String = ""
    private var rechargeOfficialWebsiteShowType: BrowserType? = null
    private var orderDetailsUrl: String = ""
    private var orderDetailsShowType: BrowserType? = null
    private var alternativeBillingShowType: BrowserType? = null
    /**
     * Null means the key was absent. An empty list means the response sent an empty array.
     */
    private var alternativeCountries: List<String>? = null
    private var isConfirmAgreementAtFirst: Boolean = false
    private var silenceLoginAllowed: Boolean = false
    private var emailAllowed: Boolean = false
    private var vkAllowed: Boolean = false
    private var lineAllowed: Boolean = false
    private var kakaoAllowed: Boolean = false
    private var supportAllowed: Boolean = false
    private var forumAllowed: Boolean = false
    private var chargeAllowed: Boolean = false
    private var securityCodeAllowed: Boolean = false
    private var securityCenterAllowed: Boolean = false
    private var shareButtonAllowed: Boolean = false
    private var isShareToFacebook: Boolean = false
    private var isShareToLine: Boolean = false
    private var isShareToVK: Boolean = false
    private var isShareToWhatsApp: Boolean = false
    private var isShareToKakao: Boolean = false
    private var isShareToMessenger: Boolean = false
    private var isShareToInstagram: Boolean = false
    private var isShareToTwitter: Boolean = false
    private var isSurveyAllowed: Boolean = false
    private var idfaAllowed: Boolean = false
    private var isInEU: Boolean = false
    private var personalCenterLinkAccountAllowed: Boolean = false
    private var tpAllowed: Boolean = false
    private var hhgameRealNameAuthentication: Boolean = false
    private var adConfig: AdConfig? = null
    private var adMediationRandom: WeightedRandom? = null
    private var ageSignalsAllowed: Boolean = false
    private var mqttConfig: MQTTConfig? = null

    // Reads the settings from the "result" object of the remote config response.
    private fun build(data: JsonElement) {
        // When the response has no "result" object, nothing is assigned and every field keeps its
        // initial value. The root must be a JSON object, or jsonObject throws.
        if (data.jsonObject.containsKey(("result"))) {
            val result = data.field("result")
            // This is the pattern for every read below. A missing key yields the default after the
            // elvis. A key whose value is an object or array makes jsonPrimitive throw, which ends
            // the whole build. A JSON null read with content gives the text "null", not the
            // default.
            code = (if (!result.jsonObject.containsKey("code")) null else result.field("code").jsonPrimitive.content)
                ?: ""
            name = (if (!result.jsonObject.containsKey("name")) null else result.field("name").jsonPrimitive.content)
                ?: ""
            // booleanOrNull turns JSON null and any text other than a boolean literal into null,
            // so those read as false.
            loginHistoryAllowed =
                (if (!result.jsonObject.containsKey("loginHistoryAllowed")) null else result.field("loginHistoryAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            accountSwitchingAllowed =
                (if (!result.jsonObject.containsKey("accountSwitchingAllowed")) null else result.field("accountSwitchingAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            appleAllowed =
                (if (!result.jsonObject.containsKey("appleAllowed")) null else result.field("appleAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            facebookAllowed =
                (if (!result.jsonObject.containsKey("facebookAllowed")) null else result.field("facebookAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            googleAllowed =
                (if (!result.jsonObject.containsKey("googleAllowed")) null else result.field("googleAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            emailAllowed =
                (if (!result.jsonObject.containsKey("emailAllowed")) null else result.field("emailAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            vkAllowed =
                (if (!result.jsonObject.containsKey("vkAllowed")) null else result.field("vkAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            lineAllowed =
                (if (!result.jsonObject.containsKey("lineAllowed")) null else result.field("lineAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            kakaoAllowed =
                (if (!result.jsonObject.containsKey("kakaoAllowed")) null else result.field("kakaoAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            supportAllowed =
                (if (!result.jsonObject.containsKey("supportAllowed")) null else result.field("supportAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            chargeAllowed =
                (if (!result.jsonObject.containsKey("chargeAllowed")) null else result.field("chargeAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            forumAllowed =
                (if (!result.jsonObject.containsKey("forumAllowed")) null else result.field("forumAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            securityCodeAllowed =
                (if (!result.jsonObject.containsKey("securityCodeAllowed")) null else result.field("securityCodeAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            // The share URLs are assigned only when "shareUrlList" is present; otherwise they keep
            // their current values. A missing platform entry and a missing "default" are each
            // passed to handleShareUrl as "".
            if (result.jsonObject.containsKey("shareUrlList")) {
                val shareUrlList = result.field("shareUrlList")
                val defaultUrl = (if (!shareUrlList.jsonObject.containsKey("default")) null else shareUrlList.field("default").jsonPrimitive.content)
                    ?: ""
                val facebookUrl = (if (!shareUrlList.jsonObject.containsKey("facebook")) null else shareUrlList.field("facebook").jsonPrimitive.content)
                    ?: ""
                shareUrlForFacebook = handleShareUrl(facebookUrl, defaultUrl)
                val lineUrl = (if (!shareUrlList.jsonObject.containsKey("line")) null else shareUrlList.field("line").jsonPrimitive.content)
                    ?: ""
                shareUrlForLine = handleShareUrl(lineUrl, defaultUrl)
                val vkUrl = (if (!shareUrlList.jsonObject.containsKey("vk")) null else shareUrlList.field("vk").jsonPrimitive.content)
                    ?: ""
                shareUrlForVK = handleShareUrl(vkUrl, defaultUrl)
                val waUrl = (if (!shareUrlList.jsonObject.containsKey("whatsapp")) null else shareUrlList.field("whatsapp").jsonPrimitive.content)
                    ?: ""
                shareUrlForWhatsApp = handleShareUrl(waUrl, defaultUrl)
                val kakaoUrl = (if (!shareUrlList.jsonObject.containsKey("kakao")) null else shareUrlList.field("kakao").jsonPrimitive.content)
                    ?: ""
                shareUrlForKakao = handleShareUrl(kakaoUrl, defaultUrl)
                val msUrl = (if (!shareUrlList.jsonObject.containsKey("messenger")) null else shareUrlList.field("messenger").jsonPrimitive.content)
                    ?: ""
                shareUrlForMessenger = handleShareUrl(msUrl, defaultUrl)
                val igUrl = (if (!shareUrlList.jsonObject.containsKey("instagram")) null else shareUrlList.field("instagram").jsonPrimitive.content)
                    ?: ""
                shareUrlForInstagram = handleShareUrl(igUrl, defaultUrl)
                val twUrl = (if (!shareUrlList.jsonObject.containsKey("twitter")) null else shareUrlList.field("twitter").jsonPrimitive.content)
                    ?: ""
                shareUrlForTwitter = handleShareUrl(twUrl, defaultUrl)
            }
            // Facebook is the only platform read from an "isShareTo…" key. The others come from
            // "<platform>ShareButtonAllowed".
            isShareToFacebook =
                (if (!result.jsonObject.containsKey("isShareToFacebook")) null else result.field("isShareToFacebook").jsonPrimitive.booleanOrNull)
                    ?: false
            isShareToLine =
                (if (!result.jsonObject.containsKey("lineShareButtonAllowed")) null else result.field("lineShareButtonAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            isShareToVK =
                (if (!result.jsonObject.containsKey("vkShareButtonAllowed")) null else result.field("vkShareButtonAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            isShareToWhatsApp =
                (if (!result.jsonObject.containsKey("whatsappShareButtonAllowed")) null else result.field("whatsappShareButtonAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            isShareToKakao =
                (if (!result.jsonObject.containsKey("kakaoShareButtonAllowed")) null else result.field("kakaoShareButtonAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            isShareToMessenger =
                (if (!result.jsonObject.containsKey("messengerShareButtonAllowed")) null else result.field("messengerShareButtonAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            isShareToInstagram =
                (if (!result.jsonObject.containsKey("instagramShareButtonAllowed")) null else result.field("instagramShareButtonAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            isShareToTwitter =
                (if (!result.jsonObject.containsKey("twitterShareButtonAllowed")) null else result.field("twitterShareButtonAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            // The general share-button flag follows only the Facebook flag. The other platforms'
            // flags do not affect it.
            shareButtonAllowed = isShareToFacebook
            securityCenterAllowed =
                (if (!result.jsonObject.containsKey("securityCenterAllowed")) null else result.field("securityCenterAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            isSurveyAllowed =
                (if (!result.jsonObject.containsKey("isSurveyAllowed")) null else result.field("isSurveyAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            idfaAllowed =
                (if (!result.jsonObject.containsKey("idfaAllowed")) null else result.field("idfaAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            // Keys guarded by containsKey keep the field's current value when they are absent. The
            // unguarded reads above reset their fields to false or "" instead.
            if (result.jsonObject.containsKey("priorityToConfirmAllowed"))
                isConfirmAgreementAtFirst =
                    (if (!result.jsonObject.containsKey("priorityToConfirmAllowed")) null else result.field("priorityToConfirmAllowed").jsonPrimitive.booleanOrNull)
                        ?: false
            silenceLoginAllowed =
                (if (!result.jsonObject.containsKey("silenceLoginAllowed")) null else result.field("silenceLoginAllowed").jsonPrimitive.booleanOrNull)
                    ?: false
            if (result.jsonObject.containsKey("recommendLoginMode"))
                recommendLoginMode = (if (!result.jsonObject.containsKey("recommendLoginMode")) null else result.field("recommendLoginMode").jsonPrimitive.content)
                    ?: ""
            // The whole "dynamicTerms" element is handed to DynamicTerms. Without the key,
            // dynamicTerms stays null.
            if (result.jsonObject.containsKey("dynamicTerms")) {
                merror("dynamicTerms --> start")
                dynamicTerms = DynamicTerms(result.field("dynamicTerms"))
            }
            if (result.jsonObject.containsKey("isInEU"))
                isInEU =
                    (if (!result.jsonObject.containsKey("isInEU")) null else result.field("isInEU").jsonPrimitive.booleanOrNull)
                        ?: false
            if (result.jsonObject.containsKey("maxRetentionDays"))
                // There are two different defaults here. A missing key leaves the field at 0,
                // while a present key with a null or non-integer value gives 7.
                maxRetentionDays =
                    (if (!result.jsonObject.containsKey("maxRetentionDays")) null else result.field("maxRetentionDays").jsonPrimitive.intOrNull)
                        ?: 7
            if (result.jsonObject.containsKey("personalCenterLinkAccountAllowed"))
                personalCenterLinkAccountAllowed =
                    (if (!result.jsonObject.containsKey("personalCenterLinkAccountAllowed")) null else result.field("personalCenterLinkAccountAllowed").jsonPrimitive.booleanOrNull)
                        ?: false
            if (result.jsonObject.containsKey("country"))
                country =
                    (if (!result.jsonObject.containsKey("country")) null else result.field("country").jsonPrimitive.content)
                        ?: ""
            if (result.jsonObject.containsKey("countryAlpha3"))
                country3 =
                    (if (!result.jsonObject.containsKey("countryAlpha3")) null else result.field("countryAlpha3").jsonPrimitive.content)
                        ?: ""
            // The "tp" block is read only when the key exists. Inside it, a missing "allowed"
            // gives false, and both open types fall back to 2 when missing or not integers.
            result.jsonObject["tp"]?.let {
                tpAllowed = (if (!it.jsonObject.containsKey("allowed")) null else it.field("allowed").jsonPrimitive.booleanOrNull)
                    ?: false
                tpGuide = (if (!it.jsonObject.containsKey("guideContent")) null else it.field("guideContent").jsonPrimitive.content)
                    ?: ""
                tpGuideShowType =
                    BrowserType.getEnumByValue((if (!it.jsonObject.containsKey("guideOpenType")) null else it.field("guideOpenType").jsonPrimitive.intOrNull)
                        ?: 2)
                tpContent =
                    (if (!it.jsonObject.containsKey("content")) null else it.field("content").jsonPrimitive.content)
                        ?: ""
                tpContentShowType =
                    BrowserType.getEnumByValue((if (!it.jsonObject.containsKey("openType")) null else it.field("openType").jsonPrimitive.intOrNull)
                        ?: 2)
            }
            // integrityConfig stays null unless "playIntegrityConfig" is present.
            if (result.jsonObject.containsKey("playIntegrityConfig")) {
                mdebug("playIntegrityConfig --> start")
                integrityConfig = IntegrityConfig(result.field("playIntegrityConfig"))
            }
            // Each platform's weight is 0 when its key is missing or is not an integer. For
            // example, {"admob": 3} maps ADMOB to 3 and APPLOVIN_MAX to 0. A present key replaces
            // any earlier adMediationRandom with a new instance.
            if (result.jsonObject.containsKey("adMediationWeighted")) {
                result.jsonObject["adMediationWeighted"]?.let { content ->
                    mdebug("adMediationWeighted --> $content")
                    adMediationRandom = WeightedRandom(
                        mapOf(
                            AdMediation.ADMOB.platform to ((if (!content.jsonObject.containsKey("admob")) null else content.field("admob").jsonPrimitive.intOrNull)
                                ?: 0),
                            AdMediation.APPLOVIN_MAX.platform to ((if (!content.jsonObject.containsKey("applovin_max")) null else content.field("applovin_max").jsonPrimitive.intOrNull)
                                ?: 0)
                        )
                    )
                }
            }
            // adConfig is built from the raw element. Without the key it stays null.
            if (result.jsonObject.containsKey("adConfig")) {
                result.jsonObject["adConfig"]?.let { adConfigObj ->
                    mdebug("adConfig --> $adConfigObj")
                    adConfig = AdConfig(adConfigObj)
                }
            }
            if (result.jsonObject.containsKey("hhgameRealNameAuthentication")) {
                hhgameRealNameAuthentication =
                    (if (!result.jsonObject.containsKey("hhgameRealNameAuthentication")) null else result.field("hhgameRealNameAuthentication").jsonPrimitive.booleanOrNull)
                        ?: false
            }
            // This cache entry is written whenever "result" exists, as a count of seconds in
            // string form. A missing key gives "3600". A zero, negative or non-integer value
            // counts as 1 hour. For example, 4 gives "14400". The multiplication is Int
            // arithmetic, so values above 596523 hours wrap.
            GlobalState.keyValueCache().put(
                "appOpenAdLimitTimes",
                if (result.jsonObject.containsKey("appOpenShowLimitHours")) {
                    val hours =
                        (if (!result.jsonObject.containsKey("appOpenShowLimitHours")) null else result.field("appOpenShowLimitHours").jsonPrimitive.intOrNull)
                            ?: 1
                    ((if (hours <= 0) 1 else hours) * 3600).toString()
                } else {
                    "3600"
                })
            if (result.jsonObject.containsKey("ageSignalsAllowed"))
                ageSignalsAllowed =
                    (if (!result.jsonObject.containsKey("ageSignalsAllowed")) null else result.field("ageSignalsAllowed").jsonPrimitive.booleanOrNull)
                        ?: false
            if (result.jsonObject.containsKey("ageSignalsCacheDays"))
                // Days are converted to seconds. A present but non-integer value falls back to 30
                // days, which is 2592000. For example, 7 gives 604800. Unlike the hour limit
                // above, zero and negative values are not clamped, and more than 24855 days wraps
                // the Int.
                ageSignalsCacheSeconds =
                    ((if (!result.jsonObject.containsKey("ageSignalsCacheDays")) null else result.field("ageSignalsCacheDays").jsonPrimitive.intOrNull)
                        ?: 30) * 86400
            if (result.jsonObject.containsKey("settlementSystemDisplayType"))
                // A display type that is present but not an integer maps to type 2.
                alternativeBillingShowType =
                    BrowserType.getEnumByValue((if (!result.jsonObject.containsKey("settlementSystemDisplayType")) null else result.field("settlementSystemDisplayType").jsonPrimitive.intOrNull)
                        ?: 2)
            if (result.jsonObject.containsKey("settlementSystemDisplayCountriesAlpha3")) {
                result.jsonObject["settlementSystemDisplayCountriesAlpha3"]?.let {
                    // Every array element must be a primitive. Its content is stored as text, so
                    // numbers keep their JSON spelling. An empty array gives an empty list, not
                    // null.
                    alternativeCountries = it.jsonArray.map { element -> element.jsonPrimitive.content }
                }
            }
            if (result.jsonObject.containsKey("ordersUrl")) {
                val orderDetails = result.field("ordersUrl")
                if (orderDetails.jsonObject.containsKey("allowed")) {
                    val allowed =
                        if (!orderDetails.jsonObject.containsKey("allowed")) null else (orderDetails.field("allowed").jsonPrimitive.booleanOrNull)
                    // The URL is taken only when "allowed" is the boolean true. A false, null or
                    // non-boolean value leaves orderDetailsUrl unchanged, which is "" unless set
                    // earlier.
                    if (allowed != null && allowed) {
                        orderDetailsUrl =
                            (if (!orderDetails.jsonObject.containsKey("content")) null else orderDetails.field("content").jsonPrimitive.content)
                                ?: ""
                    }
                }
                // The open type is read whether or not "allowed" was true. A present but
                // non-integer value gives type 1 here, while the other open types in this method
                // fall back to 2.
                if (orderDetails.jsonObject.containsKey("openType")) {
                    orderDetailsShowType =
                        BrowserType.getEnumByValue((if (!orderDetails.jsonObject.containsKey("openType")) null else orderDetails.field("openType").jsonPrimitive.intOrNull)
                            ?: 1)
                }
            }
            if (result.jsonObject.containsKey("rechargeOfficialWebsite")) {
                val rechargeWebsite = result.field("rechargeOfficialWebsite")
                if (rechargeWebsite.jsonObject.containsKey("allowed")) {
                    val allowed =
                        if (!rechargeWebsite.jsonObject.containsKey("allowed")) null else (rechargeWebsite.field("allowed").jsonPrimitive.booleanOrNull)
                    // As with the orders URL, only a literal true copies "content". Anything else
                    // leaves rechargeOfficialWebsite as it was.
                    if (allowed != null && allowed) {
                        rechargeOfficialWebsite =
                            (if (!rechargeWebsite.jsonObject.containsKey("content")) null else rechargeWebsite.field("content").jsonPrimitive.content)
                                ?: ""
                    }
                }
                // Read independently of "allowed". A non-integer value maps to type 2.
                if (rechargeWebsite.jsonObject.containsKey("openType")) {
                    rechargeOfficialWebsiteShowType = BrowserType.getEnumByValue(
                        (if (!rechargeWebsite.jsonObject.containsKey("openType")) null else rechargeWebsite.field("openType").jsonPrimitive.intOrNull)
                            ?: 2
                    )
                }
            }
            // mqttConfig stays null unless "messageChannel" is present. The element is passed as
            // is, including a JSON null.
            if (result.jsonObject.containsKey("messageChannel")) {
                result.jsonObject["messageChannel"]?.let {
                    mqttConfig = MQTTConfig(it)
                }
            }
        }
    }
}
