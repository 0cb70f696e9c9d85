// Stand-in for the ProtocolLib API (com.comphenix.protocol.events.PacketListener).
package com.comphenix.protocol.events;

import org.bukkit.plugin.Plugin;

public interface PacketListener {
    void onPacketReceiving(PacketEvent event);

    ListeningWhitelist getReceivingWhitelist();

    Plugin getPlugin();
}
