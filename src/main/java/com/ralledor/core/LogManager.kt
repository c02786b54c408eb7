package com.ralledor.core

interface LogManager {
    companion object {
        /** Every logger that a logging call reaches. */
        internal val group = LoggerGroup
    }
}
