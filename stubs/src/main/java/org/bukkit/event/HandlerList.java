// Stand-in for Bukkit's HandlerList: marks an event type (static getHandlerList); the stand-in's plugin manager dispatches.
package org.bukkit.event;

/**
 * This holds no listeners, unlike Bukkit's HandlerList, which registers them.
 */
public class HandlerList {
}
