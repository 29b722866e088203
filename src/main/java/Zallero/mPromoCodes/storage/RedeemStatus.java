package Zallero.mPromoCodes.storage;

/** Outcome of a storage redeem. */
public enum RedeemStatus {
    /**
     * The only status after which the redeem has been recorded.
     */
    SUCCESS,
    GLOBAL_LIMIT_REACHED,
    PLAYER_LIMIT_REACHED,
    ALREADY_USED,
    COOLDOWN_ACTIVE,
    STORAGE_ERROR
}
