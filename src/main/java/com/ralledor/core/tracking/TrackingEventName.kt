package com.ralledor.core.tracking

/**
 * These values are sent as event names exactly as written, so changing a value renames the event
 * wherever it is received. Total_Ads_Revenue_ gets a three-digit threshold suffix, for example
 * "Total_Ads_Revenue_001".
 */
object TrackingEventName {
    /** Game request to show ads. */
    const val AD_SHOW_REQUEST = "sdkAdShowRequest"
    /** The result of game request to show ads. */
    const val AD_SHOW_REQUEST_RESULT = "sdkAdShowRequestResult"
    /** The game starts to load ads. */
    const val AD_START_LOAD = "sdkAdStartLoad"
    /** The ad is loaded successfully. */
    const val AD_LOADED = "sdkAdLoaded"
    /** The ad load failure. */
    const val AD_LOAD_FAIL = "sdkAdLoadFailed"
    /** The ad is displayed. */
    const val AD_DISPLAYED = "sdkAdDisplayed"
    /** The ad display failure. */
    const val AD_DISPLAYED_FAIL = "sdkAdDisplayFailed"
    /** The ad is clicked. */
    const val AD_CLICKED = "sdkAdClicked"
    /** The ad is hidden. */
    const val AD_HIDDEN = "sdkAdHidden"
    /** The ad impression. */
    const val AD_IMPRESSION = "sdkAdImpression"
    /** The user successfully watches ad to obtain a reward. */
    const val AD_USER_REWARDED = "sdkAdUserRewarded"
    /** Ad revenue event to be used by sdk. */
    const val AD_REVENUE_PAID = "sdkAdRevenuePaid"

    /** Total_Ads_Revenue_* threshold event prefix. */
    const val AD_TOTAL_REVENUE_FIREBASE = "Total_Ads_Revenue_"
    /** Ad impression event to be used by Firebase. */
    const val AD_IMPRESSION_FIREBASE = "ad_impression"
    /** Ad_Impression_Revenue event to be used by Firebase. */
    const val AD_IMPRESSION_REVENUE_FIREBASE = "Ad_Impression_Revenue"

    /** Revenue event to be used by sdk. */
    const val SDK_REVENUE = "sdkRevenue"

    const val ADMOB_REVENUE = "Ad_income_"
    /**
     * Passed to adjustLogAdRevenue for every mediation other than APPLOVIN_MAX.
     */
    const val ADMOB_REVENUE_PAID = "admob_sdk"
    /**
     * Passed to adjustLogAdRevenue only for APPLOVIN_MAX.
     */
    const val APPLOVIN_REVENUE_PAID = "applovin_max_sdk"
    const val CHECKOUT = "sdkCheckout"
    const val DELETE_ACCOUNT = "sdkDeleteAccount"
    const val DMA_AUTHORIZATION = "sdkDmaAuthorization"
    const val GAME_COMPLETE_TUTORIAL = "gameCompleteTutorial"
    const val GAME_CREATE_GROUP = "gameCreateGroup"
    const val HTTP_ERROR = "sdkHttpError"
    const val IDFA_AUTHORIZATION = "sdkIdfaAuthorization"
    const val LOGIN_RETENTION = "sdkLoginRetention_"
    const val MESSAGE_RESULT = "sdkMessageResult"
    const val PAYMENT_RESULT = "sdkPaymentResult"
    const val SDK_ACHIEVE_LEVEL = "sdkAchieveLevel"
    const val SDK_ACHIEVE_VIP_LEVEL = "sdkAchieveVipLevel"
    const val SDK_AD_REVENUE = "sdkAdRevenue"
    const val SDK_AGE_SIGNALS_RESULT = "sdkAgeSignalsResult"

    /** The SDK is connected. */
    const val SDK_CONNECT = "sdkConnected"

    const val SDK_CREATE_ROLE = "sdkCreateRole"
    const val SDK_DEVICE_ACTIVATION = "sdkDeviceActivation"
    const val SDK_DEVICE_DAILY_USE_TIME = "sdkDeviceDailyUseTime"
    /**
     * This value is snake_case, unlike most names here. Keep it exactly as written.
     */
    const val SDK_ENTER_BG = "sdk_enter_bg"
    const val SDK_INIT_DONE = "sdkInitDone"
    const val SDK_INIT_REMOTE_CONFIG_FETCHED = "sdkInitRemoteConfigFetched"
    const val SDK_INIT_SILENT_LOGGED_IN = "sdkInitSilentLoggedIn"
    const val SDK_INIT_SKIP_SILENT_LOGGED_IN = "sdkInitSkipSilentLoggedIn"
    const val SDK_INIT_STARTED = "sdkInitStarted"
    const val SDK_INIT_STEP = "sdkInitStep"
    const val SDK_LEVEL_UP = "sdkLevelUp"
    const val SDK_LOGIN = "sdkUserLogin"
    const val SDK_LOGIN_CP = "sdkUserLoginCP"
    const val SDK_LOG_DEVICE = "sdk_log_device"
    const val SDK_NEW_USER = "sdkRegistration"
    const val SDK_PLACE_ORDER = "sdkPlaceOrder"
    const val SDK_PLAY_INTEGRITY_DIALOG_RESULT = "sdkPlayIntegrityDialogResult"
    const val SDK_PLAY_INTEGRITY_RESULT = "sdkPlayIntegrityCheckResult"
    const val SDK_PURCHASE_PRODUCT = "sdkPurchaseProduct"
    const val SDK_ROLE_USE_START = "sdkRoleUseStart"
    const val SDK_ROLE_USE_TIME = "sdkRoleUseTime"
    const val SDK_SCENE = "sdk_scene"
    const val SDK_SHARE = "sdkShare"
    const val SDK_UPDATE_ROLE = "sdkUpdateRole"
    const val SDK_USE_EXTERNAL_BILL = "sdkUseExternalBill"

    const val SDK_VIP_LEVEL_UP = "sdkVipLevelUp"
}
