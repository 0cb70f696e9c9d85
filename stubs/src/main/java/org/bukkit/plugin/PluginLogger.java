// Stand-in for the Paper/Bukkit API (org.bukkit.plugin.PluginLogger): a plug-in's logger, "[Name] " prefixed, under the server's logger.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getName(), null);
        this.prefix = "[" + context.getName() + "] ";
        setParent(context.getServer() != null ? context.getServer().getLogger() : Bukkit.getLogger());
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(prefix + logRecord.getMessage());
        super.log(logRecord);
    }
}
