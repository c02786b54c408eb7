/* Stand-in for AWS IoT's message callback (see AWSIotMqttManager here). */
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {
    void onMessageArrived(String topic, byte[] data);
}
