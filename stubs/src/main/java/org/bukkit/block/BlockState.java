// Stand-in for the Paper/Bukkit API (org.bukkit.block.BlockState): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    Material getType();
    Block getBlock();
    Location getLocation();
    World getWorld();
}
