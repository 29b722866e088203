// Stand-in server: the permissions plugins declare in plugin.yml, with their defaults and children.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class StandInPermissions {
    private enum Default { TRUE, FALSE, OP, NOT_OP }

    private record Declared(Default fallback, Map<String, Boolean> children) {
    }

    private final Map<String, Declared> declared = new ConcurrentHashMap<>();

    /** Reads plugin.yml's "permissions" map: default true | false | op | not op (op when missing), children. */
    void declare(Object permissionsSection) {
        if (!(permissionsSection instanceof Map<?, ?> section)) {
            return;
        }
        section.forEach((name, settings) -> {
            Map<?, ?> values = settings instanceof Map<?, ?> map ? map : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (values.get("children") instanceof Map<?, ?> childMap) {
                childMap.forEach((child, value) -> children.put(key(child), !Boolean.FALSE.equals(value)));
            }
            // A name declared twice simply replaces the earlier declaration here; Bukkit keeps the
            // first and logs a warning when a plugin.yml permission is already registered.
            declared.put(key(name), new Declared(parseDefault(values.get("default")), children));
        });
    }

    private static String key(Object name) {
        return String.valueOf(name).toLowerCase(Locale.ROOT);
    }

    private static Default parseDefault(Object value) {
        if (value == null) {
            return Default.OP;
        }
        return switch (String.valueOf(value).toLowerCase(Locale.ROOT).replace(" ", "")) {
            case "true" -> Default.TRUE;
            case "false" -> Default.FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> Default.OP;
            case "notop", "!op", "notoperator", "!operator", "notadmin", "!admin" -> Default.NOT_OP;
            default -> throw new IllegalArgumentException("Unknown permission default: " + value);
        };
    }

    boolean has(String permission, boolean op, Map<String, Boolean> grants) {
        Map<String, Boolean> effective = new HashMap<>();
        declared.forEach((name, declaration) -> {
            boolean applies = switch (declaration.fallback()) {
                case TRUE -> true;
                case FALSE -> false;
                case OP -> op;
                case NOT_OP -> !op;
            };
            if (applies) {
                set(effective, name, true, 0);
            }
        });
        grants.forEach((name, value) -> set(effective, name, value, 0));
        String key = key(permission);
        Boolean value = effective.get(key);
        if (value != null) {
            return value;
        }
        return !declared.containsKey(key) && op;
    }

    private void set(Map<String, Boolean> effective, String name, boolean value, int depth) {
        effective.put(name, value);
        Declared declaration = declared.get(name);
        if (declaration != null && depth < 16) {
            declaration.children().forEach((child, childValue) -> set(effective, child, childValue == value, depth + 1));
        }
    }
}
