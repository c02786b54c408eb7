// Stand-in for the Sobot customer-service chat's ZCSobotApi (the registry does not serve the library). It shows
// no chat screen: it keeps its settings and records each chat opened with its Information, printing it.
package com.sobot.chat;

import android.content.Context;

import com.sobot.chat.api.apiUtils.SobotBaseUrl;
import com.sobot.chat.api.model.Information;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZCSobotApi {
    private static final Map<Integer, Boolean> switchMarks = new HashMap<>();
    private static final List<Information> openedChats = new ArrayList<>();
    private static String appKey;
    private static String language;
    private static boolean showDebug;

    public static void setSwitchMarkStatus(int mark, boolean on) {
        switchMarks.put(mark, on);
    }

    public static void initSobotSDK(Context context, String appKey, String partnerId) {
        ZCSobotApi.appKey = appKey;
        System.out.println("Sobot stand-in: init with app key " + appKey + " at " + SobotBaseUrl.getApi_Host());
    }

    public static void setShowDebug(boolean showDebug) {
        ZCSobotApi.showDebug = showDebug;
    }

    public static void setInternationalLanguage(Context context, String language, boolean isReDownload) {
        ZCSobotApi.language = language;
    }

    public static void openZCChat(Context context, Information information) {
        openedChats.add(information);
        System.out.println("Sobot stand-in: chat opened (language " + language + ", marks " + switchMarks + ") with "
                + information);
    }
}
