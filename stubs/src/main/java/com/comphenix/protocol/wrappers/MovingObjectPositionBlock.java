// Stand-in for the ProtocolLib API (com.comphenix.protocol.wrappers.MovingObjectPositionBlock): the hit of a USE_ITEM_ON packet.
package com.comphenix.protocol.wrappers;

import org.bukkit.util.Vector;

public class MovingObjectPositionBlock {
    private final BlockPosition position;
    private final Vector posVector;
    /**
     * No getter reads direction or insideBlock here, unlike ProtocolLib's class.
     */
    private final EnumWrappers.Direction direction;
    private final boolean insideBlock;

    public MovingObjectPositionBlock(BlockPosition position, Vector posVector, EnumWrappers.Direction direction, boolean insideBlock) {
        this.position = position;
        this.posVector = posVector;
        this.direction = direction;
        this.insideBlock = insideBlock;
    }

    public BlockPosition getBlockPosition() { return position; }
    public Vector getPosVector() { return posVector; }
}
