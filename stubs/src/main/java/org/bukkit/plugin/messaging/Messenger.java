// Stand-in for the Paper/Bukkit API (org.bukkit.plugin.messaging.Messenger): incoming plug-in channel registry.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface Messenger {
    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    void unregisterIncomingPluginChannel(Plugin plugin);

    /** Hands a message a client sent on a channel to every listener registered for it. */
    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}
