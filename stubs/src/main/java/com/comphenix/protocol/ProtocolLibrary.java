// Stand-in for the ProtocolLib API (com.comphenix.protocol.ProtocolLibrary): holds the one working ProtocolManager.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import java.util.function.BiConsumer;
import org.bukkit.entity.Player;

public final class ProtocolLibrary {

    private ProtocolLibrary() {}
    private static final DefaultProtocolManager MANAGER = new DefaultProtocolManager();

    public static ProtocolManager getProtocolManager() { return MANAGER; }

    /** Where sendServerPacket hands packets (the stand-in server installs it); null drops them. */
    public static void setServerPacketSink(BiConsumer<Player, PacketContainer> sink) { MANAGER.sink = sink; }

    /** Forgets every listener and the sink (when a stand-in server stops). */
    public static void reset() {
        MANAGER.listeners.clear();
        MANAGER.sink = null;
    }
}
