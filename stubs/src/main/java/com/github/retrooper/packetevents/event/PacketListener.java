// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketListener).
package com.github.retrooper.packetevents.event;

public interface PacketListener {
    default void onPacketReceive(PacketReceiveEvent event) {
    }
}
