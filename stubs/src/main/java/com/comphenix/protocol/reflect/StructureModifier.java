// Stand-in for the ProtocolLib API (com.comphenix.protocol.reflect.StructureModifier): indexed fields of one kind; unwritten slots read as the kind's default.
package com.comphenix.protocol.reflect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StructureModifier<T> {
    private final List<T> values = Collections.synchronizedList(new ArrayList<>());
    private final T defaultValue;

    public StructureModifier(T defaultValue) { this.defaultValue = defaultValue; }

    /**
     * Unlike ProtocolLib, which throws FieldAccessException past the packet's fields, an unwritten
     * slot reads as the default here.
     */
    public T read(int fieldIndex) {
        if (fieldIndex < 0) throw new IndexOutOfBoundsException("Field index cannot be negative: " + fieldIndex);
        synchronized (values) {
            T v = fieldIndex < values.size() ? values.get(fieldIndex) : null;
            return v == null ? defaultValue : v;
        }
    }

    public StructureModifier<T> write(int fieldIndex, T value) {
        if (fieldIndex < 0) throw new IndexOutOfBoundsException("Field index cannot be negative: " + fieldIndex);
        synchronized (values) {
            while (values.size() <= fieldIndex) values.add(null);
            values.set(fieldIndex, value);
        }
        return this;
    }
}
