// Stand-in server for the Paper host: a world (the overworld, or the nether beside it), flat (STONE from y=-64 to y=63, so players stand at y=64) plus the blocks set on it.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import com.comphenix.protocol.ProtocolLibrary;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A sparse block map over a flat floor: every block at y <= {@link #FLOOR_TOP} is STONE unless set
 * otherwise, everything above is AIR. All chunks are loaded. Entities tick once per server tick.
 */
public final class WorldImpl implements World {

    public static final int MIN_Y = -64, MAX_Y = 320, FLOOR_TOP = 63;
    /** Where players join: on the floor's top surface. */
    public static final double SPAWN_Y = FLOOR_TOP + 1;

    private final ServerImpl server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final List<EntityImpl> entities = new CopyOnWriteArrayList<>();

    public WorldImpl(ServerImpl server, String name) {
        this(server, name, Environment.NORMAL);
    }

    /** The same flat floor under another dimension (the server keeps a NETHER one beside the overworld). */
    public WorldImpl(ServerImpl server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
        server.onTick(this::tick);
        ProtocolLibrary.setServerPacketSink(Client::serverPacket);
    }

    public ServerImpl server() { return server; }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public Material type(int x, int y, int z) {
        if (y < MIN_Y || y >= MAX_Y) return Material.AIR;
        Material m = blocks.get(key(x, y, z));
        if (m != null) return m;
        return y <= FLOOR_TOP ? Material.STONE : Material.AIR;
    }

    public void setType(int x, int y, int z, Material m) {
        if (y >= MIN_Y && y < MAX_Y) blocks.put(key(x, y, z), m);
    }

    /** Height of the fluid surface in the block (0 when no such fluid): 1 under more fluid, else 8/9. */
    public double fluidHeight(int x, int y, int z, Material fluid) {
        if (Shapes.fluid(type(x, y, z)) != fluid) return 0;
        return Shapes.fluid(type(x, y + 1, z)) == fluid ? 1.0 : Shapes.FLUID_SOURCE_HEIGHT;
    }

    /** Whether the box touches the given fluid, as the game tests it (box shrunk by 0.001, fluid surface height). */
    public boolean touchesFluid(BoundingBox box, Material fluid) {
        BoundingBox b = box.clone().expand(-0.001);
        for (int x = floor(b.getMinX()); x <= floor(b.getMaxX()); x++)
            for (int y = floor(b.getMinY()); y <= floor(b.getMaxY()); y++)
                for (int z = floor(b.getMinZ()); z <= floor(b.getMaxZ()); z++) {
                    double h = fluidHeight(x, y, z, fluid);
                    if (h > 0 && y + h >= b.getMinY()) return true;
                }
        return false;
    }

    static int floor(double d) { return (int) Math.floor(d); }

    void add(EntityImpl e) { entities.add(e); }

    void forget(EntityImpl e) { entities.remove(e); }

    private void tick() {
        for (EntityImpl e : entities) {
            if (!e.isValid()) {
                entities.remove(e);
                continue;
            }
            e.tick();
        }
    }

    /** The entities of this world that are still in it (players only while online). */
    public List<EntityImpl> live() {
        List<EntityImpl> out = new ArrayList<>();
        for (EntityImpl e : entities) if (e.isValid()) out.add(e);
        return out;
    }

