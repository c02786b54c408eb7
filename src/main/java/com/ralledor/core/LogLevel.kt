package com.ralledor.core

/** In rising order: LogDispatch drops a level below its minimum. */
enum class LogLevel {
    DEBUG,
    INFO,
    NOTICE,
    WARNING,
    ERROR,
    FATAL,
}
