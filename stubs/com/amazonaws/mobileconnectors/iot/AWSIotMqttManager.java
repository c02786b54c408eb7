/*
 * Stand-in for AWS IoT's MQTT manager (com.amazonaws:aws-android-sdk-iot). The served versions of that library lack
 * from(Region, ClientId, Endpoint) and the custom-authorizer connect that AndroidMQTTEngine calls, so this class keeps
 * those members only and hands the MQTT work to the Eclipse Paho client. It connects over plain TCP to the endpoint
 * ("host" or "host:port", port 1883 by default): the custom authorizer's name goes as the MQTT user name and the token
 * as its password. Like the library, it keeps the topics it was asked to subscribe and subscribes them again when it
 * reconnects (with a clean session); a disconnect forgets them.
 */
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.regions.Region;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AWSIotMqttManager {
    public static final class ClientId {
        private final String value;

        private ClientId(String value) {
            this.value = value;
        }

        public static ClientId fromString(String value) {
            return new ClientId(value);
        }
    }

    public static final class Endpoint {
        private final String value;

        private Endpoint(String value) {
            this.value = value;
        }

        public static Endpoint fromString(String value) {
            return new Endpoint(value);
        }
    }

    private final String clientId;
    private final String serverUri;
    private final Map<String, AWSIotMqttNewMessageCallback> messageCallbacks = new ConcurrentHashMap<>();
    private final Map<String, AWSIotMqttQos> topicQos = new ConcurrentHashMap<>();
    private int keepAlive = 60;
    private boolean autoReconnect = true;
    private MqttAsyncClient client;

    private AWSIotMqttManager(String clientId, String endpoint) {
        this.clientId = clientId;
        this.serverUri = "tcp://" + (endpoint.contains(":") ? endpoint : endpoint + ":1883");
    }

    public static AWSIotMqttManager from(Region region, ClientId clientId, Endpoint endpoint) {
        return new AWSIotMqttManager(clientId.value, endpoint.value);
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /**
     * tokenKeyName and tokenSignature are ignored here, while the real library sends the token
     * under tokenKeyName, the signature and the authorizer name as headers when it opens its
     * WebSocket connection.
     */
    public void connect(String tokenKeyName, String token, String tokenSignature, String customAuthorizer,
                        AWSIotMqttClientStatusCallback statusCallback) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setKeepAliveInterval(keepAlive);
        options.setAutomaticReconnect(autoReconnect);
        options.setCleanSession(true);
        options.setUserName(customAuthorizer);
        options.setPassword(token.toCharArray());
        try {
            client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String uri) {
                    for (Map.Entry<String, AWSIotMqttQos> topic : topicQos.entrySet()) {
                        try {
                            client.subscribe(topic.getKey(), topic.getValue().asInt());
                        } catch (MqttException e) {
                            // The topic stays held, and the next connection subscribes it again.
                        }
                    }
                    statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
                }

                @Override
                public void connectionLost(Throwable cause) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, cause);
                    if (autoReconnect) {
                        statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Reconnecting, cause);
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    AWSIotMqttNewMessageCallback callback = messageCallbacks.get(topic);
                    if (callback != null) callback.onMessageArrived(topic, message.getPayload());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken deliveryToken) {
                }
            });
            statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting, null);
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, exception);
                }
            });
        } catch (MqttException e) {
            statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, e);
        }
    }

    public boolean disconnect() {
        if (client == null) return false;
        try {
            client.disconnect().waitForCompletion();
            client.close();
            client = null;
            messageCallbacks.clear();
            topicQos.clear();
            return true;
        } catch (MqttException e) {
            return false;
        }
    }

    public void subscribeToTopic(String topic, AWSIotMqttQos qos, AWSIotMqttSubscriptionStatusCallback statusCallback,
                                 AWSIotMqttNewMessageCallback messageCallback) {
        messageCallbacks.put(topic, messageCallback);
        topicQos.put(topic, qos);
        try {
            client.subscribe(topic, qos.asInt(), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    statusCallback.onSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    messageCallbacks.remove(topic);
                    topicQos.remove(topic);
                    statusCallback.onFailure(exception);
                }
            });
        } catch (MqttException | RuntimeException e) {
            messageCallbacks.remove(topic);
            topicQos.remove(topic);
            statusCallback.onFailure(e);
        }
    }

    /**
     * If Paho rejects a publish, for example while not connected, this throws
     * IllegalStateException; the real library can instead queue the message offline and send it
     * after reconnecting.
     */
    public void publishString(String str, String topic, AWSIotMqttQos qos) {
        try {
            client.publish(topic, str.getBytes(StandardCharsets.UTF_8), qos.asInt(), false);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    public void unsubscribeTopic(String topic) {
        messageCallbacks.remove(topic);
        topicQos.remove(topic);
        try {
            client.unsubscribe(topic);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }
}
