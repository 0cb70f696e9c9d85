// Stand-in for the Paper/Bukkit API (org.bukkit.plugin.messaging.StandardMessenger): the working Messenger the server hands out.
package org.bukkit.plugin.messaging;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StandardMessenger implements Messenger {
    public static final int MAX_CHANNEL_SIZE = 64;
    private final CopyOnWriteArrayList<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        if (plugin == null || listener == null) throw new IllegalArgumentException("Plugin and listener cannot be null");
        channel = validateAndCorrectChannel(channel);
        // A reserved channel raises IllegalArgumentException here, whereas Bukkit throws its
        // ReservedChannelException.
        if (channel.equals("minecraft:register") || channel.equals("minecraft:unregister")) {
            throw new IllegalArgumentException("Channel " + channel + " is reserved");
        }
        for (PluginMessageListenerRegistration r : incoming) {
            if (r.getPlugin() == plugin && r.getChannel().equals(channel) && r.getListener() == listener) {
                throw new IllegalArgumentException("This registration already exists");
            }
        }
        PluginMessageListenerRegistration result = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        incoming.add(result);
        return result;
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(r -> r.getPlugin() == plugin); }

    public Set<PluginMessageListenerRegistration> getIncomingChannelRegistrations(String channel) {
        String ch = validateAndCorrectChannel(channel);
        Set<PluginMessageListenerRegistration> out = new LinkedHashSet<>();
        for (PluginMessageListenerRegistration r : incoming) if (r.getChannel().equals(ch)) out.add(r);
        // The caller gets a mutable copy here, while Bukkit returns an immutable set.
        return out;
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        if (source == null || message == null) throw new IllegalArgumentException("Player source and message cannot be null");
        for (PluginMessageListenerRegistration r : getIncomingChannelRegistrations(channel)) {
            try {
                r.getListener().onPluginMessageReceived(r.getChannel(), source, message);
            } catch (Throwable t) {
                r.getPlugin().getLogger().log(Level.WARNING, "Could not pass incoming plugin message to " + r.getPlugin(), t);
            }
        }
    }

    /** Checks a channel name as Bukkit does (namespaced, lower case, at most 64 chars); legacy "BungeeCord" becomes "bungeecord:main". */
    public static String validateAndCorrectChannel(String channel) {
        if (channel == null) throw new IllegalArgumentException("Channel cannot be null");
        if (channel.equals("BungeeCord")) return "bungeecord:main";
        // An over-long name fails with plain IllegalArgumentException in this stub; Bukkit throws
        // ChannelNameTooLongException.
        if (channel.length() > MAX_CHANNEL_SIZE) throw new IllegalArgumentException("Channel must contain less than " + MAX_CHANNEL_SIZE + " characters (attempted " + channel.length() + ")");
        if (channel.indexOf(':') == -1) throw new IllegalArgumentException("Channel must contain : separator (attempted to use " + channel + ")");
        if (!channel.toLowerCase(Locale.ROOT).equals(channel)) throw new IllegalArgumentException("Channel must be entirely lowercase (attempted to use " + channel + ")");
        return channel;
    }
}
