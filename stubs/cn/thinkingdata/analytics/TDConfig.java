// Stand-in for ThinkingData analytics' TDConfig (the registry does not serve the library): keeps what it was given.
package cn.thinkingdata.analytics;

import android.content.Context;

public class TDConfig {
    final String appId;
    final String serverUrl;
    boolean autoPush;

    private TDConfig(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(appId, serverUrl);
    }

    public void enableAutoPush() {
        autoPush = true;
    }
}
