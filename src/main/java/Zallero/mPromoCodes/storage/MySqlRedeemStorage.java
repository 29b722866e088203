/*
 * Connects the SQL storage to a MySQL server through a HikariCP pool. The connection details come
 * from storage.mysql in config.yml, and the same pool size sets both the superclass's worker count
 * and the maximum number of pooled connections.
 */
package Zallero.mPromoCodes.storage;

import Zallero.mPromoCodes.MPromoCodes;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * MySQL server from storage.mysql; one worker per pooled connection, so no worker waits for a
 * connection.
 */
public final class MySqlRedeemStorage extends SqlRedeemStorage {

    /**
     * Kept so createDataSource can size the pool to match the worker count given to the
     * superclass.
     */
    private final int poolSize;

    public MySqlRedeemStorage(MPromoCodes plugin) {
        // pool-size defaults to 5, and values below 1 are raised to 1, so 0 or -3 both give one
        // worker and one connection.
        this(plugin, Math.max(1, plugin.getConfig().getInt("storage.mysql.pool-size", 5)));
    }

    private MySqlRedeemStorage(MPromoCodes plugin, int poolSize) {
        super(plugin, Dialect.MYSQL, poolSize);
        this.poolSize = poolSize;
    }

    @Override
    public String name() {
        return "MySQL";
    }

    @Override
    protected HikariDataSource createDataSource() {
        HikariConfig config = new HikariConfig();
        config.setPoolName("MPromoCodes-MySQL");
        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        config.setJdbcUrl("jdbc:mysql://" + plugin.getConfig().getString("storage.mysql.host", "localhost")
                + ":" + plugin.getConfig().getInt("storage.mysql.port", 3306)
                + "/" + plugin.getConfig().getString("storage.mysql.database", "minecraft"));
        config.setUsername(plugin.getConfig().getString("storage.mysql.username", "root"));
        config.setPassword(plugin.getConfig().getString("storage.mysql.password", ""));
        // Matching the worker count means each worker can hold its own connection at once.
        config.setMaximumPoolSize(poolSize);
        return new HikariDataSource(config);
    }
}
