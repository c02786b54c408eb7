/*
 * Shows a consent dialog through the CMP library in its own activity and reports the outcome to
 * the caller through a shared promise. showDma creates a fresh promise and launches the activity.
 * onCreate fills the process-wide CmpConfig and CmpUIConfig and builds a CmpManager with this
 * activity as every listener. onResume asks whether consent is required and either opens the layer
 * or closes, and the listener callbacks end in closeActivity, which resolves the promise with 0, 1
 * or 2 and finishes. Button clicks turn the granted purposes into consent flags for Firebase and
 * Adjust, and back presses are held back while the dialog is showing.
 */
package com.ralledor.sdk.dma

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.activity.OnBackPressedCallback

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustThirdPartySharing
import com.ralledor.core.logging.mdebug
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.entity.PackageSettings
import com.ralledor.sdk.common.ui.base.BaseActivity
import com.ralledor.sdk.track.FirebaseSdkManager

import net.consentmanager.sdk.CmpManager
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.common.callbacks.OnBackPressCallback
import net.consentmanager.sdk.common.callbacks.OnButtonClickedCallback
import net.consentmanager.sdk.common.callbacks.OnCloseCallback
import net.consentmanager.sdk.common.callbacks.OnErrorCallback
import net.consentmanager.sdk.common.callbacks.OnNotOpenedCallback
import net.consentmanager.sdk.common.callbacks.OnOpenCallback
import net.consentmanager.sdk.common.utils.CmpLog
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import net.consentmanager.sdk.consentlayer.model.CmpUIConfig
import net.consentmanager.sdk.consentlayer.model.CmpUIStrategy
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentStatus
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentType
import net.consentmanager.sdk.consentmode.CmpGoogleAnalyticsInterface

/**
 * 展示DMA同意弹窗的Activity，并处理CMP的各类回调
 */
