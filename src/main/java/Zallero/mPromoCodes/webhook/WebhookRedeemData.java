/*
 * Immutable carrier for one redeem attempt's details, which DiscordWebhookService reads to fill
 * its messages.
 */
package Zallero.mPromoCodes.webhook;

import java.time.Instant;
import java.util.UUID;

public record WebhookRedeemData(
        String playerName,
        UUID playerUuid,
        String code,
        String serverName,
        String reason,
        int remainingUses,
        Instant timestamp
) {
}
