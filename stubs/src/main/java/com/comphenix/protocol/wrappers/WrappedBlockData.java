// Stand-in for the ProtocolLib API (com.comphenix.protocol.wrappers.WrappedBlockData): a block state carried by a packet.
package com.comphenix.protocol.wrappers;

import org.bukkit.Material;

public class WrappedBlockData {
    private final Material type;
    private final int data;

    private WrappedBlockData(Material type, int data) {
        this.type = type;
        this.data = data;
    }

    public static WrappedBlockData createData(Material type) { return new WrappedBlockData(type, 0); }

    public Material getType() { return type; }

    @Override
    public String toString() { return "WrappedBlockData[type=" + type + "]"; }
}
