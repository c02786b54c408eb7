package com.ralledor.core.entities

import com.ralledor.core.mqtt.entity.MQTTConfig
import kotlin.jvm.JvmStatic
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
class RemoteGameConfig : GameConfigBase() {
    var code: String = ""
        private set
    var name: String = ""
        private set
    var loginHistoryAllowed: Boolean = true
        private set
    var accountSwitchingAllowed: Boolean = true
        private set
    var facebookAllowed: Boolean = true
        private set
    var appleAllowed: Boolean = true
        private set
    var googleAllowed: Boolean = true
        private set

    var shareUrlForFacebook: String = ""
        private set
    var shareUrlForLine: String = ""
        private set
    var shareUrlForVK: String = ""
        private set
    var shareUrlForWhatsApp: String = ""
        private set

    var shareUrlForKakao: String = ""
        private set
    var shareUrlForMessenger: String = ""
        private set
    var shareUrlForInstagram: String = ""
        private set
    var shareUrlForTwitter: String = ""
        private set

    internal var dynamicTerms: DynamicTerms = DynamicTerms()
        private set

    var recommendLoginMode: String = ""
        private set

    var loginPageLogo: String = ""
        private set

    var maxRetentionDays: Int = 7
        private set

    var country: String = ""
        private set

    var country3: String = ""
        private set

    var tpGuide: String = ""
        private set

    var tpGuideShowType: BrowserType = BrowserType.Browser
        private set

    var tpContent: String = ""
        private set

    var tpContentShowType: BrowserType = BrowserType.Browser
        private set

    var integrityConfig: IntegrityConfig = IntegrityConfig(0)
        private set

    /**
     * Cache window length for age-signals results, in seconds.
     */
    var ageSignalsCacheSeconds: Int = 30 * 24 * 60 * 60
        private set

    var rechargeOfficialWebsite: String = ""
        private set

    var rechargeOfficialWebsiteShowType: BrowserType = BrowserType.Browser
        private set

    var orderDetailsUrl: String = ""
        private set
    var orderDetailsShowType: BrowserType = BrowserType.Browser
        private set

    var alternativeBillingShowType: BrowserType = BrowserType.Browser
        private set

    var alternativeCountries: List<String> = emptyList()
        private set

    var isConfirmAgreementAtFirst: Boolean = false
        private set

    var silenceLoginAllowed: Boolean = false
        private set

    var recommendLoginPlatform: RevealedPlatform? = null
        private set

    var emailAllowed: Boolean = false
        private set

    var vkAllowed: Boolean = false
        private set

    var lineAllowed: Boolean = false
        private set

    var kakaoAllowed: Boolean = false
        private set

    var supportAllowed: Boolean = false
        private set

    var forumAllowed: Boolean = false
        private set

    var chargeAllowed: Boolean = false
        private set

    var securityCodeAllowed: Boolean = false
        private set

    var securityCenterAllowed: Boolean = false
        private set

    var shareButtonAllowed: Boolean = false
        private set

    var isShareToFacebook: Boolean = false
        private set

    var isShareToLine: Boolean = false
        private set

    var isShareToVK: Boolean = false
        private set

    var isShareToWhatsApp: Boolean = false
        private set

    var isShareToKakao: Boolean = false
        private set

    var isShareToMessenger: Boolean = false
        private set

    var isShareToInstagram: Boolean = false
        private set

    var isShareToTwitter: Boolean = false
        private set

    var isSurveyAllowed: Boolean = false
        private set

    var idfaAllowed: Boolean = false
        private set

    var isInEU: Boolean = false
        private set

    var personalCenterLinkAccountAllowed: Boolean = false
        private set

    var tpAllowed: Boolean = false
        private set

    var hhgameRealNameAuthentication: Boolean = false
        private set

    var adConfig: AdConfig? = null
        private set

    var adMediationRandom: WeightedRandom? = null
        private set

    var ageSignalsAllowed: Boolean = false
        private set

    var mqttConfig: MQTTConfig? = null
        private set

