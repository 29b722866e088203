/*
 * Runs the same redeem scenarios against YAML, SQLite and MySQL storage: once-per-player,
 * per-player and global limits, cooldowns, the /codes stats lines and their survival across a
 * restart. It also covers importing redeemed.yml, moving name-keyed legacy rows to UUID-keyed
 * rows, and the reply when a table is missing. For the SQL backends the test opens its own JDBC
 * connection to the same database, to seed rows or read them back. MySQL cases need a local server
 * reachable with the fixed URL and credentials below. Each test instance gets a random table
 * prefix, and its tables are dropped after the test.
 */
package Zallero.mPromoCodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandInPlayer;

/** Redeem rules, /codes stats and persistence on the YAML, SQLite and MySQL backends. */
class RedeemStorageTest extends PluginTestBase {
    private static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/test";
    /**
     * ONCE may be used once per player, LIMIT twice per player, GLOBAL once in total; WAIT can be
     * repeated after a one-hour cooldown.
     */
    private static final String CODES = code("ONCE") + code("LIMIT", "per-player-use-limit: 2")
            + code("GLOBAL", "global-use: 1") + code("WAIT", "once-per-player: false", "cooldown: 1h");

    /**
     * Regex suffix for the last-use time: two digits, two digits, four digits, then hour and
     * minute, as assertLinesMatch treats each expected line as a regular expression.
     */
    private static final String ON = ", last on \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d";

