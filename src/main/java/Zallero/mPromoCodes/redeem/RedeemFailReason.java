/*
 * Reasons a promo code redemption can be refused or abandoned.
 */
package Zallero.mPromoCodes.redeem;

public enum RedeemFailReason {
    INVALID_CODE,
    EXPIRED_CODE,
    NOT_STARTED,
    ALREADY_USED,
    NO_PERMISSION,
    GLOBAL_LIMIT_REACHED,
    CONDITIONS_NOT_MET,
    CANCELLED,
    UNKNOWN
}
