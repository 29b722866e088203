/*
 * Drives admin commands against a running plugin on a test server: reload through /codes and
 * /mpromocodes, the health report, and tab completion for each permission level. Each test starts
 * the plugin with given codes, joins players, sends commands, then checks the exact messages or
 * polls until an expected line appears. Reload is driven by editing codes.yml or config.yml on
 * disk first, and the tests then check that failures keep the previous state.
 */
package Zallero.mPromoCodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import standin.StandInConsole;
import standin.StandInPlayer;

/** /codes reload, /mpromocodes reload, /codes health and the tab completion of /codes and /mpromocodes. */
class AdminCommandsTest extends PluginTestBase {

    /**
     * Edits config.yml on disk only; the running plugin sees the change after the next reload or
     * restart, which each caller triggers.
     */
    private void setConfig(String path, Object value) throws IOException {
        File configFile = new File(dataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(configFile);
        yaml.set(path, value);
        yaml.save(configFile);
    }

    /**
     * Polls until some console message contains the text, giving up after 5000 (the limit passed
     * to tickUntil) and returning false.
     */
    private boolean consoleUntil(String expected) {
        StandInConsole console = server.console();
        return server.tickUntil(() -> console.messages().stream().anyMatch(message -> message.contains(expected)), 5000);
    }

    @Test
    void reloadPicksUpEditedCodesAndReportsCounts() throws IOException {
        start(code("ALPHA"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");
        // Three entries are written; the next assertion expects X to be the one rejected.
        Files.writeString(codesFile().toPath(), "codes:\n" + code("ALPHA") + code("BETA") + code("X"), StandardCharsets.UTF_8);

        server.command(admin, "/codes reload");
        assertEquals("Reloaded: 2 codes loaded, 1 rejected.", admin.lastMessage());
        assertTrue(redeem(steve, "BETA").contains("You redeemed the code BETA"));

        Files.writeString(codesFile().toPath(), "codes:\n" + code("GAMMA"), StandardCharsets.UTF_8);
        // Console commands carry no leading slash, and the reply goes to the console sender.
        server.command(server.console(), "mpromocodes reload");
        assertEquals("Reloaded: 1 codes loaded, 0 rejected.", server.console().lastMessage());
        assertTrue(redeem(steve, "GAMMA").contains("You redeemed the code GAMMA"));
        // ALPHA is gone from the new file, so the reload replaced the code set instead of adding
        // to it.
        assertTrue(redeem(steve, "ALPHA").contains("That code doesn't exist."));
    }

    @Test
    void brokenCodesFileFailsTheReloadAndKeepsTheOldCodes() throws IOException {
        start(code("ALPHA") + code("BETA"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");
        // Unclosed YAML flow list, so codes.yml fails to parse as a whole.
        Files.writeString(codesFile().toPath(), "codes:\n  ALPHA: [broken\n", StandardCharsets.UTF_8);

        server.command(admin, "/codes reload");
        assertEquals("Reload failed; the previous settings stay active. See the console.", admin.lastMessage());
        server.command(server.console(), "mpromocodes reload");
        assertEquals("Reload failed; the previous settings stay active. See the console.", server.console().lastMessage());
        // Both old codes still redeem after two failed reloads, one through each command.
        assertTrue(redeem(steve, "ALPHA").contains("You redeemed the code ALPHA"));
        assertTrue(redeem(steve, "BETA").contains("You redeemed the code BETA"));
    }

    @Test
    void reloadNamesEachBadKeyWhereItStandsUnderTheCode() throws IOException {
        start(code("ALPHA"));
        StandInPlayer admin = joinOp("Admin");
        // One valid code and four broken ones; HOLDER and STATS each contain two errors, and every
        // error is expected in the log.
        Files.writeString(codesFile().toPath(), "codes:\n" + code("ALPHA") + code("BROKEN", "global-use: lots")
                + code("TITLED", "title:", "  fade-in: soon")
                + code("HOLDER", "conditions:", "  gamemode: flying", "  has-item:", "    material: NOTHING", "    amount: 1")
                + code("STATS", "conditions:", "  statistic:", "    type: NOPE", "    min: one"), StandardCharsets.UTF_8);

        server.command(admin, "/codes reload");
        assertEquals("Reloaded: 1 codes loaded, 4 rejected.", admin.lastMessage());
        for (String error : List.of("BROKEN: global-use must be an integer", "TITLED: title.fade-in must be an integer",
                "HOLDER: conditions.gamemode is invalid: flying", "HOLDER: conditions.has-item.material is not a valid material: NOTHING",
                "STATS: conditions.statistic.type is invalid: NOPE", "STATS: conditions.statistic.min must be an integer")) {
            // Each error is logged as " - CODE: key path message", naming the full path of the key
            // under its code.
            assertTrue(logged(" - " + error), error);
        }
    }

    @Test
    void reloadIsRefusedWithoutAdminPermission() throws IOException {
        start(code("ALPHA"));
        StandInPlayer steve = join("Steve");
        StandInPlayer health = join("Medic");
        // The health permission alone must not grant reload through either command.
        health.setPermission("mpromocodes.admin.health", true);
        Files.writeString(codesFile().toPath(), "codes:\n" + code("BETA"), StandardCharsets.UTF_8);

        server.command(steve, "/codes reload");
        assertEquals("You don't have permission to do that.", steve.lastMessage());
        server.command(health, "/mpromocodes reload");
        assertEquals("You don't have permission to do that.", health.lastMessage());
        assertTrue(redeem(steve, "ALPHA").contains("You redeemed the code ALPHA"));
        // BETA stays unknown, showing that the refused reloads changed nothing.
        assertTrue(redeem(steve, "BETA").contains("That code doesn't exist."));
    }

    @Test
    void tabCompletionFollowsPermissions() throws IOException {
        start(code("ALPHA"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");
        StandInPlayer medic = join("Medic");
        medic.setPermission("mpromocodes.admin.health", true);
        StandInConsole console = server.console();

        // Operators and the console see every subcommand, in this order.
        assertEquals(List.of("stats", "menu", "reload", "health", "webhook"), server.tabComplete(admin, "/codes "));
        assertEquals(List.of("stats", "menu", "reload", "health", "webhook"), server.tabComplete(console, "codes "));
        // Prefix matching ignores case, so "RE" finds reload.
        assertEquals(List.of("reload"), server.tabComplete(admin, "/codes RE"));
        assertEquals(List.of("test"), server.tabComplete(admin, "/codes webhook "));
        assertEquals(List.of("reload"), server.tabComplete(admin, "/mpromocodes "));
        assertEquals(List.of("reload"), server.tabComplete(console, "mpromocodes r"));

        // Without admin permissions only stats is offered, and webhook and /mpromocodes complete
        // to nothing.
        assertEquals(List.of("stats"), server.tabComplete(steve, "/codes "));
        assertEquals(List.of(), server.tabComplete(steve, "/codes webhook "));
        assertEquals(List.of(), server.tabComplete(steve, "/mpromocodes "));
        // mpromocodes.admin.health adds health but not reload.
        assertEquals(List.of("stats", "health"), server.tabComplete(medic, "/codes "));
        assertEquals(List.of(), server.tabComplete(medic, "/mpromocodes "));
    }

    @Test
    void healthReportNamesStorageAndLoadedCodes() throws IOException {
        // X is rejected, so the report later counts 2 loaded codes.
        start(code("ALPHA") + code("BETA") + code("X"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");
        redeem(steve, "ALPHA");
        // An unknown code counts as a failed redeem, giving "Redeems: 2 (succeeded 1, failed 1)".
        redeem(steve, "NOPE");

        assertTrue(commandUntil(admin, "/codes health", "------------------------------"));
        List<String> lines = admin.messages();
        List<String> starts = List.of("Checking plugin health...", "------ MPromoCodes health ------", "TPS: ", "CPU: ",
                "Memory: ", "Plugin (last 60 s):", "Redeems: 2 (succeeded 1, failed 1)", "Main thread: ",
                "Latency ms (avg/p95): ", "Storage: YAML (online, ping ", "Webhook: disabled (0/",
                "Codes loaded: 2 | Pending: 0 | Locale: en_US", "------------------------------");
        // The exact line count makes sure no extra or missing line goes unnoticed.
        assertEquals(starts.size(), lines.size(), lines.toString());
        for (int index = 0; index < starts.size(); index++) {
            assertTrue(lines.get(index).startsWith(starts.get(index)), lines.get(index));
        }
        // Without spark the plain server gives no MSPT percentile, so it is shown as N/A.
        assertTrue(lines.get(2).endsWith("| MSPT p95: N/A"), "Bukkit has no p95: " + lines.get(2));
        assertTrue(lines.get(3).endsWith("(built-in)"), lines.get(3));
        assertTrue(lines.get(8).matches("Latency ms \\(avg/p95\\): redeem [0-9.]+/[0-9.]+, storage [0-9.]+/[0-9.]+, rewards [0-9.]+/[0-9.]+"), lines.get(8));

        server.command(server.console(), "codes health");
        assertTrue(consoleUntil("Codes loaded: 2"));

        // Switches to SQLite and restarts, so the report names the new backend and adds its queue,
        // worker and pool line.
        setConfig("storage.type", "sqlite");
        restart();
        admin = joinOp("Admin");
        assertTrue(commandUntil(admin, "/codes health", "------------------------------"));
        String report = String.join("\n", admin.messages());
        assertTrue(report.contains("\nStorage: SQLite (online, ping "), report);
        // With SQLite the report reads a queue of 0/5000.
        assertTrue(report.matches("(?s).*\nQueue: 0/5000 \\| Workers: \\d+/\\d+ \\| Pool: .*"), report);
    }

    @Test
    void healthWithSparkShowsItsCpuFractionsAsPercent() throws IOException {
        start(code("ALPHA"));
        server.getServicesManager().register(Spark.class, new Spark() {
            @Override
            public DoubleStatistic<StatisticWindow.CpuUsage> cpuProcess() {
                // spark reports CPU as fractions: 0.25 is shown as 25.0 % and 0.5 as 50.0 %.
                return window -> 0.25;
            }

            @Override
            public DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem() {
                return window -> 0.5;
            }

            @Override
            public DoubleStatistic<StatisticWindow.TicksPerSecond> tps() {
                return window -> 19.5;
            }

            @Override
            public GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt() {
                // A null MSPT statistic makes both MSPT fields read N/A while TPS still comes from
                // spark.
                return null;
            }
        }, plugin, ServicePriority.Normal);
        StandInPlayer admin = joinOp("Admin");
        // The reload runs after spark is registered, and the report then shows its figures.
        server.command(admin, "/codes reload");

        assertTrue(commandUntil(admin, "/codes health", "------------------------------"));
        assertTrue(admin.messages().contains("TPS: 19.50 | MSPT avg: N/A | MSPT p95: N/A"), admin.messages().toString());
        assertTrue(admin.messages().contains("CPU: process 25.0 %, system 50.0 % (spark)"), admin.messages().toString());
    }

    @Test
    void healthIsRefusedWhenDisabledOrWithoutItsPermission() throws IOException {
        // Monitoring is turned off before start, so the first health requests meet the disabled
        // setting.
        config.put("monitoring.enabled", false);
        start(code("ALPHA"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");
        StandInPlayer medic = join("Medic");
        medic.setPermission("mpromocodes.admin.health", true);

        server.command(admin, "/codes health");
        // The operator gets the disabled notice, while a player without permission gets the
        // permission message instead.
        assertEquals(List.of("Health monitoring is disabled in config.yml."), admin.messages());
        server.command(steve, "/codes health");
        assertEquals(List.of("You don't have permission to do that."), steve.messages());

        // Turning monitoring back on takes the config edit plus a reload; after that the holder of
        // mpromocodes.admin.health gets a full report.
        setConfig("monitoring.enabled", true);
        server.command(admin, "/codes reload");
        assertTrue(commandUntil(medic, "/codes health", "Codes loaded: 1"));
    }
}
