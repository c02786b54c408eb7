/*
 * Each global logging function maps to one LogLevel and funnels through writeLog, which filters by
 * the debug flag in GlobalState and prints a tagged line to standard output.
 */
package com.ralledor.core

// --- Global logging dispatch functions ---

fun logDebug(
    message: String,
    vararg args: Any?,
    logger: Logger = GlobalState.logger,
)
{
    writeLog(LogLevel.DEBUG, message)
}

fun logError(
    message: String,
    vararg args: Any?,
    logger: Logger = GlobalState.logger,
)
{
    writeLog(LogLevel.ERROR, message)
}

fun logFatal(
    message: String,
    vararg args: Any?,
    logger: Logger = GlobalState.logger,
)
{
    writeLog(LogLevel.FATAL, message)
}

fun logInfo(
    message: String,
    vararg args: Any?,
    logger: Logger = GlobalState.logger,
)
{
    writeLog(LogLevel.INFO, message)
}

fun logNotice(
    message: String,
    vararg args: Any?,
    logger: Logger = GlobalState.logger,
)
{
    writeLog(LogLevel.NOTICE, message)
}

fun logWarning(
    message: String,
    vararg args: Any?,
    logger: Logger = GlobalState.logger,
)
{
    writeLog(LogLevel.WARNING, message)
}

// 低于最低级别（调试模式为 DEBUG，否则为 INFO）的日志不输出
private fun writeLog(
    level: LogLevel,
    message: String,
)
{
    val minimumLevel = if (GlobalState.debugMode) LogLevel.DEBUG else LogLevel.INFO
    // Enum comparison follows LogLevel declaration order; with debugMode off a DEBUG message is
    // dropped, while INFO prints as [NovaCore][INFO] followed by the text.
    if (level < minimumLevel) return
    println("[NovaCore][$level] $message")
}

/** The dispatch functions above, under the names the logging calls use. */
object LogDispatch {
    fun debug(message: String, vararg args: Any?, logger: Logger = GlobalState.logger) = logDebug(message, *args, logger = logger)

    fun error(message: String, vararg args: Any?, logger: Logger = GlobalState.logger) = logError(message, *args, logger = logger)

    fun fatal(message: String, vararg args: Any?, logger: Logger = GlobalState.logger) = logFatal(message, *args, logger = logger)

    fun info(message: String, vararg args: Any?, logger: Logger = GlobalState.logger) = logInfo(message, *args, logger = logger)

    fun notice(message: String, vararg args: Any?, logger: Logger = GlobalState.logger) = logNotice(message, *args, logger = logger)

    fun warning(message: String, vararg args: Any?, logger: Logger = GlobalState.logger) = logWarning(message, *args, logger = logger)
}
