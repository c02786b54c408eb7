package com.ralledor.core.entities

import com.ralledor.core.mqtt.entity.MQTTConfig
import kotlinx.serialization.Serializable

/**
 * Properties that have initializers are optional in the serialized input, so a missing key keeps
 * the default shown here.
 */
@Serializable
class RemoteGameConfig: GameConfigBase() {

    // 游戏唯一编号
    private var code: String = ""

    // 游戏名称
    private var name: String = ""

    // 是否允许使用登陆历史
    private var loginHistoryAllowed = true

    // 是否允许切换账号
    private var accountSwitchingAllowed = true

    /**
     * These default to true, so a config without these keys still allows these sign-in options.
     */
    private var facebookAllowed = true
    private var appleAllowed = true
    private var googleAllowed = true

    // 分享网址（FB,LINE，VK，WhatsApp）
    private var shareUrlForFacebook = ""
    private var shareUrlForLine = ""
    private var shareUrlForVK = ""
    private var shareUrlForWhatsApp = ""
    private var shareUrlForKakao = ""
    private var shareUrlForMessenger = ""
    private var shareUrlForInstagram = ""
    private var shareUrlForTwitter = ""

    private var dynamicTerms = DynamicTerms()

    // 推荐登录模式
    private var recommendLoginMode = ""

    private var loginPageLogo = ""

    // 帐号最多能保留天数
    private var maxRetentionDays = 7

    // 国家的英文缩写
    private var country = ""
    private var country3 = ""

    private var tpGuide = ""
    /**
     * Each show type falls back to BrowserType.Browser when the config omits it.
     */
    private var tpGuideShowType = BrowserType.Browser

    private var tpContent = ""
    private var tpContentShowType = BrowserType.Browser

    // 完整性校验配置
    private var integrityConfig = IntegrityConfig(0)

    // 年龄信号缓存时间（秒）
    private var ageSignalsCacheSeconds = 2592000 // 30天

    private var rechargeOfficialWebsite = ""
    private var rechargeOfficialWebsiteShowType = BrowserType.Browser

    private var orderDetailsUrl = ""
    private var orderDetailsShowType = BrowserType.Browser

    // 支付页面内的按钮类型
    private var alternativeBillingShowType = BrowserType.Browser

    // 支付页面内的按钮支持的国家
    private var alternativeCountries = emptyList<String>()

    private var isConfirmAgreementAtFirst = false

    // 静默登录
    private var silenceLoginAllowed = false

    // 游戏支持的推荐登录方式
    private lateinit var recommendLoginPlatform: RevealedPlatform

    // 各功能是否允许
    private var emailAllowed = false
    /**
     * Unlike the sign-in flags above, these default to false, so a feature stays off unless the
     * config turns it on.
     */
    private var vkAllowed = false
    private var lineAllowed = false
    private var kakaoAllowed = false
    private var supportAllowed = false
    private var forumAllowed = false
    private var chargeAllowed = false
    private var securityCodeAllowed = false
    private var securityCenterAllowed = false
    private var shareButtonAllowed = false
    private var isShareToFacebook = false
    private var isShareToLine = false
    private var isShareToVK = false
    private var isShareToWhatsApp = false
    private var isShareToKakao = false
    private var isShareToMessenger = false
    private var isShareToInstagram = false
    private var isShareToTwitter = false
    private var isSurveyAllowed = false
    private var idfaAllowed = false
    private var isInEU = false
    private var personalCenterLinkAccountAllowed = false
    private var tpAllowed = false

    private var hhgameRealNameAuthentication = false

    /**
     * These lateinit properties have no default, so reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adConfig: AdConfig
    private lateinit var adMediationRandom: WeightedRandom
    private var ageSignalsAllowed = false

    private lateinit var mqttConfig: MQTTConfig
}