class CmpActivity: BaseActivity(), OnOpenCallback, OnCloseCallback, OnNotOpenedCallback, OnErrorCallback,
    OnButtonClickedCallback, CmpGoogleAnalyticsInterface {
    /**
     * Set to this at the start of onCreate; onResume treats null as not initialised and closes
     * with code 0.
     */
    private var activity: Activity? = null
    /**
     * Stays null when CmpManager.createInstance throws, which sends onResume down its error path.
     */
    private var cmpManager: CmpManager? = null
    /**
     * True from onCreate until onConsentLayerClosed; both back-press paths read it to decide
     * whether to intercept.
     */
    private var isCmpShowing = false

    companion object {
        /**
         * 当前触发dma的promise
         */
        lateinit var activityPromise: Promise<Int>
        /**
         * 判断当前要执行的dma触发的promise是否为初始化
         */
        fun isActivityPromiseInitialized() = ::activityPromise.isInitialized
        /**
         * 触发dma弹窗展示
         */
        fun showDma(): PromiseInterface<Int> {
            // Assigned before startActivity so the new activity's callbacks find this promise
            // rather than an older one.
            activityPromise = Promise()
            ActivityUtil.currentActivity.startActivity(Intent().setClass(AdapterUtil.application,
                CmpActivity::class.java))
            // Resolves with 0 on failure, 1 after the dialog closed and 2 when consent is not
            // required or the layer did not open.
            return activityPromise
        }
    }


    /*****************Override BaseActivity**********************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this

        // The overlay stays until the layer opens or the consent check finds no consent is needed.
        isShowLoadingOverlay(true)

        // 设置显示标志
        isCmpShowing = true

        // Create CmpConfig, pass the CMP ID (required) and Domain (required)
        // CmpConfig is a Kotlin object, so these values are process-wide and are overwritten on
        // each launch.
        CmpConfig.id = PackageSettings.get("dmaAppId")
        CmpConfig.domain = PackageSettings.get("dmaDomain")
        CmpConfig.appName = packageManager.getApplicationLabel(applicationInfo).toString()
        CmpConfig.language = AdapterUtil.currentLanguage.lang
        try {
            // With no sdkCore, or outside debug, CMP logging keeps its default settings.
            AdapterUtil.sdkCore?.apply {
                if(isDebug) {
                    CmpLog.setLogLevel(Log.VERBOSE)
                    CmpLog.setLoggingEnabled(true)
                    CmpConfig.enableDebugMode()
                }
            }
            // Any exception here is tracked, resolves the promise with 0 and returns before the UI
            // config and back handler are set up.
            val manager = CmpManager.createInstance(this, CmpConfig)
            // 设置回调
            manager.addEventListeners(
                this,  // OnOpenCallback - 触发打开弹窗回调
                this,  // OnCloseCallback - 触发关闭弹窗回调
                this,  // OnNotOpenedCallback - 触发不打开弹窗回调
                this,  // OnErrorCallback - 触发错误回调
                this,  // OnButtonClickedCallback - 触发按钮点击回调
                this   // CmpGoogleAnalyticsInterface - 触发update谷歌分析回调
            )
            cmpManager = manager
        } catch (error: Exception) {
            error.printStackTrace()
            trackEvent(mapOf("type" to "error", "message" to "CMP init exception: ${error.message}"))
            closeActivity(0)
            return
        }

        CmpUIConfig.uiStrategy = CmpUIStrategy.DIALOG // 使用弹窗方式打开
        CmpUIConfig.isOutsideTouchable = false // 不可点击空白处返回
        // Returning isCmpShowing means the library is asked to intercept back presses only while
        // the dialog is up.
        CmpUIConfig.backPressCallback = OnBackPressCallback { 
            isCmpShowing
        } 

        // Activity级别的返回键处理
        CmpUIConfig.activityPreventBackPress = true // Activity级别也不可点击返回键返回
        // 设置false：点击返回键返回，Activity正常关闭
        // 设置true：点击返回键不可返回，Activity不会关闭
        CmpUIConfig.isFocusable = true // 可以获取焦点
        // Registered after CmpUIConfig is filled, because the handler reads those values on each
        // press.
        setupBackPressHandler()
    }

    override fun onConsentLayerOpened() {
        isCmpShowing = true
        isShowLoadingOverlay(false)
        mdebug("CMP -> onConsentLayerOpened -> Not yet implemented")
    }

    override fun onConsentLayerClosed() {
        isCmpShowing = false
        mdebug("CMP -> onConsentLayerClosed -> Not yet implemented")
        // closeActivity guards against a second finish too, but this also skips the promise work
        // while already finishing.
        if(!isFinishing) {
            closeActivity(1)
        }
    }

    override fun onConsentLayerNotOpened() {
        mdebug("CMP -> onConsentLayerNotOpened -> Not yet implemented")
        closeActivity(2)
    }

    override fun onErrorOccurred(type: CmpError, message: String) {
        mdebug("CMP -> onErrorOccurred -> Not yet implemented")
        // The CmpError type is not tracked, only the message.
        trackEvent(mapOf("type" to "error", "message" to message))
        closeActivity(0)
    }

    override fun onButtonClicked(event: CmpButtonEvent) {
        // Both results fall back to false when there is no manager. Example: purposes 1 and 7
        // granted but 9 missing gives isAdUserData true and isAdPersonalization false.
        val isAdPersonalization = cmpManager?.let {
            it.hasPurpose("2") && it.hasPurpose("3") && it.hasPurpose("4") && it.hasPurpose("9") && it.hasPurpose("s2")
        } ?: false
        val isAdUserData = cmpManager?.let {
            it.hasPurpose("1") && it.hasPurpose("7")
        } ?: false

        // The personalization flag is passed as three of the four arguments.
        FirebaseSdkManager.setConsent(isAdPersonalization, isAdUserData, isAdPersonalization, isAdPersonalization)

        val adjustPartnerParameters = AdjustThirdPartySharing(true)
        adjustPartnerParameters.addGranularOption("google_dma", "eea",
            if(AdapterUtil.remoteConfig?.isInEU == true) "1" else "0")
        adjustPartnerParameters.addGranularOption("google_dma", "ad_personalization", if(isAdPersonalization) "1" else "0")
        adjustPartnerParameters.addGranularOption("google_dma", "ad_user_data", if(isAdUserData) "1" else "0")
        Adjust.trackThirdPartySharing(adjustPartnerParameters)
        
        val eventName = when(event){
            CmpButtonEvent.AcceptAll -> "AcceptAll"
            CmpButtonEvent.Close -> "Close"
            CmpButtonEvent.RejectAll -> "RejectAll"
            CmpButtonEvent.Save -> "Save"
            CmpButtonEvent.Unknown -> "Unknown"
        }
        // A button click does not close the activity; closing comes from onConsentLayerClosed.
        trackEvent(mapOf("type" to "end", "select_type" to eventName))
        mdebug("CMP -> onButtonClicked -> selectType:${eventName}")
    }

    override fun updateGoogleConsent(consentMap: Map<ConsentType, ConsentStatus>) {
        mdebug("CMP -> updateGoogleConsent -> $consentMap")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this activity repeats the consent check.
        cmpManager?.let {
            if (activity != null) {
                // Check if consent is necessary
                it.checkConsentIsRequired({ isRequired ->
                    if (isRequired) {
                        println("CMP -> isConsentRequired：true")
                        // Re-checks the activity state on the UI thread, because it may be
                        // finishing or destroyed by the time the callback runs.
                        runOnUiThread {
                            trackEvent(mapOf("type" to "start"))
                            if (activity == null || activity!!.isFinishing || activity!!.isDestroyed) {
                                trackEvent(
                                    mapOf(
                                        "type" to "error",
                                        "message" to "CMP don't show，Activity is not active"
                                    )
                                )
                                closeActivity(0)
                            } else {
                                cmpManager?.openConsentLayer(activity!!)
                            }
                        }
                        // Consent is required
                    } else {
                        // No consent needed resolves with 2, the same code as a layer that did not
                        // open.
                        println("CMP -> isConsentRequired：false -> finish()")
                        isShowLoadingOverlay(false)
                        closeActivity(2)
                        // No consent required
                    }
                }, true)
            } else {
                trackEvent(mapOf("type" to "error", "message" to "CMP init exception or activity not init"))
                closeActivity(0)
            }
        } ?: run {
            // Reached when CmpManager creation failed in onCreate.
            trackEvent(mapOf("type" to "error", "message" to "CMP init exception or activity not init"))
            closeActivity(0)
        }
    }

    /*****************普通函数**********************/
    /**
     * 关闭activity
     *
     * @param code 0：失败，1：弹窗已关闭，2：不继续
     */
    private fun closeActivity(code: Int) {
        // Resolves only while pending, so the first code wins. Example: onErrorOccurred resolves
        // 0, and a later closeActivity(1) from onConsentLayerClosed leaves it at 0.
        if(Companion.isActivityPromiseInitialized() && activityPromise.state == PromiseState.PENDING){
            activityPromise.resolve(code)
        }
        if(!isFinishing){
            finish()
        }
    }

    /**
     * 设置窗口的返回键监测相关
     */
    private fun setupBackPressHandler() {
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false)

        // 添加Activity级别的返回键处理
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Log.d("CMP", "CMP -> handleOnBackPressed")

                    Log.d(
                        "CMP",
                        "CMP -> handleOnBackPressed: isCmpShowing=$isCmpShowing, activityPreventBackPress=${CmpUIConfig.activityPreventBackPress}"
                    )

                    if (isCmpShowing) {
                        // 如果Activity级别已经设置阻止返回键，直接拦截
                        if (CmpUIConfig.activityPreventBackPress) {
                            Log.d("CMP", "CMP -> Back press intercepted")
                            return
                        }
                        // 否则检查backPressCallback
                        val shouldIntercept = CmpUIConfig.backPressCallback?.onBackPressed() == true
                        if (shouldIntercept) {
                            Log.d("CMP", "CMP -> Back press intercepted")
                            return
                        }
                    }

                    Log.d("CMP", "CMP -> Back press allowed")
                    // 允许正常的返回行为
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        )
    }

    /**
     * Failures are caught and printed so that tracking never breaks the consent flow; a null
     * trackingKit logs nothing.
     */
    private fun trackEvent(param: Map<String, String>) {
        try{
            AdapterUtil.trackingKit?.logEvent("sdkDmaAuthorization", param)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
