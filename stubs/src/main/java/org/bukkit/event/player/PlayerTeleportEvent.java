// Stand-in for the Paper/Bukkit API (org.bukkit.event.player.PlayerTeleportEvent): own HandlerList, so move handlers do not see it.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private static final HandlerList handlers = new HandlerList();
    private TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() { return cause; }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }

    /**
     * Only five causes here; Bukkit's TeleportCause also has NETHER_PORTAL, END_PORTAL, SPECTATE
     * and others.
     */
    public enum TeleportCause {
        ENDER_PEARL, COMMAND, PLUGIN, CHORUS_FRUIT, UNKNOWN
    }
}
