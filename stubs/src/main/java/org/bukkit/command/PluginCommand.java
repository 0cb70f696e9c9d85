// Stand-in for the Paper/Bukkit API (org.bukkit.command.PluginCommand): a plugin.yml command routed to its executor and tab completer.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        // Bukkit's constructor also makes the owning plugin the executor; here it stays null, so
        // execute returns false until setExecutor is called.
        this.usageMessage = "";
    }

    /** Builds the command from its plugin.yml entry (description, usage, aliases, permission, permission-message). */
    public static PluginCommand fromDescription(String name, Map<String, Object> props, Plugin owner) {
        PluginCommand cmd = new PluginCommand(name, owner);
        if (props.get("description") != null) cmd.setDescription(props.get("description").toString());
        if (props.get("usage") != null) cmd.setUsage(props.get("usage").toString());
        List<String> aliases = new ArrayList<>();
        Object a = props.get("aliases");
        if (a instanceof List<?> l) for (Object o : l) aliases.add(String.valueOf(o));
        else if (a != null) aliases.add(a.toString());
        cmd.setAliases(aliases);
        if (props.get("permission") != null) cmd.setPermission(props.get("permission").toString());
        if (props.get("permission-message") != null) cmd.setPermissionMessage(props.get("permission-message").toString());
        return cmd;
    }

    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            // Bukkit throws CommandException here, not IllegalStateException.
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            // Bukkit wraps the failure in CommandException and rethrows it instead of logging,
            // messaging the sender and returning false.
            owningPlugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLabel + "' in plugin " + owningPlugin.getName(), ex);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        try {
            if (completer != null) completions = completer.onTabComplete(sender, this, alias, args);
            if (completions == null && executor instanceof TabCompleter tc) completions = tc.onTabComplete(sender, this, alias, args);
        } catch (Throwable ex) {
            // Bukkit rethrows here as well.
            owningPlugin.getLogger().log(Level.SEVERE, "Unhandled exception during tab completion for command '/" + alias + "' in plugin " + owningPlugin.getName(), ex);
            return List.of();
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public Plugin getPlugin() { return owningPlugin; }
}
