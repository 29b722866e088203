/*
 * Stores promo code redemptions in MySQL or SQLite through a Hikari connection pool, behind the
 * asynchronous RedeemStorage contract. Each public operation is queued on a fixed-size worker pool
 * with a bounded queue and returns a CompletableFuture. The worker borrows a pooled connection
 * and, for redeems, reads and imports, runs one transaction. Three tables are kept: per-player
 * counts keyed by lowercased UUID, older counts keyed by player name, and per-code global counts.
 * Redeeming and reading player stats fold the name-keyed rows into the UUID rows and delete them
 * in the same transaction. initialize must run first; until then, and after close, submit returns
 * a failed future.
 */
package Zallero.mPromoCodes.storage;

import Zallero.mPromoCodes.MPromoCodes;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Shared JDBC implementation for MySQL and SQLite.
 *
 * <p>The v2 schema stores player UUIDs as the primary identity. Legacy name-only rows are merged
 * lazily into the v2 table. Every queued operation runs in its own transaction.</p>
 */
public abstract class SqlRedeemStorage implements RedeemStorage {

    protected final MPromoCodes plugin;
    /**
     * Checked by sanitizeTablePrefix because it is concatenated straight into every SQL string;
     * only letters, digits and underscores get through.
     */
    protected final String tablePrefix;

    private final Dialect dialect;
    /**
     * Clamped to at least 1 and used as both the core and the maximum thread count of the
     * executor.
     */
    private final int workerCount;
    /**
     * Written by reloadSettings on the caller's thread and read by worker threads when they build
     * legacy-table queries, hence volatile.
     */
    private volatile boolean caseInsensitiveCodes;

    /**
     * Both this and the executor stay null until initialize and are set back to null by close;
     * submit and health test them to detect that state.
     */
    private HikariDataSource dataSource;
    private ThreadPoolExecutor executor;

    protected enum Dialect {
        MYSQL,
        SQLITE
    }

    /**
     * Reads settings once. The case-insensitive flag defaults to true and can change later through
     * reloadSettings, but the prefix is fixed for the object's life. The prefix key sits under the
     * mysql section yet is used for both dialects.
     */
    protected SqlRedeemStorage(MPromoCodes plugin, Dialect dialect, int workerCount) {
        this.plugin = plugin;
        this.dialect = dialect;
        this.workerCount = Math.max(1, workerCount);
        this.caseInsensitiveCodes = plugin.getConfig().getBoolean("settings.case-insensitive-codes", true);
        this.tablePrefix = sanitizeTablePrefix(plugin.getConfig().getString("storage.mysql.table-prefix", "mpromocodes_"));
    }

    /**
     * Called once per initialize; the returned pool is owned here and closed by close.
     */
    protected abstract HikariDataSource createDataSource();

    @Override
    public final void initialize() throws Exception {
        this.dataSource = createDataSource();
        // The queue holds at least 100 tasks: a configured 50 becomes 100, and the default is
        // 5000. With AbortPolicy, a submission to a full queue throws RejectedExecutionException,
        // which redeem and health turn into results.
        int queueCapacity = Math.max(100, plugin.getConfig().getInt("storage.sql.queue-capacity", 5000));

        this.executor = new ThreadPoolExecutor(
                workerCount,
                workerCount,
                30L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueCapacity),
                runnable -> {
                    // Worker threads are daemons, so queued work does not keep the JVM alive, and
                    // each is named after the backend.
                    Thread thread = new Thread(runnable, "MPromoCodes-" + name() + "-Worker");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy()
        );

        // Schema setup runs on the calling thread, not on the executor. On failure close releases
        // both the executor and the pool before the exception is rethrown, leaving both fields
        // null.
        try (Connection connection = dataSource.getConnection()) {
            configureConnection(connection);
            createTables(connection);
        } catch (Exception exception) {
            close();
            throw exception;
        }
    }

