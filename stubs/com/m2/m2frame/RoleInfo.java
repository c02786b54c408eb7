// Stand-in for the host game engine's com.m2.m2frame.RoleInfo: the game's role report, a JSON object whose keys
// are the field names; a missing key or unreadable JSON leaves the field empty.
package com.m2.m2frame;

import org.json.JSONException;
import org.json.JSONObject;

public class RoleInfo {
    public String gameAction;
    public String serverId;
    public String serverName;
    public String cpUid;
    public String vipLevel;
    public String roleId;
    public String roleName;
    public String roleLevel;
    public String roleCreateTime;
    public String coin;

    public RoleInfo(String paramJson) {
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(paramJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        gameAction = json.optString("gameAction");
        serverId = json.optString("serverId");
        serverName = json.optString("serverName");
        cpUid = json.optString("cpUid");
        vipLevel = json.optString("vipLevel");
        roleId = json.optString("roleId");
        roleName = json.optString("roleName");
        roleLevel = json.optString("roleLevel");
        roleCreateTime = json.optString("roleCreateTime");
        coin = json.optString("coin");
    }
}
