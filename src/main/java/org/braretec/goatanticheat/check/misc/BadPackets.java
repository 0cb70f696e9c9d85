/*
 * Inspects client movement packets for an anomalous coordinate triple and flags the player.
 * Classification happens on the packet thread. Confirmation counting and flagging run one tick
 * later in a task scheduled for the player, which can only flag when the player is not within the
 * one-second cooldown of a previous flag. clearData resets both the inherited per-player data and
 * the cooldown.
 */
package org.braretec.goatanticheat.check.misc;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.misc.badpackets.FlagCooldownTracker;
import org.braretec.goatanticheat.check.misc.badpackets.PositionAnomalyClassifier;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.violation.ViolationManager;

public class BadPackets extends Check {

    /**
     * Holds the time of each player's last flag, keyed by UUID.
     */
    private final FlagCooldownTracker flagCooldownTracker = new FlagCooldownTracker();

    public BadPackets(ViolationManager violationManager) {
        super("BadPackets", "Misc", violationManager);
    }

    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        if (!isEnabled()) return;

        PacketType type = event.getPacketType();
        if (type != PacketType.Play.Client.POSITION && type != PacketType.Play.Client.POSITION_LOOK) return;

        Player player = event.getPlayer();
        if (player == null) return;

        double x, y, z;
        // The first three double fields are taken as x, y, z; a packet whose fields cannot be read
        // is skipped silently.
        try {
            x = event.getPacket().getDoubles().read(0);
            y = event.getPacket().getDoubles().read(1);
            z = event.getPacket().getDoubles().read(2);
        } catch (Exception ex) {
            return;
        }

        String reason = PositionAnomalyClassifier.classify(x, y, z);
        // A null classification means the position is normal.
        if (reason == null) return;

        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        // The cooldown is only read here; it is written inside the scheduled task, and only when a
        // flag actually fires.
        if (flagCooldownTracker.isCoolingDown(id, now, 1_000L)) return;

        GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, () -> {
            debugLog(player, "bad packet position: " + reason);
            // A single anomaly is logged but flags only once the confirmation count reaches
            // getConfirmationsNeeded.
            if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
                // Records the packet-time timestamp captured above, not the time the task ran.
                flagCooldownTracker.recordFlag(id, now);
                flag(player, "Position", reason);
            }
        }, null, 1L);
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        flagCooldownTracker.remove(playerId);
    }
}
