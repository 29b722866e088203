/*
 * Failure result holding a message key and an immutable placeholder map.
 */
package Zallero.mPromoCodes.service;

import java.util.Map;

public record ConditionFailure(String messageKey, Map<String, String> placeholders) {

    public ConditionFailure {
        // Null becomes an empty map; Map.copyOf rejects null keys or values and does not keep the
        // caller's insertion order.
        placeholders = placeholders == null ? Map.of() : Map.copyOf(placeholders);
    }
}
