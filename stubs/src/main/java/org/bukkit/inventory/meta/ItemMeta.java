// Stand-in for the Paper/Bukkit API (org.bukkit.inventory.meta.ItemMeta): only the members the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    /** A copy of the lore, or null when none. */
    List<String> getLore();
    void setLore(List<String> lore);
    void setEnchantmentGlintOverride(Boolean override);

    int getEnchantLevel(Enchantment ench);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
