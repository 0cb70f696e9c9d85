package org.braretec.goatanticheat.check.combat.attackwhileusing;

import org.bukkit.Material;

/**
 * Classifies a held item by whether attacking while it's being used counts as
 * an attack-incompatible use. Only a fixed set of item types is checked.
 */
public final class IncompatibleUseClassifier {

    private IncompatibleUseClassifier() {
    }

    /**
     * Whether attacking while {@code type} is in use is incompatible: edible items
     * and the listed use items return {@code true}; a shield returns
     * {@code includeShield}. Trident and all unlisted item types return {@code false}.
     */
    public static boolean isAttackIncompatibleUse(Material type, boolean includeShield) {
        // Shield and trident are decided before the edible and switch tests. A null type passes
        // both comparisons and throws at isEdible.
        if (type == Material.SHIELD) return includeShield;
        if (type == Material.TRIDENT) return false;
        if (type.isEdible()) return true;
        return switch (type) {
            // Only these exact types count here, and any other inedible item returns false.
            case BOW, CROSSBOW, POTION, MILK_BUCKET, HONEY_BOTTLE, GOAT_HORN, SPYGLASS -> true;
            default -> false;
        };
    }
}