    /**
     * "t" plus the first 10 hex characters of a random UUID and "_", such as t3f9a0c1b2d_, so the
     * MySQL tables of separate runs do not collide.
     */
    private final String prefix = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 10) + "_";
    /**
     * Set only by use("mysql"); it picks the JDBC URL and the table prefix.
     */
    private boolean mysql;

    /** Chooses the backend in config before start; MySQL uses tables of this test's own. */
    private void use(String backend) {
        config.put("storage.type", backend);
        // Anti-spam is off for every backend, because these tests redeem many times in quick
        // succession.
        config.put("anti-spam.enabled", false);
        if (backend.equals("mysql")) {
            mysql = true;
            config.put("storage.mysql.host", "127.0.0.1");
            config.put("storage.mysql.database", "test");
            config.put("storage.mysql.username", "root");
            config.put("storage.mysql.password", "");
            config.put("storage.mysql.table-prefix", prefix);
        }
    }

    private Connection database() throws SQLException {
        // The SQLite file redeemed.db in the data folder is opened by path while the plugin also
        // has it open.
        return mysql ? DriverManager.getConnection(MYSQL_URL, "root", "")
                : DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder(), "redeemed.db").getAbsolutePath());
    }

    private String table(String name) {
        // SQLite tables use the fixed mpromocodes_ prefix, and MySQL ones use this instance's
        // random prefix.
        return (mysql ? prefix : "mpromocodes_") + name;
    }

    @AfterEach
    void dropMySqlTables() throws SQLException {
        // Only MySQL needs cleanup, since the SQLite file lives in the temporary folder.
        if (mysql) {
            try (Connection connection = database(); Statement statement = connection.createStatement()) {
                // IF EXISTS matters here because the storage-failure test has already dropped
                // redeems_v2.
                for (String name : List.of("redeems_v2", "player_uses", "global_uses")) {
                    statement.executeUpdate("DROP TABLE IF EXISTS " + table(name));
                }
            }
        }
    }

    /** /codes stats as the player sees it. */
    private List<String> stats(StandInPlayer player) {
        player.clearMessages();
        server.command(player, "codes stats");
        server.tickUntil(() -> !player.messages().isEmpty(), 5000);
        return player.messages();
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite", "mysql"})
    void backendsApplyLimitsGiveStatsAndKeepThemOverRestart(String backend) throws Exception {
        use(backend);
        start(CODES);
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        String redeemed = "You redeemed the code ";

        // endsWith, because the reward command's own message can come before the confirmation in
        // the joined text.
        assertTrue(redeem(steve, "ONCE").endsWith(redeemed + "ONCE!"));
        assertEquals("You have already used this code.", redeem(steve, "ONCE"));
        assertTrue(redeem(steve, "LIMIT").endsWith(redeemed + "LIMIT!"));
        assertTrue(redeem(steve, "LIMIT").endsWith(redeemed + "LIMIT!"));
        assertEquals("You have already used LIMIT 2 of 2 times.", redeem(steve, "LIMIT"));
        assertTrue(redeem(alex, "GLOBAL").endsWith(redeemed + "GLOBAL!"));
        assertEquals("This code has reached its use limit.", redeem(steve, "GLOBAL"));
        assertTrue(redeem(steve, "WAIT").endsWith(redeemed + "WAIT!"));
        // The remaining cooldown shows as 1h or 59m and some seconds, depending on how much time
        // has elapsed.
        assertLinesMatch(List.of("You can use WAIT again in (1h|59m \\d+s)\\."), List.of(redeem(steve, "WAIT")));

        // Newest first; lines are matched as regular expressions.
        List<String> expected = List.of("Your redeemed codes:", "WAIT - used 1x" + ON + " \\(cooldown: (1h|59m \\d+s)\\)",
                "LIMIT - used 2x" + ON, "ONCE - used 1x" + ON);
        // Stats list codes newest first: WAIT, then LIMIT, then ONCE.
        assertLinesMatch(expected, stats(steve));
        assertEquals(List.of("You haven't redeemed any codes yet."), stats(join("Newcomer")));

        restart();
        steve = join("Steve");
        assertEquals("You have already used this code.", redeem(steve, "ONCE"));
        // Bob never redeemed GLOBAL, so this refusal shows that the global count survived the
        // restart.
        assertEquals("This code has reached its use limit.", redeem(join("Bob"), "GLOBAL"));
        assertLinesMatch(expected, stats(steve));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void switchingFromYamlImportsRedeemedYml(String backend) throws Exception {
        use(backend);
        // The chosen backend's settings stay in place, but the first start runs on YAML so that
        // redeemed.yml gets written.
        config.put("storage.type", "yaml");
        // Ids not in upper case: redeemed.yml keeps codes upper-cased, SQL rows by id.
        start(code("Once") + code("LIMIT", "per-player-use-limit: 2") + code("Global", "global-use: 1"));
        StandInPlayer steve = join("Steve");
        redeem(steve, "once");
        redeem(steve, "LIMIT");
        redeem(join("Alex"), "GLOBAL");

        File file = new File(dataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Changing storage.type in config.yml and restarting is what triggers the import.
        yaml.set("storage.type", backend);
        yaml.save(file);
        restart();
        assertTrue(server.output().stream().anyMatch(line -> line.contains("Imported redeemed.yml into")));
        // GLOBAL was redeemed by Alex before the switch, so Bob is refused after the import.
        assertEquals("This code has reached its use limit.", redeem(join("Bob"), "Global"));
        steve = join("Steve");
        // Stats show ids as written in codes.yml, such as Once, even though redeemed.yml keeps
        // them upper-cased.
        assertLinesMatch(List.of("Your redeemed codes:", "LIMIT - used 1x" + ON, "Once - used 1x" + ON), stats(steve));
        assertEquals("You have already used this code.", redeem(steve, "Once"));
        assertTrue(redeem(steve, "LIMIT").endsWith("You redeemed the code LIMIT!"));
        assertEquals("You have already used LIMIT 2 of 2 times.", redeem(steve, "LIMIT"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void legacyNameRowsMergeIntoUuidRows(String backend) throws Exception {
        use(backend);
        start(CODES);
        // One minute ago in milliseconds, so WAIT's one-hour cooldown has about 59 minutes left,
        // which the 5\d pattern below matches.
        long earlier = System.currentTimeMillis() - 60_000;
        try (Connection connection = database(); PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + table("player_uses") + " (player_name, code, uses, last_redeem_time) VALUES (?, ?, ?, ?)")) {
            // Legacy rows are keyed by name: ONCE with 0 uses and time 0, "limit" in lower case
            // with 1 use, and WAIT with 1 use.
            for (Object[] row : new Object[][] {{"Steve", "ONCE", 0, 0L}, {"Steve", "limit", 1, earlier},
                    {"Alex", "WAIT", 1, earlier}}) {
                insert.setString(1, (String) row[0]);
                insert.setString(2, (String) row[1]);
                insert.setInt(3, (Integer) row[2]);
                insert.setLong(4, (Long) row[3]);
                insert.executeUpdate();
            }
        }
        StandInPlayer steve = join("Steve");
        // On a redeem: the old row's uses count, and the row is moved on success.
        assertEquals("You have already used this code.", redeem(steve, "ONCE"));
        // The lower-case legacy row counts as 1 use, so this redeem makes 2 and the next one is
        // refused.
        assertTrue(redeem(steve, "LIMIT").endsWith("You redeemed the code LIMIT!"));
        assertEquals("You have already used LIMIT 2 of 2 times.", redeem(steve, "LIMIT"));
        // On stats: every old row of the player is moved.
        StandInPlayer alex = join("Alex");
        assertLinesMatch(List.of("Your redeemed codes:", "WAIT - used 1x" + ON + " \\(cooldown: 5\\dm.*\\)"), stats(alex));
        assertTrue(redeem(alex, "WAIT").startsWith("You can use WAIT again in 5"));
        // A last-redeem time of 0 is shown as Unknown.
        assertLinesMatch(List.of("Your redeemed codes:", "LIMIT - used 2x" + ON, "ONCE - used 1x, last on Unknown"), stats(steve));

        List<String> legacy = new ArrayList<>();
        List<String> current = new ArrayList<>();
        try (Connection connection = database(); Statement statement = connection.createStatement()) {
            try (ResultSet rows = statement.executeQuery("SELECT player_name, code FROM " + table("player_uses"))) {
                while (rows.next()) {
                    legacy.add(rows.getString(1) + " " + rows.getString(2));
                }
            }
            try (ResultSet rows = statement.executeQuery("SELECT player_uuid, code, uses FROM " + table("redeems_v2")
                    + " WHERE uses > 0 ORDER BY code")) {
                while (rows.next()) {
                    current.add(rows.getString(1) + " " + rows.getString(2) + " " + rows.getInt(3));
                }
            }
        }
        // After the redeems and stats calls above, no name-keyed row is left.
        assertEquals(List.of(), legacy);
        // Rows are ordered by code, with codes in upper case and uses carried over: LIMIT 2, ONCE
        // 1, WAIT 1.
        assertEquals(List.of(steve.getUniqueId() + " LIMIT 2", steve.getUniqueId() + " ONCE 1", alex.getUniqueId() + " WAIT 1"), current);
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void storageFailureIsReportedWithoutRewards(String backend) throws Exception {
        use(backend);
        start(CODES);
        try (Connection connection = database(); Statement statement = connection.createStatement()) {
            // The table is dropped after start, so the plugin's reads and writes fail at redeem
            // time.
            statement.executeUpdate("DROP TABLE " + table("redeems_v2"));
        }
        StandInPlayer steve = join("Steve");
        // assertEquals on the whole reply also proves that no reward message was sent; the second
        // call shows that the failed first attempt left nothing that changes the outcome.
        assertEquals("A storage error occurred. Please try again later.", redeem(steve, "ONCE"));
        assertEquals("A storage error occurred. Please try again later.", redeem(steve, "ONCE"));
    }
}
