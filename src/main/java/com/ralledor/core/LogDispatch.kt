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
