// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerRotation).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

public class WrapperPlayClientPlayerRotation {
    private final float yaw;
    private final float pitch;

    /**
     * Copies yaw and pitch from the event's fields instead of decoding a packet.
     */
    public WrapperPlayClientPlayerRotation(PacketReceiveEvent event) {
        this.yaw = event.getYaw();
        this.pitch = event.getPitch();
    }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }
}
