// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.EventManager): listener registry, called in priority order.
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventManager {
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority) {
        // Only the receive callback is forwarded, whereas PacketEvents wraps a listener so that
        // its other callbacks reach it too.
        PacketListenerCommon common = new PacketListenerCommon(priority) {
            @Override
            public void onPacketReceive(PacketReceiveEvent event) { listener.onPacketReceive(event); }
        };
        return registerListener(common);
    }

    public synchronized PacketListenerCommon registerListener(PacketListenerCommon listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparingInt(l -> l.getPriority().ordinal()));
        return listener;
    }

    public void unregisterAllListeners() { listeners.clear(); }

    /** Hands a received packet to every listener, LOWEST first; a listener that throws is logged. */
    public void callEvent(PacketReceiveEvent event) {
        for (PacketListenerCommon l : listeners) {
            try {
                l.onPacketReceive(event);
            } catch (Throwable t) {
                Logger.getLogger("packetevents").log(Level.WARNING, "PacketEvents caught an unhandled exception while calling your listener.", t);
            }
        }
    }
}
