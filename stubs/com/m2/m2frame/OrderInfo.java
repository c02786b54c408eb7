// Stand-in for the host game engine's com.m2.m2frame.OrderInfo: the game's pay request, a JSON object naming
// productId and extendInfo, answered to the game as the same object with payType and result added.
package com.m2.m2frame;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo {
    public String productId;
    public String extendInfo;
    private JSONObject json = new JSONObject();

    public OrderInfo(String paramJson) {
        try {
            json = new JSONObject(paramJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        productId = json.optString("productId");
        extendInfo = json.optString("extendInfo");
    }

    public void setPayType(String payType) {
        put("payType", payType);
    }

    public void setResult(String result) {
        put("result", result);
    }

    public JSONObject toJson() {
        return json;
    }

    private void put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
