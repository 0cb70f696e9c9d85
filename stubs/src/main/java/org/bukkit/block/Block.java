// Stand-in for the Paper/Bukkit API (org.bukkit.block.Block): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public interface Block {
    Material getType();
    void setType(Material type);
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    World getWorld();
    Block getRelative(BlockFace face);
    Block getRelative(int modX, int modY, int modZ);
    /** Collision box in world coordinates. */
    BoundingBox getBoundingBox();
    /** Collision shape in block-local coordinates (0..1). */
    VoxelShape getCollisionShape();
    boolean isLiquid();
    BlockState getState();
    /** Bukkit: fraction of the block the player breaks per tick. */
    float getBreakSpeed(Player player);
    /** Paper: destroy speed of the block with the given tool. */
    float getDestroySpeed(ItemStack itemStack);
}
