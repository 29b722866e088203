/*
 * Cancellable player event that carries the promo code being redeemed and a cancellation message.
 * It is built with a default message, which listeners can read, replace and pair with
 * setCancelled(true). It registers handlers through Bukkit's usual static HandlerList pattern.
 */
package Zallero.mPromoCodes.api.event;

import Zallero.mPromoCodes.domain.PromoCodeDefinition;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.jetbrains.annotations.NotNull;

public final class PromoCodePreRedeemEvent extends PlayerEvent implements Cancellable {
    /**
     * One static list shared by every instance; getHandlers and getHandlerList return the same
     * object, as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final PromoCodeDefinition promoCode;
    /**
     * Starts false, so the event goes ahead unless a listener cancels it.
     */
    private boolean cancelled;
    /**
     * Not final, so listeners can change it through the setter; the constructor requires a
     * non-null starting value.
     */
    private String cancellationMessage;

    public PromoCodePreRedeemEvent(@NotNull Player player,
                                   @NotNull PromoCodeDefinition promoCode,
                                   @NotNull String cancellationMessage) {
        super(player);
        this.promoCode = promoCode;
        this.cancellationMessage = cancellationMessage;
    }

    @NotNull
    public PromoCodeDefinition getPromoCode() {
        return promoCode;
    }

    @NotNull
    public String getCancellationMessage() {
        return cancellationMessage;
    }

    public void setCancellationMessage(@NotNull String cancellationMessage) {
        this.cancellationMessage = cancellationMessage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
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
