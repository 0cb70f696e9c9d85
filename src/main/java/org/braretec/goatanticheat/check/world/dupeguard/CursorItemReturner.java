package org.braretec.goatanticheat.check.world.dupeguard;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Trả lại vật phẩm đang cầm trên con trỏ khi người chơi thoát (đóng khe dupe lúc quit).
 */
public final class CursorItemReturner {

    private CursorItemReturner() {}

    /**
     * Moves the cursor item into the player's inventory, dropping what does not fit at the player,
     * and returns a copy of it; null when the cursor was empty or anything failed. Never throws.
     */
    public static ItemStack returnCursorItem(Player player) {
        try {
            ItemStack cursor = player.getItemOnCursor();
            if (cursor == null || cursor.getType().isAir() || cursor.getAmount() <= 0) return null;
            ItemStack copy = cursor.clone();
            player.setItemOnCursor(null);
            // addItem may change the stacks it is given, so it gets its own clone.
            for (ItemStack left : player.getInventory().addItem(copy.clone()).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
            return copy;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
