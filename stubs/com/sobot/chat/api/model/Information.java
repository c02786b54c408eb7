// Stand-in for the Sobot customer-service chat's Information, who opens the chat and with what
// (the registry does not serve the library).
package com.sobot.chat.api.model;

import java.util.Map;

public class Information {
    public String app_key;
    public String isVip;
    public String vip_level;
    public String partnerid;
    public String user_name;
    public String user_label;
    public Map<String, String> params;
    public boolean isUseVoice;
    public boolean isUseRobotVoice;
    private Map<String, String> customer_fields;

    public void setCustomer_fields(Map<String, String> customerFields) {
        customer_fields = customerFields;
    }

    @Override
    public String toString() {
        return "Information(app_key=" + app_key + ", isVip=" + isVip + ", vip_level=" + vip_level
                + ", partnerid=" + partnerid + ", user_name=" + user_name + ", user_label=" + user_label
                + ", params=" + params + ", customer_fields=" + customer_fields
                + ", isUseVoice=" + isUseVoice + ", isUseRobotVoice=" + isUseRobotVoice + ")";
    }
}
