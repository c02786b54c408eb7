/*
 * Broadcasts each logging call to the console logger first, then to every listener in the map.
 */
package com.ralledor.core

// Logger类别组合器（内部实现细节）
internal object LoggerGroup {
    private val listeners = mutableMapOf<String, Logger>()
    val primaryListener = ConsoleLogger()

    fun foreach(block: Logger.() -> Unit) {
        primaryListener.block()
        listeners.forEach { (_, listener) -> listener.block() }
    }
}
