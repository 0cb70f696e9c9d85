/*
 * Classifies block materials with fixed lists and name suffixes. It answers three questions:
 * whether a block is too weak to anchor a chain of placements, whether it counts as replaceable
 * vegetation, fluid or air, and whether it is a real block a player can click.
 */
package org.braretec.goatanticheat.check.world.airplace;

import org.bukkit.Material;

public final class ChainAnchorClassifier {

    private ChainAnchorClassifier() {}

    /** Leaves, logs and wood are not trusted as anchors beyond the placed block's direct neighbours. */
    public static boolean isUnreliableChainAnchor(Material type) {
        return type.name().endsWith("_LEAVES")
            || type.name().endsWith("_LOG")
            || type.name().endsWith("_WOOD");
    }

    public static boolean isReplaceableVegetation(Material type) {
        return switch (type) {
            case SHORT_GRASS, TALL_GRASS, FERN, LARGE_FERN, DEAD_BUSH,
                 SEAGRASS, TALL_SEAGRASS,
                 SNOW, VINE, GLOW_LICHEN, WATER, LAVA, AIR, CAVE_AIR, VOID_AIR,
                 SUNFLOWER, LILAC, ROSE_BUSH, PEONY,
                 DANDELION, POPPY, LILY_PAD, PITCHER_PLANT -> true;
            // Types not listed fall back to name matching, so OAK_SAPLING, WHEAT_SEEDS and any
            // name containing CORAL (coral blocks too) all count as replaceable.
            default -> type.name().endsWith("_SAPLING")
                    || type.name().endsWith("SEEDS")
                    || type.name().contains("CORAL")
                    || type.name().endsWith("_RAIL")
                    || type.name().endsWith("_PRESSURE_PLATE")
                    || type.name().endsWith("_CARPET");
        };
    }

    /**
     * LIGHT and STRUCTURE_VOID are rejected explicitly on top of the isAir() test.
     */
    public static boolean isRealClickableBlock(Material type) {
        return !type.isAir()
            && type != Material.LIGHT
            && type != Material.STRUCTURE_VOID;
    }
}
