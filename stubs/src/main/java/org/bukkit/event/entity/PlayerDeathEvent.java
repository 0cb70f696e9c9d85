// Stand-in for the Paper/Bukkit API (org.bukkit.event.entity.PlayerDeathEvent): shares EntityDeathEvent's HandlerList.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps the death message but, unlike Bukkit, offers no way to read or set it.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    private final String deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override public Player getEntity() { return (Player) entity; }
}
