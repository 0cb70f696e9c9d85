/*
 * Records, for each player, the block, face and in-block cursor offset of their latest main-hand
 * right click on a block. The interact listener feeds recordInteract, and later checks read the
 * entry back with getInfo and compare it against a placement.
 */
package org.braretec.goatanticheat.check.world.airplaceairclick;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class AirClickCursorTracker {

    /**
     * rx, ry and rz are offsets from the clicked block's minimum corner, so a click at the top
     * centre gives 0.5, 1.0, 0.5. atMs is wall-clock time.
     */
    public record AirClickInfo(
            int bx, int by, int bz,
            org.bukkit.block.BlockFace face,
            double rx, double ry, double rz,
            long atMs
    ) {}

    /**
     * Holds one entry per player, replaced by every qualifying click.
     */
    private final Map<UUID, AirClickInfo> lastInteract = new ConcurrentHashMap<>();

    /** Stores the clicked block, face and cursor position relative to the block for main-hand right clicks. */
    public void recordInteract(PlayerInteractEvent e) {
        // Any exception is swallowed, which leaves the player's previous entry unchanged.
        try {
            if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
            // Off-hand interactions are ignored, so each main-hand click that reaches a block is
            // recorded only once.
            if (e.getHand() != EquipmentSlot.HAND) return;
            Block clicked = e.getClickedBlock();
            Location ip = e.getInteractionPoint();
            BlockFace face = e.getBlockFace();
            if (clicked == null || ip == null || face == null) return;
            lastInteract.put(e.getPlayer().getUniqueId(), new AirClickInfo(
                    clicked.getX(), clicked.getY(), clicked.getZ(), face,
                    ip.getX() - clicked.getX(),
                    ip.getY() - clicked.getY(),
                    ip.getZ() - clicked.getZ(),
                    System.currentTimeMillis()
            ));
        } catch (Throwable ignored) {}
    }

    public AirClickInfo getInfo(UUID uuid) {
        return lastInteract.get(uuid);
    }

    public void removeAll(UUID uuid) {
        lastInteract.remove(uuid);
    }
}
