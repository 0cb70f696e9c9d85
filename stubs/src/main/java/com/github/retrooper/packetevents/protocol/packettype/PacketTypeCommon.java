// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon).
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
