// Stand-in for ThinkingData analytics' TDFirstEventModel, an event counted once per check id
// (the registry does not serve the library).
package cn.thinkingdata.analytics.model;

import org.json.JSONObject;

public class TDFirstEventModel {
    private final String eventName;
    private final JSONObject properties;
    private String firstCheckId = "";

    public TDFirstEventModel(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    public void setFirstCheckId(String firstCheckId) {
        this.firstCheckId = firstCheckId;
    }

    @Override
    public String toString() {
        return eventName + " (check id " + firstCheckId + ") " + properties;
    }
}
