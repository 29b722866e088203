package Zallero.mPromoCodes.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Persists redeem records. Operations that may touch a database return futures, which can complete
 * on a storage thread.
 */
public interface RedeemStorage {

    /** Opens the backend; nothing else may be called until this has returned normally. */
    void initialize() throws Exception;

    /** Backend name shown in logs and health reports. */
    String name();

    /**
     * Checks the limits and, when they allow it, records the redeem as one atomic step; a
     * rejection writes nothing.
     */
    CompletableFuture<RedeemResult> redeem(RedeemAttempt attempt);

    /** The player's codes with at least one use, keyed by code. */
    CompletableFuture<Map<String, RedeemedCodeStats>> getPlayerRedeemedCodes(UUID playerUuid, String playerName);

    /** True when the backend holds no redeem data at all. */
    CompletableFuture<Boolean> isEmpty();

    /** Merges a snapshot keyed by lower-cased player name; stored values are only ever raised. */
    CompletableFuture<Void> importLegacySnapshot(StorageSnapshot snapshot);

    /**
     * State of the backend, as shown in health reports.
     */
    CompletableFuture<StorageHealth> health();

    /**
     * Releases the backend. StorageFactory also calls it when the import after initialize fails.
     */
    void close();

    /** Applies the code case rule; true compares codes ignoring case. */
    void reloadSettings(boolean caseInsensitiveCodes);
}
