// Stand-in for the ProtocolLib API (com.comphenix.protocol.events.PacketEvent): one packet on its way, with its player.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import java.util.EventObject;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PacketEvent extends EventObject implements Cancellable {
    private final transient PacketContainer packet;
    private final transient Player player;
    /**
     * Only fromClient sets this, always to false, and nothing reads it, unlike ProtocolLib, whose
     * isServerPacket reports the direction.
     */
    private final boolean serverPacket;
    private boolean cancel;

    private PacketEvent(Object source, PacketContainer packet, Player player, boolean serverPacket) {
        super(source);
        this.packet = packet;
        this.player = player;
        this.serverPacket = serverPacket;
    }

    public static PacketEvent fromClient(Object source, PacketContainer packet, Player client) {
        return new PacketEvent(source, packet, client, false);
    }

    public PacketContainer getPacket() { return packet; }
    public PacketType getPacketType() { return packet.getType(); }
    public Player getPlayer() { return player; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
