/* Stand-in for AWS IoT's subscription status callback (see AWSIotMqttManager here). */
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttSubscriptionStatusCallback {
    void onSuccess();

    void onFailure(Throwable exception);
}
