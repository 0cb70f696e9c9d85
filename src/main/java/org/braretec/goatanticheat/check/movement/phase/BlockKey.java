package org.braretec.goatanticheat.check.movement.phase;

import org.bukkit.block.Block;

/**
 * Map key for a block position: "world:x:y:z". The world is part of the key because the gravity
 * landing map is shared by every world.
 */
final class BlockKey {

    private BlockKey() {}

    static String of(Block block) {
        return block.getWorld().getName() + ':' + block.getX() + ':' + block.getY() + ':' + block.getZ();
    }
}
