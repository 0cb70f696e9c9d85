// Stand-in server for the Paper host: an installed plug-in the host offers (ProtocolLib, packetevents, floodgate) so getPlugin(name) finds it.
package standin.server;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/** No code of its own: the API it stands for lives in the stand-in API classes (ProtocolLibrary, PacketEvents, FloodgateApi). */
final class HostPlugin implements Plugin {

    private final ServerImpl server;
    private final PluginDescriptionFile description;
    private Logger logger;
    private boolean enabled;

    HostPlugin(ServerImpl server, String name, String version) {
        this.server = server;
        this.description = new PluginDescriptionFile(name, version, HostPlugin.class.getName());
    }

    @Override public File getDataFolder() { return new File(server.workDir(), "plugins/" + getName()); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public InputStream getResource(String filename) { return null; }
    @Override public void saveResource(String resourcePath, boolean replace) {
        throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
    }
    @Override public Server getServer() { return server; }
    @Override public String getName() { return description.getName(); }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void onLoad() { }
    @Override public void onEnable() { enabled = true; }
    @Override public void onDisable() { enabled = false; }

    @Override
    public synchronized Logger getLogger() {
        if (logger == null) logger = new PluginLogger(this);
        return logger;
    }
}
