/*
 * Runs a player's promo code redemption: a chain of checks on the calling thread (anti-spam,
 * permissions, code length, lookup, enabled state, time window, conditions and a cancellable
 * pre-redeem event), then an asynchronous storage call that enforces use limits and cooldowns. The
 * storage result is passed back through the scheduler to the player's context, where a rejection
 * is reported or the redeem event fires and the rewards run. Every failure goes through one path
 * that messages the player, records metrics and sends a failure webhook. The set of pending player
 * ids is shared between the calling thread and the storage callback, so each player has at most
 * one storage round trip at a time. It also reloads configuration and lists a player's past
 * redemptions.
 */
package Zallero.mPromoCodes.service;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.api.event.PromoCodePreRedeemEvent;
import Zallero.mPromoCodes.api.event.PromoCodeRedeemEvent;
import Zallero.mPromoCodes.config.PromoCodeRegistry;
import Zallero.mPromoCodes.domain.PromoCodeDefinition;
import Zallero.mPromoCodes.domain.TitleDefinition;
import Zallero.mPromoCodes.monitoring.PluginActivityMonitor;
import Zallero.mPromoCodes.redeem.RedeemFailReason;
import Zallero.mPromoCodes.storage.RedeemAttempt;
import Zallero.mPromoCodes.storage.RedeemResult;
import Zallero.mPromoCodes.storage.RedeemStorage;
import Zallero.mPromoCodes.storage.RedeemedCodeStats;
import Zallero.mPromoCodes.util.Msg;
import Zallero.mPromoCodes.util.SchedulerAdapter;
import Zallero.mPromoCodes.util.TimeUtil;
import Zallero.mPromoCodes.webhook.WebhookRedeemData;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.title.Title;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PromoCodeService {

    private final MPromoCodes plugin;
    private final RedeemStorage storage;
    private final PromoCodeRegistry registry;
    private final SchedulerAdapter scheduler;
    private final ConditionEvaluator conditionEvaluator;
    private final RewardExecutor rewardExecutor;
    private final PluginActivityMonitor activityMonitor;
    /**
     * Concurrent set because ids are added on the calling thread but removed in the storage
     * completion callback; an id stays here from the storage call until it completes.
     */
    private final Set<UUID> pendingPlayers = ConcurrentHashMap.newKeySet();

    public PromoCodeService(MPromoCodes plugin, RedeemStorage storage, PromoCodeRegistry registry, SchedulerAdapter scheduler) {
        this.plugin = plugin;
        this.storage = storage;
        this.registry = registry;
        this.scheduler = scheduler;
        this.activityMonitor = plugin.getActivityMonitor();
        this.conditionEvaluator = new ConditionEvaluator();
        this.rewardExecutor = new RewardExecutor(plugin, scheduler);
    }

    /**
     * The order matters: the codes file is reloaded before the registry, and storage settings are
     * refreshed last so they use the registry's new case-insensitivity flag. A failure is logged
     * with its root cause and rethrown, so the caller still sees it.
     */
    public PromoCodeRegistry.ReloadReport reload() {
        try {
            plugin.reloadConfig();
            plugin.getLocalization().reload();
            plugin.getHealthMonitoringService().reload();
            plugin.getAntiSpamManager().reload();
            plugin.getCodesFileManager().reload();
            PromoCodeRegistry.ReloadReport report = registry.reload();
            storage.reloadSettings(registry.isCaseInsensitive());
            return report;
        } catch (RuntimeException exception) {
            plugin.getLogger().severe("[MPromoCodes] Reload failed; existing code definitions remain active: " + rootMessage(exception));
            throw exception;
        }
    }

    /**
     * Same tail as reload() without the config, localization, health and anti-spam reloads, and
     * without the logging wrapper.
     */
    public PromoCodeRegistry.ReloadReport reloadCodes() {
        plugin.getCodesFileManager().reload();
        PromoCodeRegistry.ReloadReport report = registry.reload();
        storage.reloadSettings(registry.isCaseInsensitive());
        return report;
    }

    public String msg(CommandSender sender, String key) {
        return plugin.getLocalization().text(sender, "messages." + key);
    }

    public String text(CommandSender sender, String path) {
        return plugin.getLocalization().text(sender, path);
    }

    /**
     * The finally block records server-thread time on every early return and on exceptions too.
     */
    public void redeem(Player player, String rawCode) {
        long redeemStarted = System.nanoTime();
        activityMonitor.recordAttempt();
        try {
            redeemValidated(player, rawCode, redeemStarted);
        } finally {
            // Only the synchronous part on the server thread is measured here
            activityMonitor.recordServerThreadTime(System.nanoTime() - redeemStarted);
        }
    }

    /**
     * Checks run in a fixed order and the first failure returns. Anti-spam checks come before
     * input parsing, so a blocked player never reaches lookup or storage. These two anti-spam
     * branches bypass reject(): neither registers another failed attempt, and only the blocked
     * branch may send a webhook.
     */
    private void redeemValidated(Player player, String rawCode, long redeemStarted) {
        if (plugin.getAntiSpamManager().isBlocked(player)) {
            Msg.send(player, replace(msg(player, "anti-spam-blocked"),
                    Map.of("time", TimeUtil.formatDuration(plugin.getAntiSpamManager().getRemainingBlockTime(player)))));
            if (plugin.getConfig().getBoolean("anti-spam.webhook-log-blocked-attempts", true)) {
                sendWebhookFail(player, safeCode(rawCode), RedeemFailReason.UNKNOWN);
            }
            activityMonitor.recordFailure();
            return;
        }
        if (plugin.getAntiSpamManager().isFailedAttemptOnCooldown(player)) {
            Msg.send(player, replace(msg(player, "anti-spam-cooldown"),
                    Map.of("time", TimeUtil.formatDuration(plugin.getAntiSpamManager().getRemainingFailedAttemptCooldown(player)))));
            activityMonitor.recordFailure();
            return;
        }

        // A null code becomes an empty string, which always fails the length check below because
        // the minimum is at least 1.
        String input = normalizeInput(rawCode);
        String usePermission = plugin.getConfig().getString("settings.use-permission", "mpromocodes.use");
        if (usePermission != null && !usePermission.isBlank() && !player.hasPermission(usePermission)) {
            reject(player, msg(player, "no-permission"), input, RedeemFailReason.NO_PERMISSION, false);
            return;
        }

        // Both bounds are clamped so that 1 <= min <= max; for example, config min 0 and max 1
        // give min 1 and max 1, and min 5 and max 3 give min 5 and max 5.
        int minLength = Math.max(1, plugin.getConfig().getInt("settings.min-code-length", 2));
        int maxLength = Math.max(minLength, plugin.getConfig().getInt("settings.max-code-length", 32));
        // Only this rejection and the not-found one pass true for countForAntiSpam, so only
        // malformed or unknown codes feed the failed-attempt cooldown.
        if (input.length() < minLength || input.length() > maxLength) {
            reject(player, replace(msg(player, "invalid-code-length"), Map.of("min", Integer.toString(minLength), "max", Integer.toString(maxLength))), input, RedeemFailReason.INVALID_CODE, true);
            return;
        }

        Optional<PromoCodeDefinition> found = registry.find(input);
        if (found.isEmpty()) {
            reject(player, msg(player, "not-found"), input, RedeemFailReason.INVALID_CODE, true);
            return;
        }

        PromoCodeDefinition code = found.get();
        long now = System.currentTimeMillis();
        // From here on, failures report the definition's id instead of the raw input.
        if (!code.enabled()) {
            reject(player, msg(player, "disabled"), code.id(), RedeemFailReason.UNKNOWN, false);
            return;
        }
        // A start or expiry of zero or less means no bound on that side; for example,
        // expiresAtMillis 0 never expires.
        if (code.startsAtMillis() > 0L && now < code.startsAtMillis()) {
            reject(player, msg(player, "not-started"), code.id(), RedeemFailReason.NOT_STARTED, false);
            return;
        }
        if (code.expiresAtMillis() > 0L && now > code.expiresAtMillis()) {
            reject(player, msg(player, "expired"), code.id(), RedeemFailReason.EXPIRED_CODE, false);
            return;
        }
        if (!code.requiredPermission().isBlank() && !player.hasPermission(code.requiredPermission())) {
            reject(player, msg(player, "no-permission"), code.id(), RedeemFailReason.NO_PERMISSION, false);
            return;
        }

        var conditionFailure = conditionEvaluator.evaluate(player, code.conditions());
        if (conditionFailure.isPresent()) {
            var failure = conditionFailure.get();
            // A per-code message for the failed condition wins over the localized
            // "condition-<key>" text, although the localized text is still looked up because
            // getOrDefault evaluates its argument.
            String template = code.conditionMessages().getOrDefault(failure.messageKey(), msg(player, "condition-" + failure.messageKey()));
            // A mutable copy, so "code" can be added without touching the evaluator's map.
            Map<String, String> placeholders = new HashMap<>(failure.placeholders());
            placeholders.put("code", code.id());
            reject(player, replace(template, placeholders), code.id(), RedeemFailReason.CONDITIONS_NOT_MET, false);
            return;
        }

        // The localized "cancelled" text is the default; a listener that cancels can supply its
        // own message, which is what the player sees.
        PromoCodePreRedeemEvent preRedeemEvent = new PromoCodePreRedeemEvent(player, code, msg(player, "cancelled"));
        plugin.getServer().getPluginManager().callEvent(preRedeemEvent);
        if (preRedeemEvent.isCancelled()) {
            reject(player, preRedeemEvent.getCancellationMessage(), code.id(), RedeemFailReason.CANCELLED, false);
            return;
        }

        UUID playerId = player.getUniqueId();
        // add() returns false when the id is already present, so a second redeem while storage is
        // in flight gets "processing" instead of a second storage call.
        if (!pendingPlayers.add(playerId)) {
            Msg.send(player, msg(player, "processing"));
            activityMonitor.recordFailure();
            return;
        }

        RedeemAttempt attempt = new RedeemAttempt(
                playerId,
                player.getName(),
                code.id(),
                code.oncePerPlayer(),
                code.perPlayerUseLimit(),
                code.globalUseLimit(),
                code.cooldownMillis(),
                now
        );
        long storageStarted = System.nanoTime();
        // The callback runs on whatever thread completes the storage future, so only timing and
        // the pending-set cleanup happen here. Player messaging is handed to the scheduler.
        // Removing the id before branching frees the slot on both error and success.
        storage.redeem(attempt).whenComplete((result, error) -> {
            long completed = System.nanoTime();
            activityMonitor.recordStorageLatency(completed - storageStarted);
            activityMonitor.recordRedeemLatency(completed - redeemStarted);
            pendingPlayers.remove(playerId);
            if (error != null) {
                plugin.getLogger().severe("[MPromoCodes] Storage operation failed: " + rootMessage(error));
                activityMonitor.recordFailure();
                scheduler.runForPlayer(player, () -> Msg.send(player, msg(player, "storage-error")));
                return;
            }
            scheduler.runForPlayer(player, () -> handleStorageResult(player, code, result));
        });
    }

    /**
     * Sorted newest first by last redeem time, then by code id on ties; for example, A at 100, B
     * at 200 and C at 200 list as B, C, A. The error check must come first because stats is not
     * usable when error is set.
     */
    public void sendPlayerStats(Player player) {
        storage.getPlayerRedeemedCodes(player.getUniqueId(), player.getName()).whenComplete((stats, error) -> scheduler.runForPlayer(player, () -> {
            if (error != null) {
                plugin.getLogger().severe("[MPromoCodes] Failed to load player stats: " + rootMessage(error));
                Msg.send(player, msg(player, "storage-error"));
                return;
            }
            if (stats.isEmpty()) {
                Msg.send(player, msg(player, "stats-empty"));
                return;
            }

            Msg.send(player, msg(player, "stats-header"));
            stats.entrySet().stream()
                    .sorted(Comparator.comparingLong((Map.Entry<String, RedeemedCodeStats> entry) -> entry.getValue().lastRedeemTime()).reversed()
                            .thenComparing(Map.Entry::getKey))
                    .forEach(entry -> sendStatLine(player, entry.getKey(), entry.getValue()));
        }));
    }

    /**
     * A null result is treated like a storage error. The player-limit and cooldown statuses are
     * both reported to the webhook as ALREADY_USED, and any unlisted status does nothing.
     */
    private void handleStorageResult(Player player, PromoCodeDefinition code, RedeemResult result) {
        if (result == null) {
            activityMonitor.recordFailure();
            Msg.send(player, msg(player, "storage-error"));
            return;
        }

        switch (result.status()) {
            case GLOBAL_LIMIT_REACHED -> reject(player, msg(player, "global-used"), code.id(), RedeemFailReason.GLOBAL_LIMIT_REACHED, false);
            case PLAYER_LIMIT_REACHED -> reject(player, replace(msg(player, "player-use-limit-reached"),
                    Map.of("code", code.id(), "used", Integer.toString(result.playerUses()), "limit", Integer.toString(code.perPlayerUseLimit()))),
                    code.id(), RedeemFailReason.ALREADY_USED, false);
            case ALREADY_USED -> reject(player, msg(player, "already-used"), code.id(), RedeemFailReason.ALREADY_USED, false);
            case COOLDOWN_ACTIVE -> reject(player, replace(msg(player, "cooldown-active"),
                    Map.of("time", TimeUtil.formatDuration(result.retryAfterMillis()), "code", code.id())), code.id(), RedeemFailReason.ALREADY_USED, false);
            case STORAGE_ERROR -> {
                plugin.getLogger().severe("[MPromoCodes] Storage rejected redeem: " + result.errorMessage());
                activityMonitor.recordFailure();
                Msg.send(player, msg(player, "storage-error"));
            }
            case SUCCESS -> completeSuccessfulRedeem(player, code, result);
            default -> {
            }
        }
    }

    /**
     * Success is recorded, anti-spam is informed and the redeem event fires before any reward
     * runs, so these happen even if a reward later fails. The success webhook is sent once the
     * reward chain ends, whether or not it failed.
     */
    private void completeSuccessfulRedeem(Player player, PromoCodeDefinition code, RedeemResult result) {
        activityMonitor.recordSuccess();
        plugin.getAntiSpamManager().registerSuccess(player);
        plugin.getServer().getPluginManager().callEvent(new PromoCodeRedeemEvent(player, code, result.playerUses(), result.remainingGlobalUses()));
        // Built before the rewards run, so its timestamp marks the redemption, not reward
        // completion.
        WebhookRedeemData webhookData = webhookData(player, code.id(), "success", result.remainingGlobalUses());

        long rewardStarted = System.nanoTime();
        rewardExecutor.execute(player, code).whenComplete((ignored, rewardError) -> {
            activityMonitor.recordRewardLatency(System.nanoTime() - rewardStarted);
            plugin.getDiscordWebhookService().sendSuccess(webhookData);
            scheduler.runForPlayer(player, () -> {
                // After a reward error, the title and "redeemed" message are skipped, but earlier
                // rewards in the chain have already run.
                if (rewardError != null) {
                    plugin.getLogger().severe("[MPromoCodes] Reward failure for " + player.getUniqueId() + " / " + code.id() + ": " + rootMessage(rewardError));
                    Msg.send(player, msg(player, "reward-error"));
                    return;
                }
                showTitle(player, code.title(), code.id());
                Msg.send(player, replace(msg(player, "redeemed"), Map.of("code", code.id())));
            });
        });
    }

    private void showTitle(Player player, TitleDefinition title, String code) {
        if (!title.enabled()) {
            return;
        }
        // Only %player% and %code% are replaced in titles.
        String main = title.title().replace("%player%", player.getName()).replace("%code%", code);
        String subtitle = title.subtitle().replace("%player%", player.getName()).replace("%code%", code);
        player.showTitle(Title.title(
                Msg.component(main),
                Msg.component(subtitle),
                Title.Times.times(ticks(title.fadeInTicks()), ticks(title.stayTicks()), ticks(title.fadeOutTicks()))
        ));
    }

    private void sendStatLine(Player player, String code, RedeemedCodeStats stats) {
        String line = replace(msg(player, "stats-line"), Map.of(
                "code", code,
                "date", TimeUtil.formatDateTime(stats.lastRedeemTime()),
                "uses", Integer.toString(stats.uses())
        ));
        // The cooldown suffix is appended to the same line, not sent as a separate message.
        long remainingCooldown = getRemainingCooldown(code, stats.lastRedeemTime());
        if (remainingCooldown > 0L) {
            line += replace(msg(player, "stats-cooldown-active"), Map.of("time", TimeUtil.formatDuration(remainingCooldown)));
        }
        Msg.send(player, line);
    }

    /**
     * Uses the current registry definition, so a code that was removed or made once-per-player
     * shows no cooldown. Example: lastUse 1000, cooldown 5000, now 3000 gives 3000 ms, and once
     * now passes 6000 the result is clamped to 0.
     */
    private long getRemainingCooldown(String codeId, long lastUse) {
        if (lastUse <= 0L) {
            return 0L;
        }
        return registry.find(codeId)
                .filter(code -> !code.oncePerPlayer() && code.cooldownMillis() > 0L)
                .map(code -> Math.max(0L, lastUse + code.cooldownMillis() - System.currentTimeMillis()))
                .orElse(0L);
    }

    /**
     * The common failure path: it always counts a failure, messages the player and sends the
     * webhook, and registers an anti-spam failed attempt only when asked.
     */
    private void reject(Player player, String message, String code, RedeemFailReason reason, boolean countForAntiSpam) {
        activityMonitor.recordFailure();
        Msg.send(player, message);
        if (countForAntiSpam) {
            plugin.getAntiSpamManager().registerFailedAttempt(player);
        }
        sendWebhookFail(player, code, reason);
    }

    private void sendWebhookFail(Player player, String code, RedeemFailReason reason) {
        plugin.getDiscordWebhookService().sendFail(webhookData(player, code, reason.name(), 0), reason);
    }

    /**
     * A null or blank code is reported as "unknown", and the server name falls back to "unknown"
     * when it is not configured.
     */
    private WebhookRedeemData webhookData(Player player, String code, String reason, int remainingUses) {
        return new WebhookRedeemData(
                player.getName(),
                player.getUniqueId(),
                code == null || code.isBlank() ? "unknown" : code,
                plugin.getConfig().getString("settings.server-name", "unknown"),
                reason,
                remainingUses,
                Instant.now()
        );
    }

    private String normalizeInput(String value) {
        if (value == null) {
            return "";
        }
        return plugin.getConfig().getBoolean("settings.trim-code-input", true) ? value.trim() : value;
    }

    private String safeCode(String value) {
        String normalized = normalizeInput(value);
        return normalized.isBlank() ? "unknown" : normalized;
    }

    /**
     * Each %key% is replaced literally in turn; a null template gives an empty string instead of
     * failing.
     */
    private String replace(String template, Map<String, String> placeholders) {
        String result = template == null ? "" : template;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return result;
    }

    /**
     * At 50 ms per game tick, 20 ticks become 1000 ms; negative tick counts are clamped to zero.
     */
    private Duration ticks(int ticks) {
        return Duration.ofMillis(Math.max(0, ticks) * 50L);
    }

    /**
     * Walks to the deepest cause; the self-reference check stops a loop when a throwable is its
     * own cause. A null message falls back to the class's simple name.
     */
    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * The number of players whose storage call has not yet completed.
     */
    public int pendingCount() {
        return pendingPlayers.size();
    }
}
