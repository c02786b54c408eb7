package com.ralledor.core.entities

import com.ralledor.core.mqtt.entity.MQTTConfig
import kotlinx.serialization.Serializable

/**
 * Properties with initializers are optional when decoding, so a payload missing a key keeps the
 * default shown here.
 */
@Serializable
class RemoteGameConfig : GameConfigBase() {
    /**
     * 游戏标识符
     */
    var code: String = ""

    /**
     * 游戏名称
     */
    var name: String = ""

    /**
     * 是否允许查看登录历史
     */
    var loginHistoryAllowed: Boolean = false

    /**
     * 是否允许切换账号
     */
    var accountSwitchingAllowed: Boolean = false

    /**
     * 是否允许使用facebook登录
     */
    var facebookAllowed: Boolean = false

    /**
     * 是否允许苹果登录
     */
    var appleAllowed: Boolean = false

    /**
     * 是否允许使用谷歌登录
     */
    var googleAllowed: Boolean = false

    /**
     * facebook 分享跳转地址
     */
    var shareUrlForFacebook: String = ""

    /**
     * line 分享跳转地址
     */
    var shareUrlForLine: String = ""

    /**
     * vk 分享跳转地址
     */
    var shareUrlForVK: String = ""

    /**
     * whatsApp 分享跳转地址
     */
    var shareUrlForWhatsApp: String = ""

    /**
     * Kakao 分享跳转地址
     */
    var shareUrlForKakao: String = ""

    /**
     * messenger 分享跳转地址
     */
    var shareUrlForMessenger: String = ""

    /**
     * instagram 分享跳转地址
     */
    var shareUrlForInstagram: String = ""

    /**
     * twitter 分享跳转地址
     */
    var shareUrlForTwitter: String = ""

    /**
     * 动态条款配置信息
     */
    var dynamicTerms: DynamicTerms = DynamicTerms()
        /**
         * Only code in this module can replace the terms; other modules can only read them.
         */
        internal set

    /**
     * 推荐登录模式
     */
    var recommendLoginMode: String = ""

    /**
     * 登录页面游戏logo
     */
    var loginPageLogo: String = ""

    /**
     * 账号保留天数
     */
    var maxRetentionDays: Int = 0

    /**
     * 游戏国家地区
     */
    var country: String = ""

    /**
     * 游戏国家地区(三位)
     */
    var country3: String = ""

    /**
     * 指引
     */
    var tpGuide: String = ""
    /**
     * There is no default, so reading this before it is assigned throws
     * UninitializedPropertyAccessException. The same applies to the other BrowserType fields.
     */
    lateinit var tpGuideShowType: BrowserType

    /**
     * 攻略
     */
    var tpContent: String = ""
    lateinit var tpContentShowType: BrowserType

    /**
     * Starts as a fresh instance, so unlike adConfig it is never null.
     */
    var integrityConfig: IntegrityConfig = IntegrityConfig()
    var ageSignalsCacheSeconds: Int = 0

    /**
     * 官网
     */
    var rechargeOfficialWebsite: String = ""
    lateinit var rechargeOfficialWebsiteShowType: BrowserType

    /**
     * 订单查询
     */
    var orderDetailsUrl: String = ""
    lateinit var orderDetailsShowType: BrowserType

    /**
     * 替代支付页面的展示方式
     */
    lateinit var alternativeBillingShowType: BrowserType

    /**
     * 替代支付国家列表
     */
    var alternativeCountries: List<String> = emptyList()

    /**
     * 是否必须勾选同意协议后，才能弹出登录框
     */
    var isConfirmAgreementAtFirst: Boolean = false

    /**
     * 是否允许静默登录
     */
    var silenceLoginAllowed: Boolean = false

    /**
     * 展示游戏推荐平台
     */
    var recommendLoginPlatform: RevealedPlatform? = null

    /**
     * Every flag defaults to false, so a key missing from the payload leaves that feature off.
     */
    var emailAllowed: Boolean = false
    var vkAllowed: Boolean = false
    var lineAllowed: Boolean = false
    var kakaoAllowed: Boolean = false
    var supportAllowed: Boolean = false
    var forumAllowed: Boolean = false
    var chargeAllowed: Boolean = false
    var securityCodeAllowed: Boolean = false
    var securityCenterAllowed: Boolean = false
    var shareButtonAllowed: Boolean = false
    var isShareToFacebook: Boolean = false
    var isShareToLine: Boolean = false
    var isShareToVK: Boolean = false
    var isShareToWhatsApp: Boolean = false
    var isShareToKakao: Boolean = false
    var isShareToMessenger: Boolean = false
    var isShareToInstagram: Boolean = false
    var isShareToTwitter: Boolean = false
    var isSurveyAllowed: Boolean = false
    var idfaAllowed: Boolean = false
    var isInEU: Boolean = false
    var personalCenterLinkAccountAllowed: Boolean = false
    var tpAllowed: Boolean = false
    var hhgameRealNameAuthentication: Boolean = false

    /**
     * Admob 配置
     */
    var adConfig: AdConfig? = null

    /**
     * AdMob mediation mode random units.
     */
    var adMediationRandom: WeightedRandom? = null

    /**
     * AgeSignals 开关
     */
    var ageSignalsAllowed: Boolean = false
    /**
     * Null when the payload has no MQTT section, so callers must check it before use.
     */
    var mqttConfig: MQTTConfig? = null

    // Encodes this config with the shared Json instance
    override fun toString(): String {
        // The result is JSON text of every field, so logging or concatenating this object writes
        // out the whole config.
        return json.encodeToString(serializer(), this)
    }
}
