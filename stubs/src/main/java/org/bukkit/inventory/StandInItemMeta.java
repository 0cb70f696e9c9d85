// Stand-in for the Paper/Bukkit API (the ItemMeta implementation an org.bukkit.inventory.ItemStack hands out).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Display name, lore, glint override, enchantments and a data container; {@link #clone()} is deep. */
final class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Boolean glint;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private StandInDataContainer data = new StandInDataContainer();

    boolean isEmpty() {
        return displayName == null && lore == null && glint == null && enchants.isEmpty() && data.isEmpty();
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }

    @Override public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta m = (StandInItemMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.enchants = new LinkedHashMap<>(enchants);
            m.data = data.copy();
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(glint, m.glint) && enchants.equals(m.enchants) && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, glint, enchants, data); }

    @Override
    public String toString() {
        // Unlike Bukkit's item meta, whose text includes its persistent data, this string leaves
        // out the data container.
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", glint=" + glint + ", enchants=" + enchants + "}";
    }
}