    /**
     * SQL failures and a full queue both become a storageError result instead of an exceptional
     * future, so callers get a RedeemResult either way. A closed storage still yields the failed
     * future from submit.
     */
    @Override
    public final CompletableFuture<RedeemResult> redeem(RedeemAttempt attempt) {
        try {
            return submit(() -> {
                try {
                    return redeemWithRetry(attempt);
                } catch (SQLException exception) {
                    plugin.getLogger().severe("[MPromoCodes] " + name() + " redeem failed: " + exception.getMessage());
                    return RedeemResult.storageError(exception.getMessage());
                }
            });
        } catch (RejectedExecutionException exception) {
            return CompletableFuture.completedFuture(RedeemResult.storageError("Storage queue is full"));
        }
    }

    /**
     * Unlike redeem, SQL errors complete the future exceptionally, wrapped in
     * StorageOperationException, and a full queue fails the future with the rejection itself.
     */
    @Override
    public final CompletableFuture<Map<String, RedeemedCodeStats>> getPlayerRedeemedCodes(UUID playerUuid, String playerName) {
        try {
            return submit(() -> {
                try {
                    return readAndMigratePlayerStats(playerUuid, playerName);
                } catch (SQLException exception) {
                    throw new StorageOperationException(exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    /**
     * True only when all three tables, the legacy one included, have zero rows. The counts run on
     * one connection in autocommit mode.
     */
    @Override
    public final CompletableFuture<Boolean> isEmpty() {
        return submit(() -> {
            try (Connection connection = dataSource.getConnection()) {
                return count(connection, playerTable()) == 0L
                        && count(connection, legacyPlayerTable()) == 0L
                        && count(connection, globalTable()) == 0L;
            } catch (SQLException exception) {
                throw new StorageOperationException(exception);
            }
        });
    }

    /**
     * The whole snapshot is written in a single transaction on a worker thread;
     * importSnapshotBlocking describes how values are merged with existing rows.
     */
    @Override
    public final CompletableFuture<Void> importLegacySnapshot(StorageSnapshot snapshot) {
        return submit(() -> {
            try {
                importSnapshotBlocking(snapshot);
                return null;
            } catch (SQLException exception) {
                throw new StorageOperationException(exception);
            }
        });
    }

    /**
     * Queue and worker figures are sampled on the caller's thread before the probe is queued, so
     * they describe the moment of the call.
     */
    @Override
    public final CompletableFuture<StorageHealth> health() {
        // Local copies keep the null checks and the later reads consistent if close clears the
        // fields meanwhile.
        ThreadPoolExecutor currentExecutor = executor;
        HikariDataSource currentDataSource = dataSource;
        if (currentExecutor == null || currentExecutor.isShutdown() || currentDataSource == null) {
            return CompletableFuture.completedFuture(StorageHealth.offline(name()));
        }

        int queued = currentExecutor.getQueue().size();
        // Capacity is the queued count plus the remaining room; for example, 12 queued and 4988
        // free give 5000.
        int capacity = queued + currentExecutor.getQueue().remainingCapacity();
        int activeWorkers = currentExecutor.getActiveCount();
        int maxWorkers = currentExecutor.getMaximumPoolSize();

        // The measured ping includes queue wait and connection checkout as well as the isValid
        // round trip, which waits at most 2 seconds.
        long started = System.nanoTime();
        try {
            return submit(() -> {
                try (Connection connection = currentDataSource.getConnection()) {
                    return connection.isValid(2);
                } catch (SQLException exception) {
                    throw new StorageOperationException(exception);
                }
            }).handle((online, error) -> {
                HikariPoolMXBean pool = currentDataSource.getHikariPoolMXBean();
                int poolActive = pool == null ? -1 : pool.getActiveConnections();
                int poolIdle = pool == null ? -1 : pool.getIdleConnections();
                int poolWaiting = pool == null ? -1 : pool.getThreadsAwaitingConnection();
                double ping = (System.nanoTime() - started) / 1_000_000D;
                return new StorageHealth(error == null && Boolean.TRUE.equals(online), name(), error == null ? ping : -1D,
                        queued, capacity, activeWorkers, maxWorkers, poolActive, poolIdle, poolWaiting);
            });
        } catch (RejectedExecutionException exception) {
            return CompletableFuture.completedFuture(new StorageHealth(false, name(), -1D,
                    queued, capacity, activeWorkers, maxWorkers, -1, -1, -1));
        }
    }

    /**
     * Lets queued and running tasks finish for up to 10 seconds, then interrupts the workers. The
     * pool is closed only after the executor, so work already running keeps its connections until
     * then. A second call does nothing because both fields are nulled.
     */
    @Override
    public final void close() {
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag for the caller before forcing the shutdown.
                Thread.currentThread().interrupt();
                executor.shutdownNow();
            }
            executor = null;
        }
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }

    /**
     * Only legacy-table code matching reads this flag, and queries built after the call use the
     * new value.
     */
    @Override
    public final void reloadSettings(boolean caseInsensitiveCodes) {
        this.caseInsensitiveCodes = caseInsensitiveCodes;
    }

    /**
     * MySQL gets up to three attempts and SQLite one. Each attempt is a fresh transaction on a
     * fresh connection. Non-retryable errors and the last failure are rethrown to redeem, which
     * reports them as storage errors.
     */
    private RedeemResult redeemWithRetry(RedeemAttempt attempt) throws SQLException {
        SQLException lastFailure = null;
        int attempts = dialect == Dialect.MYSQL ? 3 : 1;
        for (int tryIndex = 0; tryIndex < attempts; tryIndex++) {
            try {
                return redeemTransaction(attempt);
            } catch (SQLException exception) {
                lastFailure = exception;
                if (!isRetryable(exception) || tryIndex + 1 >= attempts) {
                    throw exception;
                }
                try {
                    // Linear backoff: 20 ms after the first failure, 40 ms after the second.
                    Thread.sleep(20L * (tryIndex + 1));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    // Gives up instead of retrying when interrupted.
                    throw exception;
                }
            }
        }
        // Not reached while attempts is at least 1, because every pass of the loop returns or
        // throws.
        throw lastFailure == null ? new SQLException("Unknown transaction failure") : lastFailure;
    }

    /**
     * Runs the checks in this order inside one transaction: global limit, player limit,
     * once-per-player, cooldown, counter overflow; then it writes. Each rejection rolls back
     * explicitly, which also discards the rows inserted by the ensure steps.
     */
    private RedeemResult redeemTransaction(RedeemAttempt attempt) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            configureConnection(connection);
            connection.setAutoCommit(false);
            try {
                int globalUses = 0;
                // A negative global limit means unlimited: the global row is neither created,
                // locked nor incremented, and remaining is reported as -1.
                if (attempt.globalUseLimit() >= 0) {
                    // The row is inserted first so that the SELECT ... FOR UPDATE has a row to
                    // lock on MySQL; concurrent redeems of the same code then queue up behind this
                    // lock until commit.
                    ensureGlobalRow(connection, attempt.code());
                    globalUses = selectGlobalUsesForUpdate(connection, attempt.code());
                    // A limit of 0 rejects every attempt; a limit of 5 with 5 recorded uses is
                    // rejected as well.
                    if (globalUses >= attempt.globalUseLimit()) {
                        connection.rollback();
                        return RedeemResult.rejected(RedeemStatus.GLOBAL_LIMIT_REACHED, 0, globalUses, 0L);
                    }
                }

                // The UUID is stored lowercase, and the name is lowercased to match the
                // LOWER(player_name) predicates on the legacy table.
                String uuid = attempt.playerUuid().toString().toLowerCase(Locale.ROOT);
                String legacyName = attempt.playerName().toLowerCase(Locale.ROOT);
                // Inserting a zero row first gives the UUID row a lock target and ensures that
                // updatePlayerRow below finds a row to update.
                ensurePlayerRow(connection, uuid, attempt.playerName(), attempt.code());
                PlayerState current = selectPlayerForUpdate(connection, uuid, attempt.code());
                PlayerState legacy = selectLegacyPlayerForUpdate(connection, legacyName, attempt.code());
                // The merge takes maxima, not sums: 2 UUID uses and 3 legacy uses give 3, together
                // with the later of the two timestamps.
                PlayerState combined = current.merge(legacy);

                // A positive per-player limit takes precedence; oncePerPlayer is consulted only
                // when no such limit is set.
                if (attempt.playerUseLimit() > 0 && combined.uses() >= attempt.playerUseLimit()) {
                    connection.rollback();
                    return RedeemResult.rejected(RedeemStatus.PLAYER_LIMIT_REACHED, combined.uses(), globalUses, 0L);
                }
                if (attempt.playerUseLimit() <= 0 && attempt.oncePerPlayer() && combined.uses() > 0) {
                    connection.rollback();
                    return RedeemResult.rejected(RedeemStatus.ALREADY_USED, combined.uses(), globalUses, 0L);
                }
                // Cooldown applies only to codes that are not once per player, and only after a
                // prior redeem. Example: last redeem at 1000, cooldown 5000, timestamp 4000 gives
                // retryAfter 2000, so the attempt is rejected; at timestamp 6000 it is -1000 and
                // allowed.
                if (!attempt.oncePerPlayer() && attempt.cooldownMillis() > 0L && combined.lastRedeemTime() > 0L) {
                    long retryAfter = combined.lastRedeemTime() + attempt.cooldownMillis() - attempt.timestamp();
                    if (retryAfter > 0L) {
                        connection.rollback();
                        return RedeemResult.rejected(RedeemStatus.COOLDOWN_ACTIVE, combined.uses(), globalUses, retryAfter);
                    }
                }
                // Guards the increment below from wrapping to a negative count.
                if (combined.uses() == Integer.MAX_VALUE) {
                    connection.rollback();
                    return RedeemResult.storageError("Player use counter reached its maximum value");
                }

                int newPlayerUses = combined.uses() + 1;
                // The merged count goes to the UUID row and the matching legacy rows are deleted,
                // so legacy uses move over once instead of being counted twice.
                updatePlayerRow(connection, uuid, attempt.playerName(), attempt.code(), newPlayerUses, attempt.timestamp());
                deleteLegacyPlayerRow(connection, legacyName, attempt.code());

                int newGlobalUses = globalUses;
                if (attempt.globalUseLimit() >= 0) {
                    newGlobalUses++;
                    updateGlobalUses(connection, attempt.code(), newGlobalUses);
                }
                connection.commit();
                // Example: a limit of 10 with 7 uses after this redeem leaves 3; Math.max keeps
                // the value from dropping below 0.
                int remaining = attempt.globalUseLimit() < 0 ? -1 : Math.max(0, attempt.globalUseLimit() - newGlobalUses);
                return RedeemResult.success(newPlayerUses, newGlobalUses, remaining);
            } catch (SQLException | RuntimeException exception) {
                rollbackQuietly(connection);
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Collects every code the player has used in either table, merged by maxima, and moves the
     * legacy rows into the UUID table in the same transaction. UUID rows with 0 uses are left out,
     * and the returned map is an immutable copy.
     */
    private Map<String, RedeemedCodeStats> readAndMigratePlayerStats(UUID playerUuid, String playerName) throws SQLException {
        String uuid = playerUuid.toString().toLowerCase(Locale.ROOT);
        String legacyName = playerName.toLowerCase(Locale.ROOT);
        try (Connection connection = dataSource.getConnection()) {
            configureConnection(connection);
            connection.setAutoCommit(false);
            try {
                Map<String, RedeemedCodeStats> result = selectAllPlayerStats(connection, uuid);
                Map<String, RedeemedCodeStats> legacy = selectAllLegacyStats(connection, legacyName);
                // Both maps are keyed by the code string exactly as stored, so two codes that
                // differ only in case stay separate entries here.
                legacy.forEach((code, stats) -> result.merge(code, stats, this::mergeStats));

                // Move merged legacy rows into the UUID table, then drop the name-based rows.
                for (Map.Entry<String, RedeemedCodeStats> entry : legacy.entrySet()) {
                    // Never null, because every legacy key was merged into result just above.
                    RedeemedCodeStats merged = result.get(entry.getKey());
                    // Insert-if-missing followed by update gives an upsert that works the same way
                    // on both dialects.
                    ensurePlayerRow(connection, uuid, playerName, entry.getKey());
                    updatePlayerRow(connection, uuid, playerName, entry.getKey(), merged.uses(), merged.lastRedeemTime());
                }
                // One delete by name removes every legacy code of this player at once.
                if (!legacy.isEmpty()) {
                    deleteAllLegacyPlayerRows(connection, legacyName);
                }
                connection.commit();
                return Map.copyOf(result);
            } catch (SQLException | RuntimeException exception) {
                rollbackQuietly(connection);
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Writes a name-keyed snapshot into the legacy table; later redeems and reads move those rows
     * to UUID rows. The player set is the union of keys across the three player maps, and each
     * player's code set is the union in the same way. Existing rows are only ever raised, never
     * lowered.
     */
    private void importSnapshotBlocking(StorageSnapshot snapshot) throws SQLException {
        // A null or empty snapshot opens no connection.
        if (snapshot == null || snapshot.isEmpty()) {
            return;
        }
        try (Connection connection = dataSource.getConnection()) {
            configureConnection(connection);
            connection.setAutoCommit(false);
            try {
                Set<String> players = new HashSet<>();
                players.addAll(snapshot.redeemed().keySet());
                players.addAll(snapshot.lastRedeemTimes().keySet());
                players.addAll(snapshot.playerUseCounts().keySet());
                for (String player : players) {
                    Set<String> codes = new HashSet<>();
                    codes.addAll(snapshot.redeemed().getOrDefault(player, Set.of()));
                    codes.addAll(snapshot.lastRedeemTimes().getOrDefault(player, Map.of()).keySet());
                    codes.addAll(snapshot.playerUseCounts().getOrDefault(player, Map.of()).keySet());
                    for (String code : codes) {
                        // Example: a code listed as redeemed with no count gets 1 use; a count of
                        // 3 stays 3; a code present only in lastRedeemTimes gets 0 uses.
                        int uses = snapshot.playerUseCounts().getOrDefault(player, Map.of()).getOrDefault(code, 0);
                        if (uses == 0 && snapshot.redeemed().getOrDefault(player, Set.of()).contains(code)) {
                            uses = 1;
                        }
                        long lastUse = snapshot.lastRedeemTimes().getOrDefault(player, Map.of()).getOrDefault(code, 0L);
                        // Names are lowercased so that the LOWER(player_name) lookups used during
                        // migration find them.
                        mergeLegacyRow(connection, player.toLowerCase(Locale.ROOT), code, uses, lastUse);
                    }
                }
                // Global counts merge the same way, keeping the larger of the stored and imported
                // values.
                for (Map.Entry<String, Integer> entry : snapshot.globalUses().entrySet()) {
                    mergeGlobalRow(connection, entry.getKey(), entry.getValue());
                }
                connection.commit();
            } catch (SQLException | RuntimeException exception) {
                rollbackQuietly(connection);
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves existing tables and their data untouched. On MySQL the
     * suffix selects InnoDB, which supplies the row locks FOR UPDATE relies on, and utf8mb4. On
     * SQLite WAL journaling lets readers run alongside a writer.
     */
    private void createTables(Connection connection) throws SQLException {
        String suffix = dialect == Dialect.MYSQL ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" : "";
        try (Statement statement = connection.createStatement()) {
            if (dialect == Dialect.SQLITE) {
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA synchronous=NORMAL");
                statement.execute("PRAGMA busy_timeout=5000");
            }
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + legacyPlayerTable() + " ("
                    + "player_name VARCHAR(64) NOT NULL,"
                    + "code VARCHAR(128) NOT NULL,"
                    + "uses INT NOT NULL DEFAULT 0,"
                    + "last_redeem_time BIGINT NOT NULL DEFAULT 0,"
                    + "PRIMARY KEY (player_name, code)" + ")" + suffix);
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + playerTable() + " ("
                    + "player_uuid VARCHAR(36) NOT NULL,"
                    + "player_name VARCHAR(64) NOT NULL,"
                    + "code VARCHAR(128) NOT NULL,"
                    + "uses INT NOT NULL DEFAULT 0,"
                    + "last_redeem_time BIGINT NOT NULL DEFAULT 0,"
                    + "PRIMARY KEY (player_uuid, code)" + ")" + suffix);
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + globalTable() + " ("
                    + "code VARCHAR(128) NOT NULL PRIMARY KEY,"
                    + "uses INT NOT NULL DEFAULT 0" + ")" + suffix);
        }
    }

    /**
     * busy_timeout is a per-connection SQLite setting, so it is reapplied on every borrowed
     * connection; a locked database is then waited on for up to 5000 ms instead of failing at
     * once. MySQL connections are left as they are.
     */
    private void configureConnection(Connection connection) throws SQLException {
        if (dialect == Dialect.SQLITE) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA busy_timeout=5000");
            }
        }
    }

    /**
     * Creates the row with 0 uses when it is missing and leaves an existing row unchanged; the two
     * dialects differ only in the ignore syntax.
     */
    private void ensureGlobalRow(Connection connection, String code) throws SQLException {
        String sql = dialect == Dialect.MYSQL
                ? "INSERT IGNORE INTO " + globalTable() + " (code, uses) VALUES (?, 0)"
                : "INSERT OR IGNORE INTO " + globalTable() + " (code, uses) VALUES (?, 0)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, code);
            statement.executeUpdate();
        }
    }

    /**
     * A missing row reads as 0. On MySQL the row lock is held until commit or rollback.
     */
    private int selectGlobalUsesForUpdate(Connection connection, String code) throws SQLException {
        String sql = "SELECT uses FROM " + globalTable() + " WHERE code = ?" + forUpdate();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, code);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getInt("uses") : 0;
            }
        }
    }

    /**
     * Writes the absolute value computed inside the transaction rather than incrementing it in
     * SQL.
     */
    private void updateGlobalUses(Connection connection, String code, int uses) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE " + globalTable() + " SET uses = ? WHERE code = ?")) {
            statement.setInt(1, uses);
            statement.setString(2, code);
            statement.executeUpdate();
        }
    }

