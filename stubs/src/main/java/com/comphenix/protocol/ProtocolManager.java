// Stand-in for the ProtocolLib API (com.comphenix.protocol.ProtocolManager).
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import org.bukkit.entity.Player;

public interface ProtocolManager {
    void addPacketListener(PacketListener listener);

    void removePacketListener(PacketListener listener);

    PacketContainer createPacket(PacketType type);

    void sendServerPacket(Player receiver, PacketContainer packet);

    /** Delivers a packet as if the client had sent it; returns the event the listeners saw. */
    PacketEvent receiveClientPacket(Player sender, PacketContainer packet);
}
