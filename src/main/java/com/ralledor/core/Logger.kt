package com.ralledor.core

/** A destination of the core's log lines (GlobalState.logger, LoggerGroup's listeners). */
interface Logger
