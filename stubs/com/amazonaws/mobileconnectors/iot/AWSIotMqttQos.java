/* Stand-in for AWS IoT's AWSIotMqttQos (see AWSIotMqttManager here): the MQTT quality of service levels. */
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos {
    QOS0,
    QOS1;

    public int asInt() {
        return ordinal();
    }
}
