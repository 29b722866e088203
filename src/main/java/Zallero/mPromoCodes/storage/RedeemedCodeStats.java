package Zallero.mPromoCodes.storage;

/** A player's use count of one code and the epoch-millisecond time of the last use (0 if unknown). */
public record RedeemedCodeStats(int uses, long lastRedeemTime) {
}
