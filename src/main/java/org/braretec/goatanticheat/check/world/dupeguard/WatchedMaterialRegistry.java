package org.braretec.goatanticheat.check.world.dupeguard;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.braretec.goatanticheat.config.ConfigManager;

/**
 * Resolves the DupeGuard watched high-value item set (config-declared
 * with a default fallback) and counts watched items inside an inventory, plus the
 * real-container classifier.
 */
public final class WatchedMaterialRegistry {

    private WatchedMaterialRegistry() {}

    /** The watched high-value items — config-declared with a default fallback set. */
    public static Set<Material> watchedMaterials() {
        // Config is read on every call, and each call returns a new set.
        List<String> names = ConfigManager.getInstance().getConfig()
                .getStringList("checks.DupeGuard.watched_items");
        Set<Material> out = new HashSet<>();
        // Defaults apply only when the list is empty or absent. A list of only unknown names
        // yields an empty set and watches nothing.
        if (names.isEmpty()) {
            out.add(Material.NETHERITE_INGOT);
            out.add(Material.NETHER_STAR);
            out.add(Material.DIAMOND);
            out.add(Material.EMERALD);
            out.add(Material.TOTEM_OF_UNDYING);
            out.add(Material.ELYTRA);
            out.add(Material.ENCHANTED_GOLDEN_APPLE);
            return out;
        }
        for (String n : names) {
            // Names are trimmed and uppercased, so " diamond " resolves. Unknown names are skipped
            // without error.
            try { out.add(Material.valueOf(n.trim().toUpperCase(Locale.ROOT))); }
            catch (Throwable ignored) {}
        }
        return out;
    }

    /** Count watched-material units across a content array. */
    public static int countIn(ItemStack[] contents, Set<Material> watched) {
        int total = 0;
        // Null contents count as zero. Counting is by units, so a full stack of 64 adds 64.
        if (contents == null) return 0;
        for (ItemStack stack : contents) {
            if (stack == null) continue;
            if (watched.contains(stack.getType())) total += stack.getAmount();
        }
        return total;
    }

    /** Whether an inventory is a real container (ender chest, block container
     * or double chest). */
    public static boolean realContainer(Inventory inv) {
        try {
            if (inv.getType() == InventoryType.ENDER_CHEST) return true;
            Object h = inv.getHolder(false);
            // Only block containers and double chests qualify. Other holders, including entities
            // or none, return false.
            return h instanceof Container || h instanceof DoubleChest;
        } catch (Throwable t) {
            // Any failure classifies the inventory as not a real container.
            return false;
        }
    }
}
