package org.braretec.goatanticheat.check;

import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.data.PlayerData;

/**
 * Manages all check instances and dispatches events to them.
 */
public class CheckManager {
    
    /**
     * Iterated without locking by both dispatch methods; add checks before dispatch begins.
     */
    private final List<Check> checks = new ArrayList<>();
    private final Set<String> bypassWorlds = new CopyOnWriteArraySet<>();
    
    public void addCheck(Check check) {
        checks.add(check);
    }
    
    public List<Check> getChecks() {
        return checks;
    }

    /** Publish the current exempt-world snapshot used by the packet thread. */
    public void setBypassWorlds(Set<String> worlds) {
        // clear and addAll are separate steps, so a reader in between can briefly see a partial
        // set.
        bypassWorlds.clear();
        bypassWorlds.addAll(worlds);
    }

    private boolean isBypassWorld(Player player) {
        return bypassWorlds.contains(player.getWorld().getName());
    }
    
    /**
     * Handle player move event.
     * Updates PlayerData and notifies all checks.
     */
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        // Players in exempt worlds skip every check.
        if (isBypassWorld(player)) {
            return;
        }

        PlayerData data = DataManager.getInstance().getData(player.getUniqueId());

        // Update movement data in PlayerData
        Location to = event.getTo();
        // Recorded before any check runs and even when the teleport exemption then skips every
        // check, so the data keeps every non-exempt-world move.
        if (to != null) {
            data.recordMovement(to.getX(), to.getY(), to.getZ(),
                player.isOnGround(), player.getFallDistance(), to.getYaw(), to.getPitch());
        }

        // Notify all checks
        for (Check check : checks) {
            if (!check.isEnabled()) continue;
            // Read again for each check, so the whole loop is skipped while the player is
            // teleport-exempt.
            if (data.isTeleportExempt()) continue; // Recently teleported, skip
            check.onMove(event, data);
        }
    }
    
    /**
     * Handle packet receiving event.
     * Notifies all checks about incoming packets.
     */
    public void onPacketReceiving(PacketEvent event) {
        Player player = event.getPlayer();
        if (player == null || isBypassWorld(player)) return;
        
        PlayerData data = DataManager.getInstance().getData(player.getUniqueId());
        
        for (Check check : checks) {
            if (!check.isEnabled()) continue;
            check.onPacket(event, data);
        }
    }
    
    /**
     * Handle player quit event.
     * Clears all data for that player.
     */
    public void onPlayerQuit(UUID playerId) {
        for (Check check : checks) {
            check.clearData(playerId);
        }
        // Trackers are cleared first, then the player's data is removed.
        DataManager.getInstance().remove(playerId);
    }
}
