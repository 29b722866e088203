/*
 * Checks two ways the plugin stays disabled after start(null): settings.enabled set to false, and
 * a storage.type it does not accept, which also makes it log that redeeming is off and the cause.
 * Each test puts its config value before starting.
 */
package Zallero.mPromoCodes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartupTest extends PluginTestBase {

    @Test
    void switchedOffInConfigStaysDisabled() throws Exception {
        config.put("settings.enabled", false);
        start(null);
        assertFalse(plugin.isEnabled());
        assertTrue(logged("Plugin is disabled in config.yml (settings.enabled: false)."));
    }

    @Test
    void unknownStorageTypeDisablesAndSaysWhy() throws Exception {
        config.put("storage.type", "mongodb");
        start(null);
        assertFalse(plugin.isEnabled());
        assertTrue(logged("Storage initialization failed; redeeming is disabled to protect data."));
        assertTrue(logged("Cause: Unknown storage.type 'mongodb' (use yaml, sqlite or mysql)"));
    }
}
