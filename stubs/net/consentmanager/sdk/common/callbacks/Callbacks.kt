// Stand-in for consentmanager's consent-layer callbacks (the registry does not serve the library).
package net.consentmanager.sdk.common.callbacks

import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent

fun interface OnOpenCallback {
    fun onConsentLayerOpened()
}

fun interface OnCloseCallback {
    fun onConsentLayerClosed()
}

fun interface OnNotOpenedCallback {
    fun onConsentLayerNotOpened()
}

fun interface OnErrorCallback {
    fun onErrorOccurred(type: CmpError, message: String)
}

fun interface OnButtonClickedCallback {
    fun onButtonClicked(event: CmpButtonEvent)
}

/** Returns true to keep the back press from closing the consent layer. */
fun interface OnBackPressCallback {
    fun onBackPressed(): Boolean
}
