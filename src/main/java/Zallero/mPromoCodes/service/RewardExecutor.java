/*
 * Runs a promo code's configured reward strings one at a time, each starting only after the
 * previous one's future completes. A prefix on each string picks how it runs: "message:" sends
 * text to the player, "player:" runs a command as the player in the player's scheduler context,
 * and "console:" or no prefix dispatches a console command on the global scheduler. A false
 * command result or an exception fails that step, and because thenCompose skips later stages, the
 * remaining rewards are not run and the returned future completes exceptionally.
 */
package Zallero.mPromoCodes.service;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.domain.PromoCodeDefinition;
import Zallero.mPromoCodes.util.Msg;
import Zallero.mPromoCodes.util.SchedulerAdapter;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class RewardExecutor {

    private final MPromoCodes plugin;
    private final SchedulerAdapter scheduler;

    public RewardExecutor(MPromoCodes plugin, SchedulerAdapter scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
    }

    /**
     * Starting from a completed future makes an empty reward list return a finished future.
     */
    public CompletableFuture<Void> execute(Player player, PromoCodeDefinition code) {
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (String configuredReward : code.rewards()) {
            chain = chain.thenCompose(ignored -> executeOne(player, code, configuredReward));
        }
        return chain;
    }

    private CompletableFuture<Void> executeOne(Player player, PromoCodeDefinition code, String configuredReward) {
        // Placeholders are replaced before the prefix is checked, and the prefix check ignores
        // case; for example, "Console: /give %player% 1" for player Steve dispatches "give Steve
        // 1".
        String reward = replacePlaceholders(configuredReward, player, code.id()).trim();
        if (reward.regionMatches(true, 0, "message:", 0, "message:".length())) {
            String message = reward.substring("message:".length()).trim();
            return onPlayer(player, () -> Msg.send(player, message));
        }
        if (reward.regionMatches(true, 0, "player:", 0, "player:".length())) {
            String command = stripLeadingSlash(reward.substring("player:".length()).trim());
            return onPlayer(player, () -> {
                // A false return is turned into an exception so the chain fails and later rewards
                // are skipped.
                if (!player.performCommand(command)) {
                    throw new IllegalStateException("Player command returned false: " + command);
                }
            });
        }
        String command = reward.regionMatches(true, 0, "console:", 0, "console:".length())
                ? reward.substring("console:".length()).trim()
                : reward;
        command = stripLeadingSlash(command);
        String finalCommand = command;
        return onGlobal(() -> {
            if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand)) {
                throw new IllegalStateException("Console command returned false: " + finalCommand);
            }
        });
    }

    private CompletableFuture<Void> onPlayer(Player player, Runnable operation) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The second runnable fails the future if the scheduler cannot run the task for this
        // player.
        scheduler.runForPlayer(player, () -> complete(operation, future), () -> future.completeExceptionally(new IllegalStateException("Player became unavailable")));
        return future;
    }

    private CompletableFuture<Void> onGlobal(Runnable operation) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        scheduler.runGlobal(() -> complete(operation, future));
        return future;
    }

    /**
     * Catches every Throwable so the future always completes.
     */
    private void complete(Runnable operation, CompletableFuture<Void> future) {
        try {
            operation.run();
            future.complete(null);
        } catch (Throwable error) {
            plugin.getLogger().severe("[MPromoCodes] Reward execution failed: " + error.getMessage());
            future.completeExceptionally(error);
        }
    }

    private String replacePlaceholders(String value, Player player, String code) {
        return value
                .replace("%player%", player.getName())
                .replace("%uuid%", player.getUniqueId().toString())
                .replace("%code%", code);
    }

    /**
     * Removes only one leading slash, then trims.
     */
    private String stripLeadingSlash(String command) {
        return command.startsWith("/") ? command.substring(1).trim() : command;
    }
}
