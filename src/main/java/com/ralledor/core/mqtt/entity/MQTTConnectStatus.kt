/*
 * Maps integer connection status codes to named states. fromValue returns UNKNOWN for any code
 * that matches no entry, such as 9.
 */
package com.ralledor.core.mqtt.entity

enum class MQTTConnectStatus(val status: Int) {
    UNKNOWN(0),
    CONNECTING(1),
    CONNECTED(2),
    DISCONNECTED(3),
    CONNECTION_REFUSED(4),
    CONNECTION_ERROR(5),
    PROTOCOL_ERROR(6),
    RECONNECTING(7);

    companion object {
        fun fromValue(value: Int): MQTTConnectStatus {
            return MQTTConnectStatus.entries.find { it.status == value } ?: UNKNOWN
        }
    }
}
