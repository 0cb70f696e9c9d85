// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Entity): only the members the plug-in calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Bukkit's Entity also extends Metadatable, Nameable and PersistentDataHolder, among others; this
 * stub extends only CommandSender.
 */
public interface Entity extends CommandSender {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    int getEntityId();
    EntityType getType();
    Pose getPose();

    BoundingBox getBoundingBox();
    double getHeight();

    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean isOnGround();
    float getFallDistance();
    boolean isInWater();
    boolean isInLava();
    int getTicksLived();

    boolean teleport(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location);

    void remove();
    boolean isValid();
    boolean isDead();

    List<Entity> getNearbyEntities(double x, double y, double z);
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    Entity getVehicle();
    boolean leaveVehicle();
    boolean isInsideVehicle();

    EntityScheduler getScheduler();
}
