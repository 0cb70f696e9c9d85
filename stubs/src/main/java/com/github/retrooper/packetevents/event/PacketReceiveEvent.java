// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketReceiveEvent): a received packet with the player and its rotation fields.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public class PacketReceiveEvent {
    private final Object player;
    private final PacketTypeCommon packetType;
    private final float yaw;
    private final float pitch;

    public PacketReceiveEvent(Object player, PacketTypeCommon packetType, float yaw, float pitch) {
        this.player = player;
        this.packetType = packetType;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() { return (T) player; }

    public PacketTypeCommon getPacketType() { return packetType; }

    /** Raw rotation fields, read by the packet wrappers. */
    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }
}
