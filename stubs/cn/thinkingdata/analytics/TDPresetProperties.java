// Stand-in for ThinkingData analytics' preset properties (the registry does not serve the library): the device's
// time zone offset in hours.
package cn.thinkingdata.analytics;

import java.util.TimeZone;

public class TDPresetProperties {
    public final double zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3_600_000.0;
}
