// Stand-in for the Paper/Bukkit API (org.bukkit.plugin.messaging.PluginMessageListenerRegistration).
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public final class PluginMessageListenerRegistration {
    /**
     * The messenger is stored but never exposed in this stub, unlike Bukkit, whose registration
     * also offers getMessenger and isValid.
     */
    private final Messenger messenger;
    private final Plugin plugin;
    private final String channel;
    private final PluginMessageListener listener;

    /**
     * Takes any argument without checking, unlike Bukkit, which rejects a null messenger, plugin,
     * channel or listener with IllegalArgumentException.
     */
    public PluginMessageListenerRegistration(Messenger messenger, Plugin plugin, String channel, PluginMessageListener listener) {
        this.messenger = messenger;
        this.plugin = plugin;
        this.channel = channel;
        this.listener = listener;
    }

    public String getChannel() { return channel; }
    public PluginMessageListener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
}
