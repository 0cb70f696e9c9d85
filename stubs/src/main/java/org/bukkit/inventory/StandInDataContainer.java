// Stand-in for the Paper/Bukkit API (a PersistentDataContainer implementation behind org.bukkit.inventory.meta.ItemMeta).
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Map of key to primitive value; values of another primitive type than asked for are refused. */
final class StandInDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    StandInDataContainer copy() {
        StandInDataContainer c = new StandInDataContainer();
        values.forEach((k, v) -> c.values.put(k, copyValue(v)));
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof byte[] a) return a.clone();
        if (v instanceof int[] a) return a.clone();
        if (v instanceof long[] a) return a.clone();
        return v;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        // Unlike Bukkit, which turns the value into its primitive form with the type's toPrimitive
        // before storing it, this stub stores the value itself and refuses any value that is not
        // already of the primitive class.
        if (!type.getPrimitiveType().isInstance(value)) throw new IllegalArgumentException("Value is not a " + type.getPrimitiveType().getSimpleName());
        values.put(key, copyValue(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag " + key + " is a " + v.getClass().getSimpleName()
                    + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.getComplexType().cast(copyValue(v));
    }

    public boolean isEmpty() { return values.isEmpty(); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInDataContainer c) || !c.values.keySet().equals(values.keySet())) return false;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            if (!Objects.deepEquals(e.getValue(), c.values.get(e.getKey()))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        return h;
    }
}
