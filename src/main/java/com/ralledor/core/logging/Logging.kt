package com.ralledor.core.logging

import com.ralledor.core.LogDispatch
import com.ralledor.core.LogLevel
import com.ralledor.core.LogManager
import com.ralledor.core.Logger

fun mdebug(message: String, vararg args: Any) {
    // The block's receiver is cast to Logger, so a receiver that is not a Logger throws
    // ClassCastException.
    LogManager.group.foreach { LogDispatch.debug(message, *args, logger = this as Logger) }
}

fun merror(message: String, vararg args: Any) {
    LogManager.group.foreach { LogDispatch.error(message, *args, logger = this as Logger) }
}

fun mfatal(message: String, vararg args: Any) {
    LogManager.group.foreach { LogDispatch.fatal(message, *args, logger = this as Logger) }
}

fun minfo(message: String, vararg args: Any) {
    LogManager.group.foreach { LogDispatch.info(message, *args, logger = this as Logger) }
}

fun mnotice(message: String, vararg args: Any) {
    LogManager.group.foreach { LogDispatch.notice(message, *args, logger = this as Logger) }
}

/**
 * Only builds the prefixed string; args are never substituted and nothing is dispatched.
 */
fun mtrace(level: LogLevel, message: String, vararg args: Any): String {
    return "[NovaKit][$level] $message"
}

fun mwarning(message: String, vararg args: Any) {
    LogManager.group.foreach { LogDispatch.warning(message, *args, logger = this as Logger) }
}
