/*
 * Maps action-type strings to constants, with any unmatched text giving UNKNOWN.
 */
package com.ralledor.core.mqtt.entity

enum class MQTTActionType(val type: String) {
    EVENT("event"),
    UNKNOWN("unknown");

    companion object {
        fun fromString(value: String): MQTTActionType =
            entries.find { it.type == value } ?: UNKNOWN
    }
}
