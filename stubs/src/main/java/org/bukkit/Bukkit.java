// Stand-in for the Paper/Bukkit API (org.bukkit.Bukkit): static facade over the Server set with setServer.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private Bukkit() {}
    /**
     * Any later setServer call replaces this field, even with null, whereas Bukkit's own setServer
     * throws once a server is already set.
     */
    private static volatile Server server;

    public static Server getServer() { return server; }

    /** Sets the running server; null clears it when a stand-in server stops. */
    public static void setServer(Server server) { Bukkit.server = server; }

    /**
     * Bukkit's own facade reads the field directly, so with no server it fails with a
     * NullPointerException, not this IllegalStateException.
     */
    private static Server server() {
        Server s = server;
        if (s == null) throw new IllegalStateException("No server is running");
        return s;
    }

    /**
     * With no server this falls back to the JDK logger named Minecraft, a fallback Bukkit's
     * getLogger lacks.
     */
    public static Logger getLogger() { return server != null ? server.getLogger() : Logger.getLogger("Minecraft"); }
    public static BukkitScheduler getScheduler() { return server().getScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server().getGlobalRegionScheduler(); }
    public static PluginManager getPluginManager() { return server().getPluginManager(); }
    public static int broadcastMessage(String message) { return server().broadcastMessage(message); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server().dispatchCommand(sender, commandLine); }
    public static ConsoleCommandSender getConsoleSender() { return server().getConsoleSender(); }
    public static Entity getEntity(UUID uuid) { return server().getEntity(uuid); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server().getOfflinePlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server().getOfflinePlayer(id); }
    public static Collection<? extends Player> getOnlinePlayers() { return server().getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server().getPlayer(id); }
    public static Player getPlayer(String name) { return server().getPlayer(name); }
    public static Player getPlayerExact(String name) { return server().getPlayerExact(name); }
    public static World getWorld(String name) { return server().getWorld(name); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server().createInventory(owner, size, title);
    }
}
