/*
 * Flags rotation values a real client cannot produce, from two sources. Incoming look packets are
 * read through ProtocolLib and classified by packetRotationAnomalyTracker; an anomaly is confirmed
 * and flagged one tick later on the player's entity thread. Move events are tested directly for
 * NaN or infinite yaw or pitch and for pitch beyond ±90.01. Both paths record into the same
 * per-player confirmationTracker, so hits from either count toward one threshold.
 */
package org.braretec.goatanticheat.check.misc;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Detects invalid or impossible rotation data (NaN, Infinity, or out-of-bounds pitch/yaw).
 */
public class InvalidRotation extends Check {

    public InvalidRotation(ViolationManager violationManager) {
        super("InvalidRotation", "Misc", violationManager);
    }

    private final org.braretec.goatanticheat.check.misc.invalidrotation.PacketRotationAnomalyTracker packetRotationAnomalyTracker
            = new org.braretec.goatanticheat.check.misc.invalidrotation.PacketRotationAnomalyTracker();

    @Override
    public void onPacket(com.comphenix.protocol.events.PacketEvent event, PlayerData data) {
        if (!isEnabled()) return;
        com.comphenix.protocol.PacketType type = event.getPacketType();

        // Read rotation straight off incoming look packets, before the server turns
        // them into a PlayerMoveEvent.
        if (type != com.comphenix.protocol.PacketType.Play.Client.LOOK
                && type != com.comphenix.protocol.PacketType.Play.Client.POSITION_LOOK) return;

        org.bukkit.entity.Player player = event.getPlayer();
        if (player == null) return;

        // Yaw and pitch are taken as the packet's first and second float fields; any read failure
        // drops the packet without flagging.
        float yaw, pitch;
        try {
            yaw = event.getPacket().getFloat().read(0);
            pitch = event.getPacket().getFloat().read(1);
        } catch (Exception ignored) {
            return;
        }

        java.util.UUID id = player.getUniqueId();
        // A null reason means the tracker found nothing anomalous, so nothing is scheduled.
        String reason = packetRotationAnomalyTracker.recordAndClassify(id, yaw, pitch);
        if (reason == null) return;

        // Confirm and flag on the player's entity thread, one tick later.
        org.braretec.goatanticheat.scheduler.GoatSchedulerProvider.get().runEntityTask(
                org.braretec.goatanticheat.core.GoatAntiCheat.getInstance(), player, () -> {
            debugLog(player, "packet rotation invalid: " + reason);
            // Runs inside the scheduled task, so the confirmation is counted one tick after the
            // packet arrived.
            if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded()))
                flag(player, "Packet", reason);
        }, null, 1L);
    }

    @Override
    public void clearData(java.util.UUID playerId) {
        super.clearData(playerId);
        packetRotationAnomalyTracker.remove(playerId);
    }



    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        if (event.getTo() == null) return;
        float yaw = event.getTo().getYaw();
        float pitch = event.getTo().getPitch();
        // Any finite yaw passes; pitch gets 0.01 degrees of slack past ±90, so 90.005 passes and
        // 90.02 is invalid.
        boolean invalid = Float.isNaN(yaw) || Float.isInfinite(yaw)
                || Float.isNaN(pitch) || Float.isInfinite(pitch)
                || pitch < -90.01f || pitch > 90.01f;
        if (!invalid) return;
        java.util.UUID id = player.getUniqueId();
        debugLog(player, "invalid rotation yaw=" + yaw + " pitch=" + pitch);
        // Counts through the same confirmations as the packet path, so a packet anomaly followed
        // by an invalid move can reach the threshold together.
        if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded()))
            flag(player, "invalid rotation yaw=" + yaw + " pitch=" + pitch
                    + " (outside physically possible client range)");
    }
}
