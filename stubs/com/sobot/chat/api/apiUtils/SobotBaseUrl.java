// Stand-in for the Sobot customer-service chat's SobotBaseUrl (the registry does not serve the library).
package com.sobot.chat.api.apiUtils;

public class SobotBaseUrl {
    private static String apiHost = "";

    public static void setApi_Host(String host) {
        apiHost = host;
    }

    public static String getApi_Host() {
        return apiHost;
    }
}
