// Stand-in for the ProtocolLib API: the working ProtocolManager behind ProtocolLibrary (listeners filtered by their declared packet types).
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class DefaultProtocolManager implements ProtocolManager {
    final List<PacketListener> listeners = new CopyOnWriteArrayList<>();
    volatile BiConsumer<Player, PacketContainer> sink;

    public void addPacketListener(PacketListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener cannot be null");
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removePacketListener(PacketListener listener) { listeners.remove(listener); }

    public PacketContainer createPacket(PacketType type) { return new PacketContainer(type); }

    /**
     * Unlike ProtocolLib, which writes the packet to the player's connection, this stub only
     * passes it to the installed sink.
     */
    public void sendServerPacket(Player receiver, PacketContainer packet) {
        BiConsumer<Player, PacketContainer> s = sink;
        if (s != null) s.accept(receiver, packet);
    }

    /**
     * ProtocolLib's version returns nothing; here the event comes back so callers can read its
     * cancel flag.
     */
    public PacketEvent receiveClientPacket(Player sender, PacketContainer packet) {
        PacketEvent event = PacketEvent.fromClient(this, packet, sender);
        List<PacketListener> targets = new ArrayList<>();
        for (PacketListener l : listeners) {
            if (l.getReceivingWhitelist().getTypes().contains(packet.getType())) targets.add(l);
        }
        targets.sort(Comparator.comparingInt((PacketListener l) -> l.getReceivingWhitelist().getPriority().ordinal()));
        for (PacketListener l : targets) {
            try {
                l.onPacketReceiving(event);
            } catch (Throwable t) {
                Plugin p = l.getPlugin();
                if (p != null) p.getLogger().log(Level.SEVERE, "Unhandled exception occurred in onPacketReceiving(PacketEvent) for " + p.getName(), t);
            }
        }
        return event;
    }
}
