/*
 * Checks that player messages follow each player's client locale, that messages in the old
 * config.yml section move into lang/en_US.yml once, and that a server's own language file gets
 * missing keys filled in from the bundled one. Language files are written into the data folder
 * before start when a test needs them. Redeem replies are compared without the & colour codes that
 * the YAML values contain.
 */
package Zallero.mPromoCodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class LocalizationTest extends PluginTestBase {
    /**
     * The en_US text for an unknown code, expected wherever no better locale matches.
     */
    private static final String ENGLISH_NOT_FOUND = "That code doesn't exist.";
    /**
     * The sk_SK text for an unknown code; no Slovak file is written, so it must come from the
     * plugin's bundled files.
     */
    private static final String SLOVAK_NOT_FOUND = "Takýto kód neexistuje.";

    private File langFile() {
        return new File(dataFolder(), "lang/en_US.yml");
    }

    @Test
    void playersGetTextInTheirClientLanguage() throws Exception {
        // The German file defines only not-found, so every other message has to come from the
        // fallback locale.
        File german = new File(dataFolder(), "lang/de_DE.yml");
        Files.createDirectories(german.getParentFile().toPath());
        Files.writeString(german.toPath(), "messages:\n  not-found: \"&cDiesen Code gibt es nicht.\"\n", StandardCharsets.UTF_8);
        start(code("GIFT"));
        assertEquals(SLOVAK_NOT_FOUND, redeem(server.join("Jano", false, "sk_SK"), "NOPE"));
        // A language without the country still finds sk_SK.
        assertEquals(SLOVAK_NOT_FOUND, redeem(server.join("Fero", false, "sk"), "NOPE"));
        // A server's own language file; keys it lacks come from the fallback locale.
        StandInPlayer hans = server.join("Hans", false, "de_DE");
        // The redeemed message is missing from the German file and appears in English.
        assertTrue(redeem(hans, "GIFT").contains("You redeemed the code GIFT!"));
        assertEquals("Diesen Code gibt es nicht.", redeem(hans, "NOPE"));
        // No fr_FR file: the server's locale, en_US, is used.
        assertEquals(ENGLISH_NOT_FOUND, redeem(server.join("Pierre", false, "fr_FR"), "NOPE"));
    }

    @Test
    void legacyMessagesInConfigMoveToTheLanguageFileOnce() throws Exception {
        // Old-style message kept in config.yml instead of a language file.
        config.put("messages.not-found", "&cOld not-found text");
        start(null);
        assertEquals("Old not-found text", redeem(join("Steve"), "NOPE"));
        // The language file keeps the raw & colour code, while the player sees the text without
        // it.
        assertEquals("&cOld not-found text", YamlConfiguration.loadConfiguration(langFile()).getString("messages.not-found"));
        // The migration flag recorded in config.yml is what stops a second import.
        assertTrue(YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml"))
                .getBoolean("localization.legacy-messages-migrated"));

        // An edit made in the language file afterwards is not overwritten by the old section again.
        YamlConfiguration lang = YamlConfiguration.loadConfiguration(langFile());
        lang.set("messages.not-found", "&cEdited text");
        lang.save(langFile());
        // Restart re-enables the plugin on the same folder, and the old section is still in
        // config.yml at this point.
        restart();
        assertEquals("Edited text", redeem(join("Alex"), "NOPE"));
    }

    @Test
    void keysMissingFromTheServersFileAreAddedFromTheBundledOne() throws Exception {
        Files.createDirectories(langFile().getParentFile().toPath());
        // A server-owned en_US.yml that defines only not-found.
        Files.writeString(langFile().toPath(), "messages:\n  not-found: \"&cOwn text\"\n", StandardCharsets.UTF_8);
        start(code("GIFT"));

        YamlConfiguration lang = YamlConfiguration.loadConfiguration(langFile());
        // The server's own value is kept, while the keys it lacked are filled in from the bundled
        // file.
        assertEquals("&cOwn text", lang.getString("messages.not-found"));
        assertEquals("&aYou redeemed the code &e%code%&a!", lang.getString("messages.redeemed"));
        assertEquals("Invalid code", lang.getString("webhook.reasons.invalid-code"));
        assertEquals("Own text", redeem(join("Steve"), "NOPE"));
        assertTrue(redeem(join("Alex"), "GIFT").contains("You redeemed the code GIFT!"));
    }
}
