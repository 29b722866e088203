package Zallero.mPromoCodes.domain;

/**
 * Title shown after a successful redeem; timings are in ticks.
 */
public record TitleDefinition(boolean enabled, String title, String subtitle,
                              int fadeInTicks, int stayTicks, int fadeOutTicks) {
}
