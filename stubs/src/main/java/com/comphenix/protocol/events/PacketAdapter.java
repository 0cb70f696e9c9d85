// Stand-in for the ProtocolLib API (com.comphenix.protocol.events.PacketAdapter): client types go to the receiving whitelist, server types to the sending one.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    protected Plugin plugin;
    protected ListeningWhitelist receivingWhitelist;
    /**
     * Kept but never offered to anyone: there is no getter and no onPacketSending here, while
     * ProtocolLib calls onPacketSending for these outgoing types.
     */
    protected ListeningWhitelist sendingWhitelist;

    public PacketAdapter(Plugin plugin, PacketType... types) { this(plugin, ListenerPriority.NORMAL, types); }

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this(plugin, listenerPriority, Arrays.asList(types));
    }

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, Iterable<? extends PacketType> types) {
        if (plugin == null) throw new IllegalArgumentException("plugin cannot be null");
        this.plugin = plugin;
        Set<PacketType> client = new LinkedHashSet<>();
        Set<PacketType> server = new LinkedHashSet<>();
        for (PacketType t : types) (t.isClient() ? client : server).add(t);
        this.receivingWhitelist = client.isEmpty() ? ListeningWhitelist.EMPTY_WHITELIST : new ListeningWhitelist(listenerPriority, client);
        this.sendingWhitelist = server.isEmpty() ? ListeningWhitelist.EMPTY_WHITELIST : new ListeningWhitelist(listenerPriority, server);
    }

    public void onPacketReceiving(PacketEvent event) {
        throw new IllegalStateException("Override onPacketReceiving to get notifications of received packets!");
    }

    public ListeningWhitelist getReceivingWhitelist() { return receivingWhitelist; }

    public Plugin getPlugin() { return plugin; }
}
