// Stand-in for ThinkingData's TDSettings (the registry does not serve the library).
package cn.thinkingdata.core;

public class TDSettings {
    public String appId = "";
    public String serverUrl = "";
}
