// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketListenerPriority): listeners run from LOWEST to MONITOR.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    NORMAL
}
