package com.ralledor.core.entities

/**
 * The account state the server reports with a sign-in; only NORMAL may play.
 */
enum class TipsStatus(val value: String) {
    NORMAL("normal"),
    WARNING("warning"),
    FROZEN("frozen"),
    UNKNOWN("unknown");

    companion object {
        fun getEnumByValue(value: String): TipsStatus =
            entries.find { it.value.equals(value, ignoreCase = true) } ?: UNKNOWN
    }
}
