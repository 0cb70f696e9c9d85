// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.PacketEventsAPI).
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

/**
 * Concrete here, abstract in PacketEvents.
 */
public class PacketEventsAPI<T> {
    private final EventManager eventManager = new EventManager();

    public EventManager getEventManager() { return eventManager; }
}
