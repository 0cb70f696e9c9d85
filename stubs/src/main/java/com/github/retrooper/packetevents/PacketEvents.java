// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.PacketEvents): holder of the one API instance.
package com.github.retrooper.packetevents;

public final class PacketEvents {

    private PacketEvents() {}
    private static volatile PacketEventsAPI<?> api = new PacketEventsAPI<>();

    public static PacketEventsAPI<?> getAPI() { return api; }
}
