// Stand-in for the Paper/Bukkit API (org.bukkit.util.RayTraceResult): only the members the plug-in calls.
package org.bukkit.util;

import java.util.Objects;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    private final Entity hitEntity;

    private RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
        if (hitPosition == null) throw new IllegalArgumentException("Hit position is null!");
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
        this.hitEntity = hitEntity;
    }

    /**
     * Bukkit also has constructors taking just a position, or a position and an entity, which this
     * stub does not declare.
     */
    public RayTraceResult(Vector hitPosition, BlockFace hitBlockFace) { this(hitPosition, null, hitBlockFace, null); }
    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) { this(hitPosition, hitBlock, hitBlockFace, null); }
    public RayTraceResult(Vector hitPosition, Entity hitEntity, BlockFace hitBlockFace) { this(hitPosition, null, hitBlockFace, hitEntity); }

    /** A copy of the hit position. */
    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitBlockFace; }
    public Entity getHitEntity() { return hitEntity; }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RayTraceResult o && hitPosition.equals(o.hitPosition) && Objects.equals(hitBlock, o.hitBlock)
                && hitBlockFace == o.hitBlockFace && Objects.equals(hitEntity, o.hitEntity);
    }

    @Override
    public int hashCode() { return Objects.hash(hitPosition, hitBlock, hitBlockFace, hitEntity); }

    @Override
    public String toString() {
        return "RayTraceResult [hitPosition=" + hitPosition + ", hitBlock=" + hitBlock + ", hitBlockFace=" + hitBlockFace
                + ", hitEntity=" + hitEntity + "]";
    }
}
