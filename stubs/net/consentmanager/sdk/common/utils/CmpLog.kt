// Stand-in for consentmanager's CmpLog (the registry does not serve the library): keeps its settings.
package net.consentmanager.sdk.common.utils

object CmpLog {
    var level = 0
        private set
    var loggingEnabled = false
        private set

    fun setLogLevel(level: Int) {
        this.level = level
    }

    fun setLoggingEnabled(enabled: Boolean) {
        loggingEnabled = enabled
    }
}
