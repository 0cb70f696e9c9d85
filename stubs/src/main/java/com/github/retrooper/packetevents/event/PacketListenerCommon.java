// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketListenerCommon): a registered listener with its priority.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerCommon {
    private final PacketListenerPriority priority;

    protected PacketListenerCommon(PacketListenerPriority priority) { this.priority = priority; }

    public PacketListenerPriority getPriority() { return priority; }

    public void onPacketReceive(PacketReceiveEvent event) {
    }
}
