// Stand-in for ThinkingData analytics' TDAnalytics (the registry does not serve the library). It sends nothing:
// after init it prints each event and user property it is given, keeps the super properties, the account id and a
// distinct id made once per process; before init it prints that the call was dropped.
package cn.thinkingdata.analytics;

import cn.thinkingdata.analytics.model.TDFirstEventModel;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TDAnalytics {
    private static final String DISTINCT_ID = UUID.randomUUID().toString();
    private static final JSONObject superProperties = new JSONObject();
    private static TDConfig config;
    private static String accountId = "";

    public static void init(TDConfig tdConfig) {
        config = tdConfig;
        print("init app " + tdConfig.appId + " at " + tdConfig.serverUrl + (tdConfig.autoPush ? ", auto push" : ""));
    }

    public static void enableLog(boolean enable) {
        print("log " + enable);
    }

    public static void enableAutoTrack(int types) {
        print("auto track " + types);
    }

    public static String getDistinctId() {
        return DISTINCT_ID;
    }

    public static TDPresetProperties getPresetProperties() {
        return new TDPresetProperties();
    }

    /**
     * The real SDK adds super properties to every event it tracks, but track here prints only the
     * properties it is passed, without merging these in.
     */
    public static void setSuperProperties(JSONObject properties) {
        if (!initialised("super properties " + properties)) return;
        try {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                superProperties.put(key, properties.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        print("super properties " + superProperties);
    }

    public static void enableThirdPartySharing(int types) {
        if (initialised("third-party sharing " + types)) print("third-party sharing " + types);
    }

    public static void track(String eventName, JSONObject properties) {
        if (initialised("event " + eventName)) print("event " + eventName + " " + properties);
    }

    public static void track(TDFirstEventModel event) {
        if (initialised("first event " + event)) print("first event " + event);
    }

    public static void login(String id) {
        if (!initialised("login " + id)) return;
        accountId = id;
        print("login " + id);
    }

    public static void userAdd(JSONObject properties) {
        if (initialised("user add " + properties)) print("user add " + properties);
    }

    public static void userSetOnce(JSONObject properties) {
        if (initialised("user set once " + properties)) print("user set once " + properties);
    }

    public static void userSet(JSONObject properties) {
        if (initialised("user set " + properties)) print("user set " + properties);
    }

    private static boolean initialised(String call) {
        if (config == null) print("not initialised, dropped " + call);
        return config != null;
    }

    private static void print(String line) {
        System.out.println("ThinkingData stand-in (distinct id " + DISTINCT_ID + ", account " + accountId + "): " + line);
    }
}
