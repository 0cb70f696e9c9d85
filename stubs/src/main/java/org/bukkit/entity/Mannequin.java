// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Mannequin): only the members the plug-in calls.
package org.bukkit.entity;

public interface Mannequin extends LivingEntity {
    boolean isImmovable();
    void setImmovable(boolean immovable);
}
