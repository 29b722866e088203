/*
 * Starts the promo-code plugin in a fixed order on enable and releases storage and metrics on
 * disable. Config, localization and the codes file come first. Then the anti-spam manager,
 * activity monitor, scheduler, webhook service, code registry and redeem storage are built. Last
 * come the redeem service, health monitor, commands, menu listener, update checker and metrics. If
 * localization, the codes file or storage fails, the plugin disables itself and returns at once,
 * so later fields stay unset. The getters hand these shared instances to other components, such as
 * CodesCommand reading the health and webhook services.
 */
package Zallero.mPromoCodes;

import Zallero.mPromoCodes.command.CodeCommand;
import Zallero.mPromoCodes.command.CodesCommand;
import Zallero.mPromoCodes.command.MPromoCodesAdminCommand;
import Zallero.mPromoCodes.config.PromoCodeRegistry;
import Zallero.mPromoCodes.listener.UpdateListener;
import Zallero.mPromoCodes.localization.LocalizationService;
import Zallero.mPromoCodes.menu.CodesMenuListener;
import Zallero.mPromoCodes.monitoring.HealthMonitoringService;
import Zallero.mPromoCodes.monitoring.PluginActivityMonitor;
import Zallero.mPromoCodes.protection.AntiSpamManager;
import Zallero.mPromoCodes.service.PromoCodeService;
import Zallero.mPromoCodes.storage.CodesFileManager;
import Zallero.mPromoCodes.storage.RedeemStorage;
import Zallero.mPromoCodes.storage.StorageFactory;
import Zallero.mPromoCodes.update.UpdateChecker;
import Zallero.mPromoCodes.util.SchedulerAdapter;
import Zallero.mPromoCodes.webhook.DiscordWebhookService;

import java.util.Objects;

import org.bstats.bukkit.Metrics;

import org.bukkit.plugin.java.JavaPlugin;

public final class MPromoCodes extends JavaPlugin {
    /**
     * Every field is assigned only inside onEnable, so after an early return the getters for
     * services built later return null.
     */
    private PromoCodeService promoCodeService;
    private RedeemStorage redeemStorage;
    private UpdateChecker updateChecker;
    private DiscordWebhookService discordWebhookService;
    private CodesFileManager codesFileManager;
    private AntiSpamManager antiSpamManager;
    private SchedulerAdapter scheduler;
    private PromoCodeRegistry promoCodeRegistry;
    private LocalizationService localizationService;
    private PluginActivityMonitor activityMonitor;
    private HealthMonitoringService healthMonitoringService;
    private Metrics metrics;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml only when none exists, so the enabled flag below reads
        // defaults on a first run; a missing key counts as enabled.
        saveDefaultConfig();
        if (!getConfig().getBoolean("settings.enabled", true)) {
            getLogger().info("Plugin is disabled in config.yml (settings.enabled: false).");
            // onDisable still runs after this, which is why it checks each field for null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        localizationService = new LocalizationService(this);
        try {
            localizationService.initialize();
        } catch (RuntimeException exception) {
            getLogger().severe("[MPromoCodes] Localization initialization failed: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        codesFileManager = new CodesFileManager(this);
        try {
            codesFileManager.setup();
        } catch (RuntimeException e) {
            getLogger().severe("[MPromoCodes] Could not initialize codes.yml: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        antiSpamManager = new AntiSpamManager(this);
        activityMonitor = new PluginActivityMonitor();
        // The scheduler and the health service built below share this one activity monitor, so it
        // must exist before either of them.
        scheduler = new SchedulerAdapter(this, activityMonitor);
        discordWebhookService = new DiscordWebhookService(this);
        promoCodeRegistry = new PromoCodeRegistry(this);
        // The registry loads before storage, and this call has no try block, so an exception
        // thrown here escapes onEnable.
        promoCodeRegistry.reload();
        try {
            // Storage is built before the redeem and health services because both take it in their
            // constructors; any Exception, checked or not, stops startup here.
            redeemStorage = StorageFactory.createAndInitialize(this);
        } catch (Exception exception) {
            getLogger().severe("[MPromoCodes] Storage initialization failed; redeeming is disabled to protect data.");
            getLogger().severe("[MPromoCodes] Cause: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        promoCodeService = new PromoCodeService(this, redeemStorage, promoCodeRegistry, scheduler);
        healthMonitoringService = new HealthMonitoringService(this, redeemStorage, activityMonitor);

        CodeCommand codeCommand = new CodeCommand(promoCodeService);
        MPromoCodesAdminCommand adminCommand = new MPromoCodesAdminCommand(promoCodeService);
        CodesCommand codesCommand = new CodesCommand(this, promoCodeService);

        // Throws a NullPointerException with the given message if plugin.yml lacks the command;
        // the unchecked getCommand calls below rely on these checks having passed.
        Objects.requireNonNull(getCommand("code"), "Missing /code in plugin.yml").setExecutor(codeCommand);
        Objects.requireNonNull(getCommand("mpromocodes"), "Missing /mpromocodes in plugin.yml").setExecutor(adminCommand);
        Objects.requireNonNull(getCommand("codes"), "Missing /codes in plugin.yml").setExecutor(codesCommand);
        // Only the admin and /codes commands get tab completion; /code has none.
        getCommand("mpromocodes").setTabCompleter(adminCommand);
        getCommand("codes").setTabCompleter(codesCommand);
        getServer().getPluginManager().registerEvents(new CodesMenuListener(this), this);
        updateChecker = new UpdateChecker(this, scheduler);
        // The update check starts whether or not players are notified; the flag below only decides
        // whether the join listener is registered, and it defaults to true.
        updateChecker.checkAsync();
        if (getConfig().getBoolean("update-checker.notify-ops-on-join", true)) {
            getServer().getPluginManager().registerEvents(new UpdateListener(this, updateChecker), this);
        }
        // bStats plugin id
        metrics = new Metrics(this, 0);
        getLogger().info("MPromoCodes enabled.");
    }

    @Override
    public void onDisable() {
        // Nulling the field after close makes a second onDisable call skip it.
        if (redeemStorage != null) {
            redeemStorage.close();
            redeemStorage = null;
        }
        // Metrics stays null whenever onEnable returned before reaching the end.
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
        getLogger().info("MPromoCodes disabled.");
    }

    public DiscordWebhookService getDiscordWebhookService() {
        return discordWebhookService;
    }

    public CodesFileManager getCodesFileManager() {
        return codesFileManager;
    }

    public AntiSpamManager getAntiSpamManager() {
        return antiSpamManager;
    }

    public SchedulerAdapter getSchedulerAdapter() {
        return scheduler;
    }

    public PromoCodeRegistry getPromoCodeRegistry() {
        return promoCodeRegistry;
    }

    public PromoCodeService getPromoCodeService() {
        return promoCodeService;
    }

    public LocalizationService getLocalization() {
        return localizationService;
    }

    public PluginActivityMonitor getActivityMonitor() {
        return activityMonitor;
    }

    public HealthMonitoringService getHealthMonitoringService() {
        return healthMonitoringService;
    }

}
