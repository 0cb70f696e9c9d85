// Stand-in for the Paper/Bukkit API (org.bukkit.OfflinePlayer): only the members the plug-in calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    /** The online player, or null when offline. */
    Player getPlayer();
    boolean isOnline();
}
