// Stand-in for the Paper/Bukkit API (org.bukkit.inventory.meta.CrossbowMeta): only the members the plug-in calls.
package org.bukkit.inventory.meta;

public interface CrossbowMeta extends ItemMeta {
    boolean hasChargedProjectiles();
}
