/*
 * Non-cancellable player event that carries a redeemed promo code with two counters: the player's
 * use count and the remaining global uses. The values are fixed at construction, and handlers are
 * registered through a shared static HandlerList.
 */
package Zallero.mPromoCodes.api.event;

import Zallero.mPromoCodes.domain.PromoCodeDefinition;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.jetbrains.annotations.NotNull;

public final class PromoCodeRedeemEvent extends PlayerEvent {
    /**
     * Returned by both getHandlers and getHandlerList, so every instance shares one handler list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final PromoCodeDefinition promoCode;
    /**
     * Both counters are stored as given, with no range check, so their meaning depends on the
     * caller that fires the event.
     */
    private final int playerUses;
    private final int remainingGlobalUses;

    public PromoCodeRedeemEvent(@NotNull Player player,
                                @NotNull PromoCodeDefinition promoCode,
                                int playerUses,
                                int remainingGlobalUses) {
        super(player);
        this.promoCode = promoCode;
        this.playerUses = playerUses;
        this.remainingGlobalUses = remainingGlobalUses;
    }

    @NotNull
    public PromoCodeDefinition getPromoCode() {
        return promoCode;
    }

    public int getPlayerUses() {
        return playerUses;
    }

    public int getRemainingGlobalUses() {
        return remainingGlobalUses;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
