// Stand-in for the Paper/Bukkit API (org.bukkit.World): only the members the plug-in calls.
package org.bukkit;

import java.util.List;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    boolean isChunkLoaded(int x, int z);

    List<Entity> getEntities();
    List<Player> getPlayers();
    <T extends Entity> T spawn(Location location, Class<T> clazz);
    Item dropItemNaturally(Location location, ItemStack item);
    LightningStrike strikeLightningEffect(Location loc);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                  FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);
    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance,
                                    Predicate<? super Entity> filter);

    void spawnParticle(Particle particle, Location location, int count);
    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);
    void playSound(Location location, Sound sound, float volume, float pitch);

    /**
     * Bukkit's Environment also has THE_END and per-constant ids, absent here.
     */
    enum Environment {
        NORMAL, NETHER, CUSTOM
    }
}
