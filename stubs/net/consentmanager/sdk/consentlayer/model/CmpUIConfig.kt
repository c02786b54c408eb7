// Stand-in for consentmanager's CmpUIConfig and CmpUIStrategy, how the consent layer shows (the registry does not
// serve the library).
package net.consentmanager.sdk.consentlayer.model

import net.consentmanager.sdk.common.callbacks.OnBackPressCallback

enum class CmpUIStrategy { DIALOG }

object CmpUIConfig {
    var uiStrategy = CmpUIStrategy.DIALOG
    var isOutsideTouchable = true
    var isFocusable = false
    var activityPreventBackPress = false
    var backPressCallback: OnBackPressCallback? = null
}
