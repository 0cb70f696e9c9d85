// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Player): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.Set;
import org.bukkit.Input;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    boolean getAllowFlight();
    boolean isFlying();
    boolean isSneaking();
    boolean isSprinting();
    int getPing();
    float getWalkSpeed();
    Input getCurrentInput();
    Set<String> getListeningPluginChannels();

    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);

    void kickPlayer(String message);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}
