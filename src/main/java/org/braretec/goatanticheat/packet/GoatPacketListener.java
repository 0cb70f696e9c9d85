/*
 * Copies client packets from PacketEvents into the sender's PlayerData, which it gets from
 * DataManager. Yaw and pitch come from rotation and position-and-rotation packets, and dig, block
 * placement and use-item packets are stored as action markers. Every Throwable is caught inside
 * the listener, so packet handling never passes an exception back to PacketEvents. Only the first
 * failure is logged.
 */
package org.braretec.goatanticheat.packet;

import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerRotation;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.data.PlayerData;

public final class GoatPacketListener implements PacketListener {

    /** Chỉ cảnh báo lần đầu thay vì spam log mỗi packet. */
    private volatile boolean warnedOnce = false;

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        try {
            onPacketReceive0(event);
        } catch (Throwable t) {
            // The flag is set before logging, so later failures on any packet are dropped silently
            // and this listener keeps running.
            if (!warnedOnce) {
                warnedOnce = true;
                GoatAntiCheat.getInstance().getLogger().warning(
                        "[GoatAC] GoatPacketListener loi (co the lech version PacketEvents voi pom.xml)"
                        + " - TAT ghi packet history de khong spam log moi goi tin. Loi: " + t);
            }
        }
    }

    private void onPacketReceive0(PacketReceiveEvent event) {
        Player player;
        // Packets whose sender cannot be resolved, because getPlayer throws or returns null, are
        // ignored rather than counted as a failure.
        try {
            player = event.getPlayer();
        } catch (Throwable t) {
            return;
        }
        if (player == null) return;

        PacketTypeCommon type = event.getPacketType();

        // Packet types are compared by reference, and any type not matched in this chain is
        // ignored.
        if (type == PacketType.Play.Client.PLAYER_ROTATION) {
            WrapperPlayClientPlayerRotation wrapper = new WrapperPlayClientPlayerRotation(event);
            recordRotation(player, wrapper.getYaw(), wrapper.getPitch());

        } else if (type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION) {
            WrapperPlayClientPlayerPositionAndRotation wrapper = new WrapperPlayClientPlayerPositionAndRotation(event);
            recordRotation(player, wrapper.getYaw(), wrapper.getPitch());

        } else if (type == PacketType.Play.Client.PLAYER_DIGGING) {
            recordAction(player, PlayerData.PacketActionType.DIG);

        } else if (type == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
            recordAction(player, PlayerData.PacketActionType.BLOCK_PLACEMENT);

        } else if (type == PacketType.Play.Client.USE_ITEM) {
            recordAction(player, PlayerData.PacketActionType.USE_ITEM);
        }
    }

    private void recordRotation(Player player, float yaw, float pitch) {
        // If getData returned null, the call below would throw, and the outer catch would turn
        // that into the one-time warning.
        PlayerData data = DataManager.getInstance().getData(player.getUniqueId());
        data.recordPacketRotation(yaw, pitch);
    }

    private void recordAction(Player player, PlayerData.PacketActionType type) {
        PlayerData data = DataManager.getInstance().getData(player.getUniqueId());
        data.recordPacketAction(type);
    }
}
