// Stand-in for consentmanager's CmpManager, the consent layer (the registry does not serve the library). It reaches
// no consent server: consent is required, and the layer opens, until the user has answered once; it is a dialog with
// "Accept all" and "Reject all"; the answer is kept in SharedPreferences (accept grants every purpose, reject none)
// and reported through the registered callbacks. Answers arrive on the main looper.
package net.consentmanager.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.common.callbacks.OnButtonClickedCallback
import net.consentmanager.sdk.common.callbacks.OnCloseCallback
import net.consentmanager.sdk.common.callbacks.OnErrorCallback
import net.consentmanager.sdk.common.callbacks.OnNotOpenedCallback
import net.consentmanager.sdk.common.callbacks.OnOpenCallback
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentStatus
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentType
import net.consentmanager.sdk.consentmode.CmpGoogleAnalyticsInterface

/**
 * Keeps a single answer under the ANSWER key, which only answer writes, after a dialog button is
 * pressed; checkConsentIsRequired and hasPurpose read that answer. openConsentLayer reports an
 * error when the id or domain is blank, so add listeners before opening.
 */
class CmpManager private constructor(context: Context, private val config: CmpConfig) {
    private val prefs = context.getSharedPreferences("cmp_stand_in", Context.MODE_PRIVATE)
    private var openListener: OnOpenCallback? = null
    private var closeListener: OnCloseCallback? = null
    private var notOpenedListener: OnNotOpenedCallback? = null
    private var errorListener: OnErrorCallback? = null
    private var buttonClickedListener: OnButtonClickedCallback? = null
    private var googleAnalyticsListener: CmpGoogleAnalyticsInterface? = null

    fun addEventListeners(
        openListener: OnOpenCallback?,
        closeListener: OnCloseCallback?,
        notOpenedListener: OnNotOpenedCallback?,
        errorListener: OnErrorCallback?,
        buttonClickedListener: OnButtonClickedCallback?,
        googleAnalyticsListener: CmpGoogleAnalyticsInterface?,
    ) {
        this.openListener = openListener
        this.closeListener = closeListener
        this.notOpenedListener = notOpenedListener
        this.errorListener = errorListener
        this.buttonClickedListener = buttonClickedListener
        this.googleAnalyticsListener = googleAnalyticsListener
    }

    /** The stand-in always answers from the answer it keeps, whatever isCached says. */
    fun checkConsentIsRequired(onCheckIsConsentRequired: (Boolean) -> Unit, isCached: Boolean = false) {
        Handler(Looper.getMainLooper()).post { onCheckIsConsentRequired(!prefs.contains(ANSWER)) }
    }

    /**
     * The id is ignored here, so every purpose is granted exactly when the kept answer is
     * AcceptAll, unlike the real library, which answers per purpose.
     */
    fun hasPurpose(id: String): Boolean = prefs.getString(ANSWER, null) == CmpButtonEvent.AcceptAll.name

    fun openConsentLayer(activity: Activity) {
        if (config.id.isBlank() || config.domain.isBlank()) {
            errorListener?.onErrorOccurred(CmpError.ConsentLayerError, "CMP id or domain is not set")
            return
        }
        if (prefs.contains(ANSWER)) {
            notOpenedListener?.onConsentLayerNotOpened()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(config.appName)
            .setMessage("May ${config.appName} and its partners use your data for ads and analytics?")
            .setPositiveButton("Accept all") { _, _ -> answer(CmpButtonEvent.AcceptAll) }
            .setNegativeButton("Reject all") { _, _ -> answer(CmpButtonEvent.RejectAll) }
            .setCancelable(false)
            .show()
        openListener?.onConsentLayerOpened()
    }

    private fun answer(event: CmpButtonEvent) {
        prefs.edit().putString(ANSWER, event.name).apply()
        println("Consent layer stand-in: ${config.id} answered ${event.name}")
        buttonClickedListener?.onButtonClicked(event)
        val status = if (event == CmpButtonEvent.AcceptAll) ConsentStatus.GRANTED else ConsentStatus.DENIED
        googleAnalyticsListener?.updateGoogleConsent(ConsentType.entries.associateWith { status })
        closeListener?.onConsentLayerClosed()
    }

    companion object {
        private const val ANSWER = "answer"

        fun createInstance(context: Context, config: CmpConfig): CmpManager = CmpManager(context, config)
    }
}
