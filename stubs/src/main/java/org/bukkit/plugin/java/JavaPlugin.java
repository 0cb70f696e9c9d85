// Stand-in for the Paper/Bukkit API (org.bukkit.plugin.java.JavaPlugin): a plug-in's main class, initialised by the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {
    private boolean enabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    /**
     * Unlike Bukkit's JavaPlugin, whose constructor throws unless a plug-in class loader loaded
     * the class, this constructor accepts any caller.
     */
    public JavaPlugin() {
    }

    /** Called by the server right after construction, before onLoad. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader != null ? classLoader : getClass().getClassLoader();
        this.logger = null;
        this.commands.clear();
    }

    public final File getDataFolder() { return dataFolder; }

    public final PluginDescriptionFile getDescription() { return description; }

    public final Server getServer() { return server != null ? server : Bukkit.getServer(); }

    public final String getName() { return description.getName(); }

    protected final ClassLoader getClassLoader() { return classLoader != null ? classLoader : getClass().getClassLoader(); }

    public Logger getLogger() {
        if (logger == null) logger = new PluginLogger(this);
        return logger;
    }

    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = getClassLoader().getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + getName());
            File outDir = outFile.getParentFile();
            if (outDir != null) outDir.mkdirs();
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                getLogger().log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /** The command (or alias) declared in plugin.yml, one cached instance per command; null if not declared. */
    public PluginCommand getCommand(String name) {
        // Bukkit resolves the name through the server's command map, also trying the plug-in-name
        // prefix, and returns the command only if this plug-in owns it. This stub reads the
        // commands in plugin.yml directly and caches one PluginCommand per command name, so it
        // never consults the server.
        String alias = name.toLowerCase(Locale.ENGLISH);
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            String cmdName = e.getKey();
            Object aliases = e.getValue().get("aliases");
            boolean match = cmdName.equalsIgnoreCase(alias)
                    || (aliases instanceof List<?> l && l.stream().anyMatch(a -> String.valueOf(a).equalsIgnoreCase(alias)))
                    || (aliases instanceof String s && s.equalsIgnoreCase(alias));
            if (match) return commands.computeIfAbsent(cmdName.toLowerCase(Locale.ENGLISH), k -> PluginCommand.fromDescription(cmdName, e.getValue(), this));
        }
        return null;
    }

    public final boolean isEnabled() { return enabled; }

    /** Switches the plug-in on or off, calling onEnable/onDisable on a change. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String toString() { return description == null ? getClass().getName() : description.getFullName(); }
}
