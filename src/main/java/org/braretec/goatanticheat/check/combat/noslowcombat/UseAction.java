package org.braretec.goatanticheat.check.combat.noslowcombat;

/** Maps the item currently in use to its expected speed multiplier (vanilla game mechanics). */
public enum UseAction {
    EATING_OR_DRINKING(0.35),
    BOW_DRAW(0.35),
    CROSSBOW(0.35),
    BLOCKING_SHIELD(0.4),
    SPEAR_OR_TRIDENT_CHARGE(0.95),
    OTHER_USE(0.95);

    /**
     * Fraction of base speed allowed during this action. SpeedCapCalculator multiplies the cap by
     * it.
     */
    public final double multiplier;

    UseAction(double multiplier) { this.multiplier = multiplier; }
}