    /**
     * An existing row, including its stored name, is left unchanged; the name is refreshed later
     * by updatePlayerRow.
     */
    private void ensurePlayerRow(Connection connection, String uuid, String name, String code) throws SQLException {
        String sql = dialect == Dialect.MYSQL
                ? "INSERT IGNORE INTO " + playerTable() + " (player_uuid, player_name, code, uses, last_redeem_time) VALUES (?, ?, ?, 0, 0)"
                : "INSERT OR IGNORE INTO " + playerTable() + " (player_uuid, player_name, code, uses, last_redeem_time) VALUES (?, ?, ?, 0, 0)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid);
            statement.setString(2, name);
            statement.setString(3, code);
            statement.executeUpdate();
        }
    }

    /**
     * A missing row reads as zero uses and no previous redeem.
     */
    private PlayerState selectPlayerForUpdate(Connection connection, String uuid, String code) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT uses, last_redeem_time FROM " + playerTable() + " WHERE player_uuid = ? AND code = ?" + forUpdate())) {
            statement.setString(1, uuid);
            statement.setString(2, code);
            try (ResultSet result = statement.executeQuery()) {
                return result.next()
                        ? new PlayerState(result.getInt("uses"), result.getLong("last_redeem_time"))
                        : new PlayerState(0, 0L);
            }
        }
    }

    /**
     * Several legacy rows can match, because names are compared lowercased and codes may be
     * compared case-insensitively; they fold into one state by maxima.
     */
    private PlayerState selectLegacyPlayerForUpdate(Connection connection, String playerName, String code) throws SQLException {
        PlayerState state = new PlayerState(0, 0L);
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT uses, last_redeem_time FROM " + legacyPlayerTable()
                        + " WHERE LOWER(player_name) = ? AND " + legacyCodePredicate() + forUpdate())) {
            statement.setString(1, playerName);
            statement.setString(2, code);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // As in selectAllLegacyStats, a legacy row stands for at least one use.
                    state = state.merge(new PlayerState(Math.max(1, result.getInt("uses")), result.getLong("last_redeem_time")));
                }
            }
        }
        return state;
    }

    /**
     * Also refreshes the stored player name. It changes nothing unless ensurePlayerRow has created
     * the row first.
     */
    private void updatePlayerRow(Connection connection, String uuid, String playerName, String code,
                                 int uses, long lastRedeemTime) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("UPDATE " + playerTable()
                + " SET player_name = ?, uses = ?, last_redeem_time = ? WHERE player_uuid = ? AND code = ?")) {
            statement.setString(1, playerName);
            statement.setInt(2, uses);
            statement.setLong(3, lastRedeemTime);
            statement.setString(4, uuid);
            statement.setString(5, code);
            statement.executeUpdate();
        }
    }

    /**
     * Uses the same predicates as selectLegacyPlayerForUpdate, so it removes exactly the rows that
     * were read and merged.
     */
    private void deleteLegacyPlayerRow(Connection connection, String playerName, String code) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM " + legacyPlayerTable() + " WHERE LOWER(player_name) = ? AND " + legacyCodePredicate())) {
            statement.setString(1, playerName);
            statement.setString(2, code);
            statement.executeUpdate();
        }
    }

    private void deleteAllLegacyPlayerRows(Connection connection, String playerName) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM " + legacyPlayerTable() + " WHERE LOWER(player_name) = ?")) {
            statement.setString(1, playerName);
            statement.executeUpdate();
        }
    }

    /**
     * On MySQL this locks all of the player's UUID rows until the transaction ends. Rows with 0
     * uses are skipped.
     */
    private Map<String, RedeemedCodeStats> selectAllPlayerStats(Connection connection, String uuid) throws SQLException {
        Map<String, RedeemedCodeStats> result = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT code, uses, last_redeem_time FROM " + playerTable() + " WHERE player_uuid = ?" + forUpdate())) {
            statement.setString(1, uuid);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    if (rows.getInt("uses") > 0) {
                        result.put(rows.getString("code"),
                                new RedeemedCodeStats(rows.getInt("uses"), rows.getLong("last_redeem_time")));
                    }
                }
            }
        }
        return result;
    }

    /**
     * A legacy row counts as at least one use, so a stored 0 reads as 1. Rows whose code strings
     * are identical fold together by maxima.
     */
    private Map<String, RedeemedCodeStats> selectAllLegacyStats(Connection connection, String playerName) throws SQLException {
        Map<String, RedeemedCodeStats> result = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT code, uses, last_redeem_time FROM " + legacyPlayerTable()
                        + " WHERE LOWER(player_name) = ?" + forUpdate())) {
            statement.setString(1, playerName);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    String code = rows.getString("code");
                    RedeemedCodeStats value = new RedeemedCodeStats(Math.max(1, rows.getInt("uses")), rows.getLong("last_redeem_time"));
                    result.merge(code, value, this::mergeStats);
                }
            }
        }
        return result;
    }

    /**
     * Takes each maximum separately: (2 uses, time 100) and (3 uses, time 50) give (3, 100).
     */
    private RedeemedCodeStats mergeStats(RedeemedCodeStats first, RedeemedCodeStats second) {
        return new RedeemedCodeStats(Math.max(first.uses(), second.uses()),
                Math.max(first.lastRedeemTime(), second.lastRedeemTime()));
    }

    /**
     * Update first, insert if nothing matched. Values are only raised: an existing 4 uses with an
     * incoming 2 stays 4, and an incoming 6 replaces it. The name and code must match exactly
     * here.
     */
    private void mergeLegacyRow(Connection connection, String player, String code, int uses, long lastUse) throws SQLException {
        int updated;
        try (PreparedStatement statement = connection.prepareStatement("UPDATE " + legacyPlayerTable()
                + " SET uses = CASE WHEN uses < ? THEN ? ELSE uses END,"
                + " last_redeem_time = CASE WHEN last_redeem_time < ? THEN ? ELSE last_redeem_time END"
                + " WHERE player_name = ? AND code = ?")) {
            statement.setInt(1, uses);
            statement.setInt(2, uses);
            statement.setLong(3, lastUse);
            statement.setLong(4, lastUse);
            statement.setString(5, player);
            statement.setString(6, code);
            updated = statement.executeUpdate();
        }
        // Zero updated rows means no row exists for this name and code, so a new one is inserted.
        if (updated == 0) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + legacyPlayerTable()
                    + " (player_name, code, uses, last_redeem_time) VALUES (?, ?, ?, ?)")) {
                statement.setString(1, player);
                statement.setString(2, code);
                statement.setInt(3, uses);
                statement.setLong(4, lastUse);
                statement.executeUpdate();
            }
        }
    }

    /**
     * Creates the row with 0 when missing, then raises it only: a stored 10 with an incoming 7
     * stays 10.
     */
    private void mergeGlobalRow(Connection connection, String code, int uses) throws SQLException {
        ensureGlobalRow(connection, code);
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE " + globalTable() + " SET uses = CASE WHEN uses < ? THEN ? ELSE uses END WHERE code = ?")) {
            statement.setInt(1, uses);
            statement.setInt(2, uses);
            statement.setString(3, code);
            statement.executeUpdate();
        }
    }

    /**
     * COUNT(*) always returns one row; the 0 fallback covers a result with none.
     */
    private long count(Connection connection, String table) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return result.next() ? result.getLong(1) : 0L;
        }
    }

    /**
     * With the default prefix this gives mpromocodes_redeems_v2; the two methods below follow the
     * same pattern.
     */
    private String playerTable() {
        return tablePrefix + "redeems_v2";
    }

    private String legacyPlayerTable() {
        return tablePrefix + "player_uses";
    }

    private String globalTable() {
        return tablePrefix + "global_uses";
    }

    /**
     * SQLite does not support FOR UPDATE, so an empty string is appended there instead.
     */
    private String forUpdate() {
        return dialect == Dialect.MYSQL ? " FOR UPDATE" : "";
    }

    /**
     * Used only for legacy-table queries. With case-insensitive codes both sides are upper-cased,
     * so a query for ABC matches a stored abc.
     */
    private String legacyCodePredicate() {
        return caseInsensitiveCodes ? "UPPER(code) = UPPER(?)" : "code = ?";
    }

    /**
     * Only SQLSTATE 40001 or vendor error code 1213 leads to another attempt; any other
     * SQLException surfaces on the first try.
     */
    private boolean isRetryable(SQLException exception) {
        String state = exception.getSQLState();
        return "40001".equals(state) || exception.getErrorCode() == 1213;
    }

    /**
     * Swallows a rollback failure so that the caller sees the original exception instead.
     */
    private void rollbackQuietly(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    /**
     * A closed executor gives a failed future instead of an exception. A full queue, though, makes
     * supplyAsync throw RejectedExecutionException straight to the caller, and exceptions thrown
     * by the operation complete the future exceptionally.
     */
    private <T> CompletableFuture<T> submit(Supplier<T> operation) {
        if (executor == null || executor.isShutdown()) {
            return CompletableFuture.failedFuture(new IllegalStateException(name() + " storage is closed"));
        }
        return CompletableFuture.supplyAsync(operation, executor);
    }

    /**
     * A null or blank prefix falls back to the default; any other character makes the constructor
     * throw IllegalArgumentException.
     */
    private String sanitizeTablePrefix(String prefix) {
        if (prefix == null || prefix.isBlank()) {
            return "mpromocodes_";
        }
        if (!prefix.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("storage.mysql.table-prefix may contain only letters, numbers and underscores");
        }
        return prefix;
    }

    /**
     * An unchecked wrapper that lets an SQLException leave a Supplier lambda and complete the
     * future exceptionally.
     */
    private static final class StorageOperationException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private StorageOperationException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Use count and last redeem time for one player and code; merge keeps the larger of each, the
     * same rule as mergeStats.
     */
    private record PlayerState(int uses, long lastRedeemTime) {

        PlayerState merge(PlayerState other) {
            return new PlayerState(Math.max(uses, other.uses), Math.max(lastRedeemTime, other.lastRedeemTime));
        }
    }
}
