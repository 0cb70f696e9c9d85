// Stand-in for the ProtocolLib API (com.comphenix.protocol.events.ListeningWhitelist): the packet types a listener asked for.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ListeningWhitelist {
    public static final ListeningWhitelist EMPTY_WHITELIST = new ListeningWhitelist(ListenerPriority.LOW, Set.of());

    private final ListenerPriority priority;
    private final Set<PacketType> types;

    public ListeningWhitelist(ListenerPriority priority, Set<PacketType> types) {
        this.priority = priority;
        this.types = Collections.unmodifiableSet(new LinkedHashSet<>(types));
    }

    public ListenerPriority getPriority() { return priority; }

    public Set<PacketType> getTypes() { return types; }
}
