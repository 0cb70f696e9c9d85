// Stand-in for the Paper/Bukkit API (org.bukkit.command.CommandSender): an adventure Audience with chat, name and op/permission state.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String name);
}
