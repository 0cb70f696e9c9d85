// Stand-in for the Paper/Bukkit API (org.bukkit.Registry): only the members the plug-in calls.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.attribute.Attribute;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Attribute> ATTRIBUTE = new SimpleRegistry<>(Attribute.values());

    /** The entry with this key, or null. */
    T get(NamespacedKey key);

    /** A fixed lookup over the given entries, keyed by {@link Keyed#getKey()}. */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();

        @SafeVarargs
        public SimpleRegistry(T... entries) {
            for (T t : entries) byKey.put(t.getKey(), t);
        }

        @Override
        public T get(NamespacedKey key) { return key == null ? null : byKey.get(key); }

        @Override
        public Iterator<T> iterator() { return byKey.values().iterator(); }
    }
}
