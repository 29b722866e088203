package Zallero.mPromoCodes.domain;

import java.util.List;
import java.util.Map;

/**
 * One validated entry of codes.yml. Limits, cooldown and dates use -1 for "not set"; rewards and
 * condition messages are copied into immutable collections.
 */
public record PromoCodeDefinition(
        String id,
        boolean enabled,
        boolean oncePerPlayer,
        int perPlayerUseLimit,
        int globalUseLimit,
        long cooldownMillis,
        String requiredPermission,
        long startsAtMillis,
        long expiresAtMillis,
        TitleDefinition title,
        List<String> rewards,
        ConditionDefinition conditions,
        Map<String, String> conditionMessages
) {
    /**
     * List.copyOf and Map.copyOf reject null elements, keys and values, so a null reward or
     * condition message throws here.
     */
    public PromoCodeDefinition {
        rewards = List.copyOf(rewards);
        conditionMessages = Map.copyOf(conditionMessages);
    }
}
