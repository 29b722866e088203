package Zallero.mPromoCodes.storage;

/**
 * Result of a storage redeem. Use counts are those seen by the storage: after the redeem on
 * success, before it on rejection. remainingGlobalUses is -1 for unlimited codes and is only
 * computed on success; retryAfterMillis is set only for an active cooldown, errorMessage only for a
 * storage error.
 */
public record RedeemResult(RedeemStatus status, int playerUses, int globalUses, int remainingGlobalUses,
                           long retryAfterMillis, String errorMessage) {

    public static RedeemResult success(int playerUses, int globalUses, int remainingGlobalUses) {
        return new RedeemResult(RedeemStatus.SUCCESS, playerUses, globalUses, remainingGlobalUses, 0L, null);
    }

    public static RedeemResult rejected(RedeemStatus status, int playerUses, int globalUses, long retryAfterMillis) {
        // remainingGlobalUses is 0 here rather than a real count; it is meaningful only on
        // success.
        return new RedeemResult(status, playerUses, globalUses, 0, retryAfterMillis, null);
    }

    public static RedeemResult storageError(String message) {
        // All counts are 0; only the message carries information.
        return new RedeemResult(RedeemStatus.STORAGE_ERROR, 0, 0, 0, 0L, message);
    }
}
