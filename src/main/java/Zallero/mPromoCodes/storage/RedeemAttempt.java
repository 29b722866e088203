package Zallero.mPromoCodes.storage;

import java.util.UUID;

/**
 * One redeem request with the code's limits. A negative global limit means unlimited, a player
 * limit of 0 or less means none, and the timestamp is in epoch milliseconds.
 */
public record RedeemAttempt(UUID playerUuid, String playerName, String code, boolean oncePerPlayer,
                            int playerUseLimit, int globalUseLimit, long cooldownMillis, long timestamp) {
}
