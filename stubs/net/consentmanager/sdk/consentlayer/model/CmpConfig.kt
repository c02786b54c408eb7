// Stand-in for consentmanager's CmpConfig, the consent layer's account settings (the registry does not serve the
// library).
package net.consentmanager.sdk.consentlayer.model

object CmpConfig {
    var id = ""
    var domain = ""
    var appName = ""
    var language = ""
    var isDebugMode = false
        private set

    fun enableDebugMode() {
        isDebugMode = true
    }
}
