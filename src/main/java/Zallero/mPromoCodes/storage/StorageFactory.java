package Zallero.mPromoCodes.storage;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.config.PromoCodeRegistry;
import Zallero.mPromoCodes.domain.PromoCodeDefinition;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Static entry point that chooses and opens the redeem backend.
 */
public final class StorageFactory {

    private StorageFactory() {}

    /**
     * Builds the backend named by storage.type (yaml, sqlite or mysql) and initializes it; any
     * other type throws. An empty SQL backend first takes over the state of an existing
     * redeemed.yml, so moving from YAML to SQL keeps every redeem.
     */
    public static RedeemStorage createAndInitialize(MPromoCodes plugin) throws Exception {
        // Trimmed and lower-cased, so " MySQL " selects mysql.
        String type = plugin.getConfig().getString("storage.type", "yaml").trim().toLowerCase(Locale.ROOT);
        boolean caseInsensitive = plugin.getConfig().getBoolean("settings.case-insensitive-codes", true);
        RedeemStorage storage = switch (type) {
            case "yaml" -> new YamlRedeemStorage(plugin);
            case "sqlite" -> new SqliteRedeemStorage(plugin);
            case "mysql" -> new MySqlRedeemStorage(plugin);
            default -> throw new IllegalArgumentException("Unknown storage.type '" + type + "' (use yaml, sqlite or mysql)");
        };
        // Applied before initialize, so the backend starts with the configured case rule.
        storage.reloadSettings(caseInsensitive);
        storage.initialize();
        // Only SQL backends import; the YAML backend reads redeemed.yml itself.
        if (storage instanceof SqlRedeemStorage) {
            try {
                importLegacyYaml(plugin, storage, caseInsensitive);
            } catch (Exception exception) {
                // A failed import closes the backend that was already opened before the exception
                // propagates.
                storage.close();
                throw exception;
            }
        }
        return storage;
    }

    /**
     * Runs only while the SQL backend is empty, so a later start never imports the file again.
     * Loading goes through YamlRedeemStorage, which reads both layouts redeemed.yml has had.
     */
    private static void importLegacyYaml(MPromoCodes plugin, RedeemStorage storage, boolean caseInsensitive) throws Exception {
        if (!new File(plugin.getDataFolder(), "redeemed.yml").isFile() || !storage.isEmpty().join()) {
            return;
        }
        YamlRedeemStorage legacy = new YamlRedeemStorage(plugin);
        StorageSnapshot snapshot;
        try {
            // Same case rule as the SQL backend, so both hold their keys in the same form.
            legacy.reloadSettings(caseInsensitive);
            legacy.initialize();
            snapshot = legacy.exportSnapshot();
        } finally {
            legacy.close();
        }
        if (!snapshot.isEmpty()) {
            // join() waits for the import, so the backend is filled before the factory returns.
            storage.importLegacySnapshot(withCodeIds(plugin.getPromoCodeRegistry(), snapshot)).join();
            plugin.getLogger().info("[MPromoCodes] Imported redeemed.yml into " + storage.name() + " storage.");
        }
    }

    /**
     * redeemed.yml keeps case-insensitive codes upper-cased, while SQL rows and global counters
     * are keyed by the code's id, so known codes are renamed to their id; others keep their key.
     */
    private static StorageSnapshot withCodeIds(PromoCodeRegistry registry, StorageSnapshot snapshot) {
        // Example: if the registry finds a code with id Summer for the key SUMMER, the key becomes
        // Summer; keys the registry does not know stay as they are.
        UnaryOperator<String> id = code -> registry.find(code).map(PromoCodeDefinition::id).orElse(code);
        Map<String, Set<String>> redeemed = new HashMap<>();
        snapshot.redeemed().forEach((player, codes) -> redeemed.put(player, codes.stream().map(id).collect(Collectors.toSet())));
        Map<String, Map<String, Long>> times = new HashMap<>();
        snapshot.lastRedeemTimes().forEach((player, values) -> times.put(player, withIds(values, id)));
        Map<String, Map<String, Integer>> counts = new HashMap<>();
        snapshot.playerUseCounts().forEach((player, values) -> counts.put(player, withIds(values, id)));
        return new StorageSnapshot(redeemed, times, withIds(snapshot.globalUses(), id), counts);
    }

    /** Keys that meet under one id keep the larger value. */
    private static <T extends Comparable<T>> Map<String, T> withIds(Map<String, T> values, UnaryOperator<String> id) {
        Map<String, T> result = new HashMap<>();
        // Example: SUMMER=3 and summer=5, both mapping to Summer, give Summer=5.
        values.forEach((code, value) -> result.merge(id.apply(code), value, (a, b) -> a.compareTo(b) >= 0 ? a : b));
        return result;
    }
}
