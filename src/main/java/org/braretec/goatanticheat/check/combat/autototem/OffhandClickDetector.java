package org.braretec.goatanticheat.check.combat.autototem;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Detecção de refill via eventos de inventário do servidor.
 *
 * COBERTURA:
 * - Drag de totem para o slot de offhand.
 * - Click no slot de offhand (slot 40) do inventário do jogador.
 */
public final class OffhandClickDetector {

    /**
     * This is the index in the player inventory's own numbering. Raw view slots differ, hence
     * convertSlot for drags.
     */
    public static final int OFFHAND_SLOT = 40;

    private OffhandClickDetector() {}

    /**
     * Verifica se um InventoryClickEvent é um clique no slot 40 do inventário do jogador.
     * Shift-clicks não contam.
     */
    public static boolean isOffhandDestination(InventoryClickEvent event) {
        // Shift-clicks são ignorados para reduzir falsos positivos.
        if (event.isShiftClick()) {
            return false;
        }

        // A click outside the window has no clicked inventory, fails instanceof and returns false,
        // as do clicks in an open container's top inventory.
        if (event.getClickedInventory() instanceof PlayerInventory) {
            // getSlot is relative to the clicked inventory. The item type is not checked here,
            // unlike drags.
            return event.getSlot() == OFFHAND_SLOT;
        }
        return false;
    }

    /**
     * Verifica se um InventoryDragEvent coloca um totem em offhand.
     */
    public static boolean isDragIntoOffhand(InventoryDragEvent event) {
        InventoryView view = event.getView();
        // True if any dragged slot puts a totem in the offhand. Slots receiving other items are
        // ignored.
        return event.getNewItems().entrySet().stream().anyMatch(e -> {
            int rawSlot = e.getKey();
            ItemStack item = e.getValue();
            if (item != null && item.getType() == Material.TOTEM_OF_UNDYING) {
                if (view.getInventory(rawSlot) instanceof PlayerInventory) {
                    // The raw view slot is converted to player inventory numbering before
                    // comparing.
                    return view.convertSlot(rawSlot) == OFFHAND_SLOT;
                }
            }
            return false;
        });
    }
}
