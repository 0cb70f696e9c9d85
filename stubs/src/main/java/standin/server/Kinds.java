// Stand-in server for the Paper host: the entity kinds other than players (mobs, crystal, armour stand, boat, item, projectiles, ...).
package standin.server;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.WindCharge;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

public final class Kinds {

    private Kinds() {}

    /** Creates, registers and announces an entity of the type; box sizes as the game has them. */
    public static EntityImpl spawn(WorldImpl w, EntityType type, Location at) {
        return announce(create(w, type, at));
    }

    /** Registers the entity and fires ProjectileLaunchEvent or EntitySpawnEvent; a cancelled one is removed. */
    static EntityImpl announce(EntityImpl e) {
        ServerImpl server = ((WorldImpl) e.getWorld()).server();
        server.registerEntity(e);
        if (e instanceof LightningStrike) return e;
        EntitySpawnEvent event = e instanceof Projectile ? new ProjectileLaunchEvent(e) : new EntitySpawnEvent(e);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) e.remove();
        return e;
    }

    private static EntityImpl create(WorldImpl w, EntityType type, Location at) {
        return switch (type) {
            case ZOMBIE -> new ZombieImpl(w, at, 0.6, 1.95);
            case VILLAGER -> new MobImpl(w, type, at, 0.6, 1.95);
            case COW -> new MobImpl(w, type, at, 0.9, 1.4);
            case PIG -> new MobImpl(w, type, at, 0.9, 0.9);
            case SKELETON -> new MonsterImpl(w, type, at, 0.6, 1.99);
            case CREEPER -> new MonsterImpl(w, type, at, 0.6, 1.7);
            case SPIDER -> new MonsterImpl(w, type, at, 1.4, 0.9);
            case ENDERMAN -> new MonsterImpl(w, type, at, 0.6, 2.9);
            case SHULKER -> new ShulkerImpl(w, at);
            case ARMOR_STAND -> new ArmorStandImpl(w, at);
            case MANNEQUIN -> new MannequinImpl(w, at);
            case END_CRYSTAL -> new CrystalImpl(w, at);
            case OAK_BOAT -> new BoatImpl(w, at);
            case MINECART -> new VehicleImpl(w, at);
            case ITEM -> new ItemEntity(w, at);
            case ENDER_PEARL -> new PearlImpl(w, at);
            case WIND_CHARGE -> new WindChargeImpl(w, at);
            case ARROW, TRIDENT, SNOWBALL, FIREWORK_ROCKET -> new ProjectileImpl(w, type, at, type == EntityType.SNOWBALL ? 0.25 : 0.5);
            case FALLING_BLOCK -> new FallingBlockImpl(w, at);
            case LIGHTNING_BOLT -> new LightningImpl(w, at);
            // Only the types listed above can be spawned here, and any other throws; Bukkit spawns
            // every spawnable type.
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
    }

    /** The type named on a script line (zombie, crystal/end_crystal, armor_stand, boat, pearl, ...). */
    public static EntityType type(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        return switch (n) {
            case "CRYSTAL" -> EntityType.END_CRYSTAL;
            case "BOAT" -> EntityType.OAK_BOAT;
            case "ARMORSTAND", "ARMOUR_STAND", "STAND" -> EntityType.ARMOR_STAND;
            case "PEARL" -> EntityType.ENDER_PEARL;
            default -> EntityType.valueOf(n);
        };
    }

    public static class MobImpl extends LivingEntityImpl implements Mob {
        MobImpl(WorldImpl w, EntityType t, Location at, double width, double height) {
            super(w, t, at, UUID.randomUUID(), width, height);
        }
    }

    public static class MonsterImpl extends MobImpl implements Monster {
        MonsterImpl(WorldImpl w, EntityType t, Location at, double width, double height) { super(w, t, at, width, height); }
    }

    public static final class ZombieImpl extends MonsterImpl implements Zombie {
        ZombieImpl(WorldImpl w, Location at, double width, double height) { super(w, EntityType.ZOMBIE, at, width, height); }
    }

    public static final class ShulkerImpl extends MobImpl implements Shulker {
        ShulkerImpl(WorldImpl w, Location at) { super(w, EntityType.SHULKER, at, 1, 1); }
        @Override public double getEyeHeight() { return 0.5; }
    }

    public static final class ArmorStandImpl extends LivingEntityImpl implements ArmorStand {
        ArmorStandImpl(WorldImpl w, Location at) { super(w, EntityType.ARMOR_STAND, at, UUID.randomUUID(), 0.5, 1.975); }
    }

    public static final class MannequinImpl extends LivingEntityImpl implements Mannequin {
        private boolean immovable;
        MannequinImpl(WorldImpl w, Location at) { super(w, EntityType.MANNEQUIN, at, UUID.randomUUID(), 0.6, 1.8); }
        @Override public double getEyeHeight() { return 1.62; }
        @Override public boolean isImmovable() { return immovable; }
        @Override public void setImmovable(boolean immovable) { this.immovable = immovable; }
    }

    public static final class CrystalImpl extends EntityImpl implements EnderCrystal {
        CrystalImpl(WorldImpl w, Location at) { super(w, EntityType.END_CRYSTAL, at, UUID.randomUUID(), 2, 2); }
    }

    public static class VehicleImpl extends EntityImpl implements Vehicle {
        VehicleImpl(WorldImpl w, Location at) { super(w, EntityType.MINECART, at, UUID.randomUUID(), 0.98, 0.7); }
        VehicleImpl(WorldImpl w, EntityType t, Location at, double width, double height) {
            super(w, t, at, UUID.randomUUID(), width, height);
        }

        private Location lastTick;

        /** CraftBukkit fires VehicleMoveEvent on the vehicle's tick when it moved since the last one. */
        @Override
        void tick() {
            Location now = getLocation();
            if (lastTick != null && !lastTick.equals(now)) server.getPluginManager().callEvent(new VehicleMoveEvent(this, lastTick, now));
            lastTick = now;
        }
    }

    public static final class BoatImpl extends VehicleImpl implements Boat {
        BoatImpl(WorldImpl w, Location at) { super(w, EntityType.OAK_BOAT, at, 1.375, 0.5625); }
    }

    public static final class FallingBlockImpl extends EntityImpl implements FallingBlock {
        FallingBlockImpl(WorldImpl w, Location at) { super(w, EntityType.FALLING_BLOCK, at, UUID.randomUUID(), 0.98, 0.98); }
    }

    public static final class LightningImpl extends EntityImpl implements LightningStrike {
        LightningImpl(WorldImpl w, Location at) { super(w, EntityType.LIGHTNING_BOLT, at, UUID.randomUUID(), 0, 0); }
        /** A bolt lasts a moment. */
        @Override void tick() { if (getTicksLived() > 2) remove(); }
    }

    public static final class ItemEntity extends EntityImpl implements Item {
        private ItemStack stack = new ItemStack(Material.STONE);
        ItemEntity(WorldImpl w, Location at) { super(w, EntityType.ITEM, at, UUID.randomUUID(), 0.25, 0.25); }
        @Override public ItemStack getItemStack() { return stack.clone(); }
        public void setItemStack(ItemStack s) { stack = s.clone(); }
    }

    /**
     * A flying projectile: each tick it moves by its velocity unless a block or entity is in the
     * way, then slows (×0.99) and falls (0.03, 0.05 for arrows and tridents) as the game's do.
     */
    public static class ProjectileImpl extends EntityImpl implements Projectile {
        private ProjectileSource shooter;

        ProjectileImpl(WorldImpl w, EntityType t, Location at, double size) { super(w, t, at, UUID.randomUUID(), size, size); }

        @Override public ProjectileSource getShooter() { return shooter; }
        public void setShooter(ProjectileSource source) { shooter = source; }

        double gravity() { return getType() == EntityType.ARROW || getType() == EntityType.TRIDENT ? 0.05 : 0.03; }

        @Override
        void tick() {
            if (getTicksLived() > 1200 || location.getY() < WorldImpl.MIN_Y - 64) { remove(); return; }
            double len = velocity.length();
            if (len > 0) {
                RayTraceResult block = world.rayTraceBlocks(location, velocity, len, FluidCollisionMode.NEVER, true);
                // Only living entities other than the shooter count as hits here, so crystals,
                // boats and the shooter are never struck; in the game a projectile can hit an end
                // crystal, and its own shooter once it has left them.
                RayTraceResult entity = world.rayTraceEntities(location, velocity, len,
                        e -> e != shooter && e != this && e instanceof org.bukkit.entity.LivingEntity
                                && !e.getBoundingBox().contains(location.toVector()));
                RayTraceResult hit = entity != null && (block == null || entity.getHitPosition().distance(location.toVector())
                        < block.getHitPosition().distance(location.toVector())) ? entity : block;
                if (hit != null) {
                    moveTo(hit.getHitPosition().toLocation(world));
                    // The event's cancellation is not checked: the projectile lands and is removed
                    // either way, while in Paper a cancelled hit lets it fly on.
                    world.server().getPluginManager().callEvent(new ProjectileHitEvent(this, hit.getHitEntity(),
                            hit.getHitBlock(), hit.getHitBlockFace()));
                    landed();
                    remove();
                    return;
                }
                moveTo(location.clone().add(velocity));
            }
            velocity.multiply(0.99).setY(velocity.getY() - gravity());
        }

        void landed() { }
    }

    /** On landing the shooter is teleported there (cause ENDER_PEARL) and takes 5 fall damage, as the game does. */
    public static final class PearlImpl extends ProjectileImpl implements EnderPearl {
        PearlImpl(WorldImpl w, Location at) { super(w, EntityType.ENDER_PEARL, at, 0.25); }

        @Override
        void landed() {
            if (getShooter() instanceof PlayerImpl p && p.isValid()) {
                Location to = location.clone();
                to.setYaw(p.getLocation().getYaw());
                to.setPitch(p.getLocation().getPitch());
                if (p.teleport(to, TeleportCause.ENDER_PEARL)) {
                    p.hurt(new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, 5));
                }
            }
        }
    }

    public static final class WindChargeImpl extends ProjectileImpl implements WindCharge {
        WindChargeImpl(WorldImpl w, Location at) { super(w, EntityType.WIND_CHARGE, at, 0.3125); }
        /**
         * Landing does nothing here; in the game a wind charge bursts and knocks back the entities
         * around it.
         */
        @Override double gravity() { return 0; }
    }

    /** A projectile leaving the shooter's eyes along its look, at the given speed. */
    static ProjectileImpl launch(PlayerImpl shooter, EntityType type, double speed) {
        ProjectileImpl p = (ProjectileImpl) create((WorldImpl) shooter.getWorld(), type, shooter.getEyeLocation());
        p.setShooter(shooter);
        // No random spread and none of the shooter's own motion is added here, unlike the game's
        // launches.
        p.setVelocity(shooter.getLocation().getDirection().multiply(speed));
        announce(p);
        return p;
    }
}
