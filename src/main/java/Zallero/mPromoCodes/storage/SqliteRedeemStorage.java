/*
 * Connects the SQL storage to a SQLite database file in the plugin folder through HikariCP. A
 * single worker is passed to the superclass, and the pool is capped at one connection to match.
 */
package Zallero.mPromoCodes.storage;

import Zallero.mPromoCodes.MPromoCodes;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;

/**
 * SQLite file in the plugin folder. One worker and one connection, since SQLite allows a single
 * writer at a time anyway.
 */
public final class SqliteRedeemStorage extends SqlRedeemStorage {

    public SqliteRedeemStorage(MPromoCodes plugin) {
        super(plugin, Dialect.SQLITE, 1);
    }

    @Override
    public String name() {
        return "SQLite";
    }

    @Override
    protected HikariDataSource createDataSource() {
        File folder = plugin.getDataFolder();
        // The folder is created if it does not exist yet, and a failure to create it throws
        // instead of opening a database elsewhere.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("Could not create plugin data directory: " + folder);
        }
        // storage.sqlite.file is taken relative to the plugin folder and defaults to redeemed.db.
        File file = new File(folder, plugin.getConfig().getString("storage.sqlite.file", "redeemed.db"));
        HikariConfig config = new HikariConfig();
        config.setPoolName("MPromoCodes-SQLite");
        config.setDriverClassName("org.sqlite.JDBC");
        config.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
        // Must stay 1 to match the single worker given to the superclass.
        config.setMaximumPoolSize(1);
        return new HikariDataSource(config);
    }
}