    // ---------------------------------------------------------------- World

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return MIN_Y; }
    @Override public int getMaxHeight() { return MAX_Y; }

    @Override public Block getBlockAt(int x, int y, int z) { return new BlockImpl(this, x, y, z); }
    @Override public Chunk getChunkAt(int x, int z) { return new ChunkImpl(this, x, z); }
    @Override public boolean isChunkLoaded(int x, int z) { return true; }

    @Override public List<Entity> getEntities() { return new ArrayList<>(live()); }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (EntityImpl e : live()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        BoundingBox box = new BoundingBox(l.getX() - x, l.getY() - y, l.getZ() - z, l.getX() + x, l.getY() + y, l.getZ() + z);
        return nearby(box, null);
    }

    List<Entity> nearby(BoundingBox box, Entity except) {
        List<Entity> out = new ArrayList<>();
        for (EntityImpl e : live()) if (e != except && e.getBoundingBox().overlaps(box)) out.add(e);
        return out;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        for (EntityType t : EntityType.values()) {
            // The first non-player type in enum order whose class is assignable to the requested
            // class is spawned, so a broad class such as Entity still spawns something, where
            // Bukkit throws for a class with no spawnable entity.
            if (t.getEntityClass() != null && clazz.isAssignableFrom(t.getEntityClass()) && t != EntityType.PLAYER) {
                return clazz.cast(Kinds.spawn(this, t, location));
            }
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The drop appears a fixed 0.25 above the location with no random offset, unlike Bukkit,
        // which scatters naturally dropped items.
        Kinds.ItemEntity e = (Kinds.ItemEntity) Kinds.spawn(this, EntityType.ITEM, location.clone().add(0, 0.25, 0));
        e.setItemStack(item.clone());
        return e;
    }

    @Override
    public LightningStrike strikeLightningEffect(Location loc) {
        LightningStrike l = (LightningStrike) Kinds.spawn(this, EntityType.LIGHTNING_BOLT, loc);
        // No lightning effect is sent; players within 512 blocks only get a summary line from
        // tell.
        tell(loc, 512, "lightning at " + EntityImpl.xyz(loc));
        return l;
    }

    /** Prints a summary line to every player within range of the location. */
    void tell(Location at, double range, String text) {
        for (Player p : getPlayers()) {
            if (p.getLocation().distanceSquared(at) <= range * range) Out.line(p.getName(), text);
        }
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
        tell(location, 32, "particles " + particle + " x" + count);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) {
        // The offsets and the extra value are ignored: only the particle, location and count reach
        // the summary line, and no particles are shown.
        spawnParticle(particle, location, count);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra, T data) {
        // The data argument is ignored too, so a particle that Bukkit would reject for missing or
        // mismatched data is accepted here.
        spawnParticle(particle, location, count);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only a summary line is printed, and pitch changes nothing; volume only widens the range,
        // so volume 2 reaches 32 blocks.
        tell(location, Math.max(16, 16 * volume), "sound " + sound);
    }

    // ---------------------------------------------------------------- ray tracing

    /**
     * Walks the blocks the ray passes through, in order, and returns the first hit: the collision
     * shape when passable blocks are ignored, else the outline shape (plants count); fluids per the
     * mode. A ray starting inside a shape hits at its start, on the face it came from.
     */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluidMode, boolean ignorePassable) {
        // A zero direction gives null here, where Bukkit's ray trace throws for a direction of
        // zero length.
        if (direction.lengthSquared() == 0 || maxDistance < 0) return null;
        Vector s = start.toVector(), d = direction.clone().normalize();
        int x = floor(s.getX()), y = floor(s.getY()), z = floor(s.getZ());
        double[] pos = {s.getX(), s.getY(), s.getZ()}, dir = {d.getX(), d.getY(), d.getZ()};
        int[] cell = {x, y, z}, step = new int[3];
        double[] tMax = new double[3], tDelta = new double[3];
        for (int a = 0; a < 3; a++) {
            step[a] = dir[a] > 0 ? 1 : dir[a] < 0 ? -1 : 0;
            tDelta[a] = step[a] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dir[a]);
            double edge = step[a] > 0 ? cell[a] + 1 - pos[a] : pos[a] - cell[a];
            tMax[a] = step[a] == 0 ? Double.POSITIVE_INFINITY : edge * tDelta[a];
        }
        double t = 0;
        while (t <= maxDistance) {
            RayTraceResult hit = hitBlock(cell[0], cell[1], cell[2], s, d, maxDistance, fluidMode, ignorePassable);
            if (hit != null) return hit;
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[a];
            cell[a] += step[a];
            tMax[a] += tDelta[a];
        }
        return null;
    }

    private RayTraceResult hitBlock(int x, int y, int z, Vector s, Vector d, double max,
                                    FluidCollisionMode fluidMode, boolean ignorePassable) {
        Material m = type(x, y, z);
        List<BoundingBox> boxes = new ArrayList<>(ignorePassable ? Shapes.collision(m) : Shapes.outline(m));
        Material fluid = Shapes.fluid(m);
        if (fluid != null && fluidMode != null && fluidMode != FluidCollisionMode.NEVER) {
            boxes.add(new BoundingBox(0, 0, 0, 1, fluidHeight(x, y, z, fluid), 1));
        }
        RayTraceResult best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        for (BoundingBox local : boxes) {
            BoundingBox box = local.clone().shift(x, y, z);
            RayTraceResult r;
            if (box.getMinX() < s.getX() && s.getX() < box.getMaxX() && box.getMinY() < s.getY() && s.getY() < box.getMaxY()
                    && box.getMinZ() < s.getZ() && s.getZ() < box.getMaxZ()) {
                r = new RayTraceResult(s.clone(), facing(d).getOppositeFace());
            } else {
                r = box.rayTrace(s, d, max);
            }
            if (r == null) continue;
            double dist = r.getHitPosition().distance(s);
            if (dist <= max && dist < bestDist) {
                bestDist = dist;
                best = new RayTraceResult(r.getHitPosition(), getBlockAt(x, y, z), r.getHitBlockFace());
            }
        }
        return best;
    }

    /** The face the direction points at most. */
    static BlockFace facing(Vector d) {
        double ax = Math.abs(d.getX()), ay = Math.abs(d.getY()), az = Math.abs(d.getZ());
        if (ay >= ax && ay >= az) return d.getY() > 0 ? BlockFace.UP : BlockFace.DOWN;
        if (ax >= az) return d.getX() > 0 ? BlockFace.EAST : BlockFace.WEST;
        return d.getZ() > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** The nearest entity whose box the ray enters within the distance, among those the filter accepts. */
    @Override
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, Predicate<? super Entity> filter) {
        Vector s = start.toVector();
        RayTraceResult best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        for (EntityImpl e : live()) {
            if (filter != null && !filter.test(e)) continue;
            RayTraceResult r = e.getBoundingBox().rayTrace(s, direction, maxDistance);
            if (r == null) continue;
            double dist = r.getHitPosition().distance(s);
            if (dist < bestDist) {
                bestDist = dist;
                best = new RayTraceResult(r.getHitPosition(), e, r.getHitBlockFace());
            }
        }
        return best;
    }
}
