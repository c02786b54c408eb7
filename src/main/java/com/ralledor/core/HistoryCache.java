/*
 * Static holders for platform connections and login histories; the connections array starts null,
 * histories start empty.
 */
package com.ralledor.core;

import com.ralledor.core.entities.LoginHistory;
import com.ralledor.core.entities.PlatformConnectionInfo;

public abstract class HistoryCache {
    public static PlatformConnectionInfo[] platformConnections;
    public static LoginHistory[] accounts = new LoginHistory[0];
}
