/*
 * Top-level helpers that pass a message and its arguments at a fixed level to LogDispatch, once
 * for each logger that LogManager.group's foreach visits; mtrace only builds a tagged string.
 */
package com.ralledor.core.logging

import com.ralledor.core.LogDispatch
import com.ralledor.core.LogLevel
import com.ralledor.core.LogManager

fun mdebug(message: String, vararg args: Any) {
    // Inside the block, this is the logger being visited, handed on as the target.
    LogManager.group.foreach { LogDispatch.debug(message, *args, logger = this) }
}

fun merror(message: String, vararg args: Any) {
    LogManager.group.foreach { LogDispatch.error(message, *args, logger = this) }
}

fun mfatal(message: String, vararg args: Any) {
    LogManager.group.foreach { LogDispatch.fatal(message, *args, logger = this) }
}

fun minfo(message: String, vararg args: Any) {
    LogManager.group.foreach { LogDispatch.info(message, *args, logger = this) }
}

fun mnotice(message: String, vararg args: Any) {
    LogManager.group.foreach { LogDispatch.notice(message, *args, logger = this) }
}

/**
 * Returns the message prefixed with the level in brackets and sends nothing to any logger.
 */
fun mtrace(level: LogLevel, message: String, vararg args: Any): String {
    return "[NovaKit][$level] $message"
}

fun mwarning(message: String, vararg args: Any) {
    LogManager.group.foreach { LogDispatch.warning(message, *args, logger = this) }
}
