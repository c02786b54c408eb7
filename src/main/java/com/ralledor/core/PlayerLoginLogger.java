/*
 * Logs a player's sign-in or connect. keep stores the tokens of the player the core made current
 * under "token_data" in the store, where TokenData.last finds them for the next automatic sign-in.
 */
package com.ralledor.core;

import com.ralledor.core.entities.Platform;
import com.ralledor.core.entities.PlatformCredentials;
import com.ralledor.core.entities.Player;
import com.ralledor.core.entities.TokenData;
import com.ralledor.core.logging.LoggingKt;

public final class PlayerLoginLogger implements LogManager {
    public static void log(Player player, Platform platform, String action, PlatformCredentials credentials) {
        LoggingKt.minfo("Player " + player.getPlayerId() + " " + action + " by " + platform.getPlatform());
    }

    public static void keep(Player player) {
        TokenData tokens = player.getTokenData();
        TokenData kept = new TokenData(player.getPlayerId(), player.getPlatform(), tokens.getPlayerToken(), tokens.getRefreshToken());
        GlobalState.INSTANCE.getKeyValueCache().put("token_data", kept.toString());
    }
}
