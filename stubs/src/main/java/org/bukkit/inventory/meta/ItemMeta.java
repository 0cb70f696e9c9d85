// Stand-in for the Paper/Bukkit API (org.bukkit.inventory.meta.ItemMeta): only the members the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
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
    boolean hasEnchantmentGlintOverride();
    Boolean getEnchantmentGlintOverride();
    void setEnchantmentGlintOverride(Boolean override);

    boolean hasEnchants();
    boolean hasEnchant(Enchantment ench);
    int getEnchantLevel(Enchantment ench);
    /** A copy of the enchantments. */
    Map<Enchantment, Integer> getEnchants();
    /** Adds the enchantment; false when refused (level out of range without ignoreLevelRestriction). */
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    boolean removeEnchant(Enchantment ench);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