    companion object {
        // Writes each element unless it still holds its default value and the format skips defaults.
        @JvmStatic
        internal fun `write$Self`(self: RemoteGameConfig, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            val forceCode = output.shouldEncodeElementDefault(serialDesc, 0)
            if (forceCode || self.code != "") {
                output.encodeStringElement(serialDesc, 0, self.code)
            }
            val forceName = output.shouldEncodeElementDefault(serialDesc, 1)
            if (forceName || self.name != "") {
                output.encodeStringElement(serialDesc, 1, self.name)
            }
            val forceLoginHistory = output.shouldEncodeElementDefault(serialDesc, 2)
            if (forceLoginHistory || !self.loginHistoryAllowed) {
                output.encodeBooleanElement(serialDesc, 2, self.loginHistoryAllowed)
            }
            val forceAccountSwitching = output.shouldEncodeElementDefault(serialDesc, 3)
            if (forceAccountSwitching || !self.accountSwitchingAllowed) {
                output.encodeBooleanElement(serialDesc, 3, self.accountSwitchingAllowed)
            }
            val forceConfirmAgreement = output.shouldEncodeElementDefault(serialDesc, 4)
            if (forceConfirmAgreement || self.isConfirmAgreementAtFirst) {
                output.encodeBooleanElement(serialDesc, 4, self.isConfirmAgreementAtFirst)
            }
            val forceSilenceLogin = output.shouldEncodeElementDefault(serialDesc, 5)
            if (forceSilenceLogin || self.silenceLoginAllowed) {
                output.encodeBooleanElement(serialDesc, 5, self.silenceLoginAllowed)
            }
            val forceRecommendPlatform = output.shouldEncodeElementDefault(serialDesc, 6)
            if (forceRecommendPlatform || self.recommendLoginPlatform != null) {
                output.encodeNullableSerializableElement(serialDesc, 6, `$childSerializers`[6], self.recommendLoginPlatform)
            }
            val forceFacebook = output.shouldEncodeElementDefault(serialDesc, 7)
            if (forceFacebook || !self.facebookAllowed) {
                output.encodeBooleanElement(serialDesc, 7, self.facebookAllowed)
            }
            val forceApple = output.shouldEncodeElementDefault(serialDesc, 8)
            if (forceApple || !self.appleAllowed) {
                output.encodeBooleanElement(serialDesc, 8, self.appleAllowed)
            }
            val forceGoogle = output.shouldEncodeElementDefault(serialDesc, 9)
            if (forceGoogle || !self.googleAllowed) {
                output.encodeBooleanElement(serialDesc, 9, self.googleAllowed)
            }
            val forceEmail = output.shouldEncodeElementDefault(serialDesc, 10)
            if (forceEmail || self.emailAllowed) {
                output.encodeBooleanElement(serialDesc, 10, self.emailAllowed)
            }
            val forceVk = output.shouldEncodeElementDefault(serialDesc, 11)
            if (forceVk || self.vkAllowed) {
                output.encodeBooleanElement(serialDesc, 11, self.vkAllowed)
            }
            val forceLine = output.shouldEncodeElementDefault(serialDesc, 12)
            if (forceLine || self.lineAllowed) {
                output.encodeBooleanElement(serialDesc, 12, self.lineAllowed)
            }
            val forceKakao = output.shouldEncodeElementDefault(serialDesc, 13)
            if (forceKakao || self.kakaoAllowed) {
                output.encodeBooleanElement(serialDesc, 13, self.kakaoAllowed)
            }
            val forceSupport = output.shouldEncodeElementDefault(serialDesc, 14)
            if (forceSupport || self.supportAllowed) {
                output.encodeBooleanElement(serialDesc, 14, self.supportAllowed)
            }
            val forceForum = output.shouldEncodeElementDefault(serialDesc, 15)
            if (forceForum || self.forumAllowed) {
                output.encodeBooleanElement(serialDesc, 15, self.forumAllowed)
            }
            val forceCharge = output.shouldEncodeElementDefault(serialDesc, 16)
            if (forceCharge || self.chargeAllowed) {
                output.encodeBooleanElement(serialDesc, 16, self.chargeAllowed)
            }
            val forceSecurityCode = output.shouldEncodeElementDefault(serialDesc, 17)
            if (forceSecurityCode || self.securityCodeAllowed) {
                output.encodeBooleanElement(serialDesc, 17, self.securityCodeAllowed)
            }
            val forceSecurityCenter = output.shouldEncodeElementDefault(serialDesc, 18)
            if (forceSecurityCenter || self.securityCenterAllowed) {
                output.encodeBooleanElement(serialDesc, 18, self.securityCenterAllowed)
            }
            val forceShareButton = output.shouldEncodeElementDefault(serialDesc, 19)
            if (forceShareButton || self.shareButtonAllowed) {
                output.encodeBooleanElement(serialDesc, 19, self.shareButtonAllowed)
            }
            val forceShareFacebook = output.shouldEncodeElementDefault(serialDesc, 20)
            if (forceShareFacebook || self.isShareToFacebook) {
                output.encodeBooleanElement(serialDesc, 20, self.isShareToFacebook)
            }
            val forceShareLine = output.shouldEncodeElementDefault(serialDesc, 21)
            if (forceShareLine || self.isShareToLine) {
                output.encodeBooleanElement(serialDesc, 21, self.isShareToLine)
            }
            val forceShareVk = output.shouldEncodeElementDefault(serialDesc, 22)
            if (forceShareVk || self.isShareToVK) {
                output.encodeBooleanElement(serialDesc, 22, self.isShareToVK)
            }
            val forceShareWhatsApp = output.shouldEncodeElementDefault(serialDesc, 23)
            if (forceShareWhatsApp || self.isShareToWhatsApp) {
                output.encodeBooleanElement(serialDesc, 23, self.isShareToWhatsApp)
            }
            val forceShareKakao = output.shouldEncodeElementDefault(serialDesc, 24)
            if (forceShareKakao || self.isShareToKakao) {
                output.encodeBooleanElement(serialDesc, 24, self.isShareToKakao)
            }
            val forceShareMessenger = output.shouldEncodeElementDefault(serialDesc, 25)
            if (forceShareMessenger || self.isShareToMessenger) {
                output.encodeBooleanElement(serialDesc, 25, self.isShareToMessenger)
            }
            val forceShareInstagram = output.shouldEncodeElementDefault(serialDesc, 26)
            if (forceShareInstagram || self.isShareToInstagram) {
                output.encodeBooleanElement(serialDesc, 26, self.isShareToInstagram)
            }
            val forceShareTwitter = output.shouldEncodeElementDefault(serialDesc, 27)
            if (forceShareTwitter || self.isShareToTwitter) {
                output.encodeBooleanElement(serialDesc, 27, self.isShareToTwitter)
            }
            val forceUrlFacebook = output.shouldEncodeElementDefault(serialDesc, 28)
            if (forceUrlFacebook || self.shareUrlForFacebook != "") {
                output.encodeStringElement(serialDesc, 28, self.shareUrlForFacebook)
            }
            val forceUrlLine = output.shouldEncodeElementDefault(serialDesc, 29)
            if (forceUrlLine || self.shareUrlForLine != "") {
                output.encodeStringElement(serialDesc, 29, self.shareUrlForLine)
            }
            val forceUrlVk = output.shouldEncodeElementDefault(serialDesc, 30)
            if (forceUrlVk || self.shareUrlForVK != "") {
                output.encodeStringElement(serialDesc, 30, self.shareUrlForVK)
            }
            val forceUrlWhatsApp = output.shouldEncodeElementDefault(serialDesc, 31)
            if (forceUrlWhatsApp || self.shareUrlForWhatsApp != "") {
                output.encodeStringElement(serialDesc, 31, self.shareUrlForWhatsApp)
            }
            val forceUrlKakao = output.shouldEncodeElementDefault(serialDesc, 32)
            if (forceUrlKakao || self.shareUrlForKakao != "") {
                output.encodeStringElement(serialDesc, 32, self.shareUrlForKakao)
            }
            val forceUrlMessenger = output.shouldEncodeElementDefault(serialDesc, 33)
            if (forceUrlMessenger || self.shareUrlForMessenger != "") {
                output.encodeStringElement(serialDesc, 33, self.shareUrlForMessenger)
            }
            val forceUrlInstagram = output.shouldEncodeElementDefault(serialDesc, 34)
            if (forceUrlInstagram || self.shareUrlForInstagram != "") {
                output.encodeStringElement(serialDesc, 34, self.shareUrlForInstagram)
            }
            val forceUrlTwitter = output.shouldEncodeElementDefault(serialDesc, 35)
            if (forceUrlTwitter || self.shareUrlForTwitter != "") {
                output.encodeStringElement(serialDesc, 35, self.shareUrlForTwitter)
            }
            val forceSurvey = output.shouldEncodeElementDefault(serialDesc, 36)
            if (forceSurvey || self.isSurveyAllowed) {
                output.encodeBooleanElement(serialDesc, 36, self.isSurveyAllowed)
            }
            val forceIdfa = output.shouldEncodeElementDefault(serialDesc, 37)
            if (forceIdfa || self.idfaAllowed) {
                output.encodeBooleanElement(serialDesc, 37, self.idfaAllowed)
            }
            val forceDynamicTerms = output.shouldEncodeElementDefault(serialDesc, 38)
            if (forceDynamicTerms || self.dynamicTerms != DynamicTerms()) {
                output.encodeSerializableElement(serialDesc, 38, DynamicTerms.serializer(), self.dynamicTerms)
            }
            val forceLoginMode = output.shouldEncodeElementDefault(serialDesc, 39)
            if (forceLoginMode || self.recommendLoginMode != "") {
                output.encodeStringElement(serialDesc, 39, self.recommendLoginMode)
            }
            val forceLoginLogo = output.shouldEncodeElementDefault(serialDesc, 40)
            if (forceLoginLogo || self.loginPageLogo != "") {
                output.encodeStringElement(serialDesc, 40, self.loginPageLogo)
            }
            val forceInEu = output.shouldEncodeElementDefault(serialDesc, 41)
            if (forceInEu || self.isInEU) {
                output.encodeBooleanElement(serialDesc, 41, self.isInEU)
            }
            val forceRetention = output.shouldEncodeElementDefault(serialDesc, 42)
            if (forceRetention || self.maxRetentionDays != 7) {
                output.encodeIntElement(serialDesc, 42, self.maxRetentionDays)
            }
            val forcePersonalCenter = output.shouldEncodeElementDefault(serialDesc, 43)
            if (forcePersonalCenter || self.personalCenterLinkAccountAllowed) {
                output.encodeBooleanElement(serialDesc, 43, self.personalCenterLinkAccountAllowed)
            }
            val forceCountry = output.shouldEncodeElementDefault(serialDesc, 44)
            if (forceCountry || self.country != "") {
                output.encodeStringElement(serialDesc, 44, self.country)
            }
            val forceCountry3 = output.shouldEncodeElementDefault(serialDesc, 45)
            if (forceCountry3 || self.country3 != "") {
                output.encodeStringElement(serialDesc, 45, self.country3)
            }
            val forceTp = output.shouldEncodeElementDefault(serialDesc, 46)
            if (forceTp || self.tpAllowed) {
                output.encodeBooleanElement(serialDesc, 46, self.tpAllowed)
            }
            val forceTpGuide = output.shouldEncodeElementDefault(serialDesc, 47)
            if (forceTpGuide || self.tpGuide != "") {
                output.encodeStringElement(serialDesc, 47, self.tpGuide)
            }
            val forceTpGuideType = output.shouldEncodeElementDefault(serialDesc, 48)
            if (forceTpGuideType || self.tpGuideShowType != BrowserType.Browser) {
                output.encodeSerializableElement(serialDesc, 48, `$childSerializers`[48], self.tpGuideShowType)
            }
            val forceTpContent = output.shouldEncodeElementDefault(serialDesc, 49)
            if (forceTpContent || self.tpContent != "") {
                output.encodeStringElement(serialDesc, 49, self.tpContent)
            }
            val forceTpContentType = output.shouldEncodeElementDefault(serialDesc, 50)
            if (forceTpContentType || self.tpContentShowType != BrowserType.Browser) {
                output.encodeSerializableElement(serialDesc, 50, `$childSerializers`[50], self.tpContentShowType)
            }
            val forceRealName = output.shouldEncodeElementDefault(serialDesc, 51)
            if (forceRealName || self.hhgameRealNameAuthentication) {
                output.encodeBooleanElement(serialDesc, 51, self.hhgameRealNameAuthentication)
            }
            val forceIntegrity = output.shouldEncodeElementDefault(serialDesc, 52)
            if (forceIntegrity || self.integrityConfig != IntegrityConfig(0)) {
                output.encodeSerializableElement(serialDesc, 52, IntegrityConfig.serializer(), self.integrityConfig)
            }
            val forceAdConfig = output.shouldEncodeElementDefault(serialDesc, 53)
            if (forceAdConfig || self.adConfig != null) {
                output.encodeNullableSerializableElement(serialDesc, 53, AdConfig.serializer(), self.adConfig)
            }
            val forceAdMediation = output.shouldEncodeElementDefault(serialDesc, 54)
            if (forceAdMediation || self.adMediationRandom != null) {
                output.encodeNullableSerializableElement(serialDesc, 54, WeightedRandom.serializer(), self.adMediationRandom)
            }
            val forceAgeSignals = output.shouldEncodeElementDefault(serialDesc, 55)
            if (forceAgeSignals || self.ageSignalsAllowed) {
                output.encodeBooleanElement(serialDesc, 55, self.ageSignalsAllowed)
            }
            val forceAgeSignalsCache = output.shouldEncodeElementDefault(serialDesc, 56)
            if (forceAgeSignalsCache || self.ageSignalsCacheSeconds != (30 * 24 * 60 * 60)) {
                output.encodeIntElement(serialDesc, 56, self.ageSignalsCacheSeconds)
            }
            val forceRecharge = output.shouldEncodeElementDefault(serialDesc, 57)
            if (forceRecharge || self.rechargeOfficialWebsite != "") {
                output.encodeStringElement(serialDesc, 57, self.rechargeOfficialWebsite)
            }
            val forceRechargeType = output.shouldEncodeElementDefault(serialDesc, 58)
            if (forceRechargeType || self.rechargeOfficialWebsiteShowType != BrowserType.Browser) {
                output.encodeSerializableElement(serialDesc, 58, `$childSerializers`[58], self.rechargeOfficialWebsiteShowType)
            }
            val forceOrderUrl = output.shouldEncodeElementDefault(serialDesc, 59)
            if (forceOrderUrl || self.orderDetailsUrl != "") {
                output.encodeStringElement(serialDesc, 59, self.orderDetailsUrl)
            }
            val forceOrderType = output.shouldEncodeElementDefault(serialDesc, 60)
            if (forceOrderType || self.orderDetailsShowType != BrowserType.Browser) {
                output.encodeSerializableElement(serialDesc, 60, `$childSerializers`[60], self.orderDetailsShowType)
            }
            val forceBillingType = output.shouldEncodeElementDefault(serialDesc, 61)
            if (forceBillingType || self.alternativeBillingShowType != BrowserType.Browser) {
                output.encodeSerializableElement(serialDesc, 61, `$childSerializers`[61], self.alternativeBillingShowType)
            }
            val forceCountries = output.shouldEncodeElementDefault(serialDesc, 62)
            if (forceCountries || self.alternativeCountries != emptyList<String>()) {
                output.encodeSerializableElement(serialDesc, 62, `$childSerializers`[62], self.alternativeCountries)
            }
            val forceMqtt = output.shouldEncodeElementDefault(serialDesc, 63)
            if (forceMqtt || self.mqttConfig != null) {
                output.encodeNullableSerializableElement(serialDesc, 63, MQTTConfig.serializer(), self.mqttConfig)
            }
        }
    }
}
