/*
 * Flags a player when a server kick reason reports an invalid hotbar selection, or when an
 * inventory click reports a raw slot past the open view's total slot count. Both paths debug-log
 * and record the event in the shared confirmation tracker, keyed by player UUID. They flag only
 * once the configured number of confirmations is reached.
 */
package org.braretec.goatanticheat.check.world;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.violation.ViolationManager;

public class InvalidSlot extends Check implements Listener {

    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onKickInvalidHotbar(org.bukkit.event.player.PlayerKickEvent event) {
        // Runs at MONITOR priority, and any Throwable is swallowed so the kick still proceeds.
        try {
            if (!this.isEnabled()) return;
            String reason = event.getReason();
            if (reason == null) return;
            String r = reason.toLowerCase(Locale.ROOT);
            if (!r.contains("hotbar")) return;
            // A case-insensitive match needs "hotbar" plus either "invalid" or "selection"; for
            // example, "Invalid hotbar selection" passes.
            if (!(r.contains("invalid") || r.contains("selection"))) return;
            Player p = event.getPlayer();
            debugLog(p, "kick reason=" + reason);
            if (confirmationTracker.recordAndCheck(p.getUniqueId(), getConfirmationsNeeded())) {
                flag(p, "Hotbar",
                    "sent an invalid hotbar slot selection packet (server kick: " + reason + ") - GoatClient InvalidSlot signature");
            }
        } catch (Throwable ignored) {
            // never let the check break the kick flow
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!this.isEnabled()) return;
        if (event.isCancelled()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        int rawSlot = event.getRawSlot();
        if (rawSlot < 0) return; // outside slots (throwing item, etc)

        Inventory top = event.getView().getTopInventory();
        Inventory bottom = event.getView().getBottomInventory();
        int bottomSize = bottom.getSize();
        // Outside the CRAFTING view, the player inventory counts only its storage contents. With a
        // 27-slot chest and 36 storage slots, raw slots 0 to 62 pass and 63 flags.
        if (bottom instanceof PlayerInventory playerInv && event.getView().getType() != InventoryType.CRAFTING) {
            bottomSize = playerInv.getStorageContents().length;
        }
        int totalSize = top.getSize() + bottomSize;
        if (rawSlot < totalSize) return;

        // rawSlot bigger than size means invalid inventory slot click.
        UUID id = player.getUniqueId();
        debugLog(player, "rawSlot=" + rawSlot + " totalSize=" + totalSize);
        if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
            flag(player, "clicked rawSlot=" + rawSlot + " but open inventory only has " + totalSize + " slots");
        }
    }

    public InvalidSlot(ViolationManager violationManager) {
        super("InvalidSlot", "World", violationManager);
    }
}
