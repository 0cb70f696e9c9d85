// Stand-in server for the Paper host: the state every entity shares (position, box by type, velocity, vehicle, scheduler).
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pose;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class EntityImpl implements Entity {

    protected WorldImpl world;
    protected final ServerImpl server;
    private final int id;
    private final UUID uuid;
    private final EntityType type;
    private final double width, height;
    protected Location location;
    protected Vector velocity = new Vector(0, 0, 0);
    protected boolean onGround;
    protected float fallDistance;
    private final long spawnTick;
    protected boolean removed, dead;
    private final List<Entity> passengers = new ArrayList<>();
    private EntityImpl vehicle;
    private final EntitySchedulerImpl scheduler = new EntitySchedulerImpl(this);

    public EntityImpl(WorldImpl world, EntityType type, Location location, UUID uuid, double width, double height) {
        this.world = world;
        this.server = world.server();
        this.id = server.nextEntityId();
        this.uuid = uuid;
        this.type = type;
        this.width = width;
        this.height = height;
        this.location = location.clone();
        this.location.setWorld(world);
        this.spawnTick = server.currentTick();
        world.add(this);
    }

    static String xyz(Location l) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", l.getX(), l.getY(), l.getZ());
    }

    /** Once per server tick. */
    void tick() { }

    // ---------------------------------------------------------------- CommandSender (entities other than players ignore messages)

    @Override public void sendMessage(String message) { }
    @Override public String getName() {
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }
    @Override public boolean isOp() { return false; }
    @Override public boolean hasPermission(String name) { return false; }

    // ---------------------------------------------------------------- Entity

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return world; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getEntityId() { return id; }
    @Override public EntityType getType() { return type; }
    /**
     * Always STANDING in this stub, whereas Paper reports the entity's current pose, such as
     * sneaking or swimming.
     */
    @Override public Pose getPose() { return Pose.STANDING; }
    @Override public double getHeight() { return height; }
    public double getWidth() { return width; }

    /** World box: width × height, centred on x/z, from the feet up. */
    @Override
    public BoundingBox getBoundingBox() {
        double w = getWidth() / 2, h = getHeight();
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w,
                location.getX() + w, location.getY() + h, location.getZ() + w);
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public boolean isOnGround() { return onGround; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public boolean isInWater() { return world.touchesFluid(getBoundingBox(), Material.WATER); }
    @Override public boolean isInLava() { return world.touchesFluid(getBoundingBox(), Material.LAVA); }
    @Override public int getTicksLived() { return (int) Math.max(1, server.currentTick() - spawnTick); }

    /** Moves the entity (players override this with the teleport event and the client's view). */
    @Override
    public boolean teleport(Location to) {
        if (removed) return false;
        moveTo(to);
        return true;
    }

    /** Moves the entity into another world's entity list (a teleport across dimensions). */
    void changeWorld(WorldImpl to) {
        world.forget(this);
        world = to;
        to.add(this);
    }

    /** Sets the position without events (the world keeps the entity's own world). */
    void moveTo(Location to) {
        // The world of the target location is ignored here, so the entity stays in its own world,
        // whereas Bukkit's teleport moves it into the target's world.
        Location l = to.clone();
        l.setWorld(world);
        location = l;
        // Passengers are carried along, whereas Paper's teleport returns false for an entity with
        // passengers unless it is told to keep them.
        for (Entity p : passengers) if (p instanceof EntityImpl e) e.moveTo(l);
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    @Override
    public void remove() {
        if (removed) return;
        removed = true;
        leaveVehicle();
        for (Entity p : new ArrayList<>(passengers)) p.leaveVehicle();
        world.forget(this);
        server.unregisterEntity(this);
    }

    @Override public boolean isValid() { return !removed && !dead; }
    @Override public boolean isDead() { return dead || removed; }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return world.nearby(getBoundingBox().expand(x, y, z), this);
    }

    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (!(passenger instanceof EntityImpl e) || e == this || passengers.contains(e)) return false;
        e.leaveVehicle();
        passengers.add(e);
        e.vehicle = this;
        e.moveTo(location);
        return true;
    }

    @Override
    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }

    @Override public Entity getVehicle() { return vehicle; }
    @Override public boolean isInsideVehicle() { return vehicle != null; }
    @Override public EntityScheduler getScheduler() { return scheduler; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + " #" + id + " " + xyz(location) + "}";
    }
}
