package Zallero.mPromoCodes.storage;

import Zallero.mPromoCodes.MPromoCodes;

import java.io.File;
import java.util.Locale;

public final class StorageFactory {

    private StorageFactory() {}

    /**
     * Builds the backend named by storage.type (yaml, sqlite or mysql) and initializes it; any
     * other type throws. An empty SQL backend first takes over the state of an existing
     * redeemed.yml, so moving from YAML to SQL keeps every redeem.
     */
    public static RedeemStorage createAndInitialize(MPromoCodes plugin) throws Exception {
        String type = plugin.getConfig().getString("storage.type", "yaml").trim().toLowerCase(Locale.ROOT);
        boolean caseInsensitive = plugin.getConfig().getBoolean("settings.case-insensitive-codes", true);
        RedeemStorage storage = switch (type) {
            case "yaml" -> new YamlRedeemStorage(plugin);
            case "sqlite" -> new SqliteRedeemStorage(plugin);
            case "mysql" -> new MySqlRedeemStorage(plugin);
            default -> throw new IllegalArgumentException("Unknown storage.type '" + type + "' (use yaml, sqlite or mysql)");
        };
        storage.reloadSettings(caseInsensitive);
        storage.initialize();
        if (storage instanceof SqlRedeemStorage) {
            try {
                importLegacyYaml(plugin, storage, caseInsensitive);
            } catch (Exception exception) {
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
            legacy.reloadSettings(caseInsensitive);
            legacy.initialize();
            snapshot = legacy.exportSnapshot();
        } finally {
            legacy.close();
        }
        if (!snapshot.isEmpty()) {
            storage.importLegacySnapshot(snapshot).join();
            plugin.getLogger().info("[MPromoCodes] Imported redeemed.yml into " + storage.name() + " storage.");
        }
    }
}
