package Zallero.mPromoCodes;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandIn;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the plugin on the stand-in server as Paper does (plugin.yml, onEnable, its commands and
 * listeners) in a temporary server folder, with the webhook and update API pointed at a local
 * HTTP stand-in.
 */
public abstract class PluginTestBase {
    /**
     * JUnit gives each test a fresh folder, so files never carry over between tests.
     */
    @TempDir
    protected File folder;
    protected StandInServer server;
    protected MPromoCodes plugin;
    protected HttpStandIn http;
    /** config.yml values set over the bundled file before the first start. */
    protected final Map<String, Object> config = new LinkedHashMap<>();

    @BeforeEach
    void startHttpStandIn() throws IOException {
        http = new HttpStandIn(0, "1.0.0");
        // Both URLs go into the config map before start writes config.yml, so a test's own puts
        // override them.
        config.put("update-checker.api-url", http.baseUrl());
        config.put("discord-webhook.url", http.baseUrl() + "/webhook");
    }

    @AfterEach
    void stopServer() {
        // Null when a test fails before calling start.
        if (server != null) {
            server.shutdown();
        }
        // Stopped even when no server was started.
        http.stop();
    }

    protected File dataFolder() {
        return new File(folder, "plugins/MPromoCodes");
    }

    protected File codesFile() {
        return new File(dataFolder(), "codes.yml");
    }

    /** Writes codes.yml ("codes:" followed by the given YAML, indented by the caller) and config.yml, then starts. */
    protected MPromoCodes start(String codes) throws IOException {
        File data = dataFolder();
        Files.createDirectories(data.toPath());
        // With null, codes.yml is not written and the plugin starts with whatever it creates
        // itself.
        if (codes != null) {
            Files.writeString(codesFile().toPath(), "codes:\n" + codes, StandardCharsets.UTF_8);
        }
        File configFile = new File(data, "config.yml");
        // Written only when missing: after the first start, changes to the config map have no
        // effect, and restart keeps the file with any edits made to it.
        if (!configFile.exists()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream("config.yml")), StandardCharsets.UTF_8));
            // Dotted keys become nested sections in the saved YAML.
            config.forEach(yaml::set);
            yaml.save(configFile);
        }
        return enable();
    }

    /** Starts a new server on the same folder, as a server restart does. */
    protected MPromoCodes restart() {
        // Needs an earlier start; server is null otherwise.
        server.shutdown();
        return enable();
    }

    private MPromoCodes enable() {
        server = new StandInServer(folder);
        // The loaded main class must be MPromoCodes for this cast to hold.
        plugin = (MPromoCodes) server.loadPluginFromClasspath();
        server.enablePlugin(plugin);
        return plugin;
    }

    /** Whether the server printed a line (a log line or a message) containing the text. */
    protected boolean logged(String text) {
        return server.output().stream().anyMatch(line -> line.contains(text));
    }

    protected StandInPlayer join(String name) {
        return server.join(name);
    }

    protected StandInPlayer joinOp(String name) {
        return server.join(name, true, "en_US");
    }

    /** Runs a command as the sender and ticks until async work lands and the sender has got a message containing the text. */
    protected boolean commandUntil(StandInPlayer player, String line, String expected) {
        server.command(player, line);
        return waitFor(player, expected);
    }

    protected boolean waitFor(StandInPlayer player, String expected) {
        // Gives up after 5000 ticks and returns false rather than throwing.
        return server.tickUntil(() -> player.messages().stream().anyMatch(message -> message.contains(expected)), 5000);
    }

    /** Redeems a code and ticks until storage answered (the player's message count stops growing). */
    protected String redeem(StandInPlayer player, String code) {
        player.clearMessages();
        server.command(player, "code " + code);
        // Waits until no storage work is pending and a message has come, then ticks 100 more,
        // since a successful redeem sends more than one line.
        server.tickUntil(() -> plugin.getPromoCodeService().pendingCount() == 0 && !player.messages().isEmpty(), 5000);
        server.tickFor(100);
        // Lines are joined with newlines, so an equality check demands exactly one message.
        return String.join("\n", player.messages());
    }

    /** A simple code entry for codes.yml, under "codes:", followed by any extra indented lines. */
    protected static String code(String name, String... extraLines) {
        // Every entry rewards with a message command, which is why a successful redeem ends with
        // its confirmation line.
        StringBuilder yaml = new StringBuilder("  " + name + ":\n    enabled: true\n    commands:\n      - \"message:Reward for %player%\"\n");
        for (String line : extraLines) {
            yaml.append("    ").append(line).append('\n');
        }
        return yaml.toString();
    }
}
