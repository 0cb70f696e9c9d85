// Stand-in for the ProtocolLib API (com.comphenix.protocol.events.PacketContainer): a packet's typed fields, each kind in its own modifier.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.MovingObjectPositionBlock;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PacketContainer {
    private final PacketType type;
    private final Map<String, StructureModifier<?>> fields = new ConcurrentHashMap<>();

    public PacketContainer(PacketType type) { this.type = type; }

    public PacketType getType() { return type; }

    @SuppressWarnings("unchecked")
    private <T> StructureModifier<T> modifier(String kind, T defaultValue) {
        // Each kind starts as an empty modifier on first use, so any index can be written, whereas
        // ProtocolLib's modifiers cover only the packet's real fields.
        return (StructureModifier<T>) fields.computeIfAbsent(kind, k -> new StructureModifier<>(defaultValue));
    }

    public StructureModifier<Integer> getIntegers() { return modifier("int", 0); }
    public StructureModifier<Double> getDoubles() { return modifier("double", 0.0); }
    public StructureModifier<Float> getFloat() { return modifier("float", 0f); }
    public StructureModifier<Boolean> getBooleans() { return modifier("boolean", false); }
    public StructureModifier<WrappedEnumEntityUseAction> getEnumEntityUseActions() { return modifier("useAction", null); }
    public StructureModifier<MovingObjectPositionBlock> getMovingBlockPositions() { return modifier("movingBlockPosition", null); }

    public <T> StructureModifier<T> getSpecificModifier(Class<T> fieldType) { return modifier("class:" + fieldType.getName(), null); }

    @Override
    public String toString() { return "PacketContainer[type=" + type + "]"; }
}
