/*
 * Expected damage multiplier is 0.2 + 0.8 * r squared, clamped to 0.2 to 1; elapsed 4 and cooldown
 * 10 give 0.362.
 */
package org.braretec.goatanticheat.check.combat.fastattack;

public final class CooldownDamageFormula {

    private CooldownDamageFormula() {}

    public static double expectedMultiplier(double elapsedTicks, double cooldownTicks) {
        double ratio = (elapsedTicks + 0.5) / cooldownTicks;
        return Math.max(0.2, Math.min(1.0, 0.2 + ratio * ratio * 0.8));
    }
}
