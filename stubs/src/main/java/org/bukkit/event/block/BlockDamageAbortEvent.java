// Stand-in for the Paper/Bukkit API (org.bukkit.event.block.BlockDamageAbortEvent).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Stores the held item but, unlike Bukkit, offers no getItemInHand to read it.
 */
public class BlockDamageAbortEvent extends BlockEvent {
    private static final HandlerList handlers = new HandlerList();
    private Player player;
    private ItemStack itemInHand;

    public BlockDamageAbortEvent(Player player, Block block, ItemStack itemInHand) {
        super(block);
        this.player = player;
        this.itemInHand = itemInHand;
    }

    public Player getPlayer() { return player; }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
