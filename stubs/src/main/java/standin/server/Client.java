// Stand-in server for the Paper host: the simulated client connection of one player; each action goes packet → events → state.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.MovingObjectPositionBlock;
import com.comphenix.protocol.wrappers.WrappedBlockData;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * One method per client action. Each sends the ProtocolLib packet to the adapters, then the
 * PacketEvents packet, then does what Paper does with it: the Bukkit event(s) in Paper's order and
 * the state change, honouring cancellation and setTo.
 */
public final class Client {

    /** Paper fires PlayerMoveEvent only past 1/256 block² or 10° of look since the last fired event. */
    private static final double MOVE_EPS_SQ = 1.0 / 256;
    private static final float LOOK_EPS = 10f;

    private final PlayerImpl player;
    private final ServerImpl server;
    /** Where the last PlayerMoveEvent left the player (Paper's lastPos/lastYaw/lastPitch). */
    private Location lastEventPos;
    /** Pings the client answers on the next tick (a vanilla client answers every ping). */
    private final Queue<Integer> pendingPongs = new ArrayDeque<>();
    public boolean autoPong = true;
    private Block digging;
    /** Moves received inside {@link #flush} and not yet handled, or null outside it. */
    private List<Runnable> deferred;
    private long digStartTick;

    Client(PlayerImpl player) {
        this.player = player;
        this.server = player.server;
        this.lastEventPos = player.getLocation();
    }

    void tick() {
        Integer id;
        while ((id = pendingPongs.poll()) != null) pong(id);
    }

    /** After a server teleport the client is there, and Paper counts moves from there. */
    void teleported(Location at) { lastEventPos = at.clone(); }

    /** Server → client packets ProtocolLib sends (the sink the world installs). */
    static void serverPacket(Player to, PacketContainer pc) {
        if (!(to instanceof PlayerImpl p)) return;
        PacketType t = pc.getType();
        if (t == PacketType.Play.Server.PING) {
            if (p.client().autoPong) p.client().pendingPongs.add(pc.getIntegers().read(0));
        } else if (t == PacketType.Play.Server.PLAYER_ROTATION) {
            float yaw = pc.getFloat().read(0), pitch = pc.getFloat().read(1);
            p.location.setYaw(yaw);
            p.location.setPitch(pitch);
            Out.line(p.getName(), String.format(Locale.ROOT, "rotation: %.1f %.1f", yaw, pitch));
        } else if (t == PacketType.Play.Server.BLOCK_CHANGE) {
            BlockPosition b = pc.getSpecificModifier(BlockPosition.class).read(0);
            WrappedBlockData d = pc.getSpecificModifier(WrappedBlockData.class).read(0);
            if (b != null && d != null) Out.line(p.getName(), "block change: " + b.getX() + " " + b.getY() + " " + b.getZ() + " " + d.getType());
        }
    }

    // ---------------------------------------------------------------- packet delivery

    private void pl(PacketType type, Consumer<PacketContainer> fill) {
        PacketContainer pc = new PacketContainer(type);
        if (fill != null) fill.accept(pc);
        ProtocolLibrary.getProtocolManager().receiveClientPacket(player, pc);
    }

    private void pe(String type) {
        Location l = player.getLocation();
        pe(type, l.getYaw(), l.getPitch());
    }

    private void pe(String type, float yaw, float pitch) {
        var api = PacketEvents.getAPI();
        if (api == null) return;
        api.getEventManager().callEvent(new PacketReceiveEvent(player,
                com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Client.valueOf(type), yaw, pitch));
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private ItemStack hand() { return player.getInventory().getItemInMainHand(); }

    /** The held item for events: null for an empty hand, as Bukkit passes it. */
    private ItemStack handOrNull() { ItemStack h = hand(); return h.getType().isAir() ? null : h; }

    private boolean survival() { return player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE; }

    private void takeOne(ItemStack item) {
        if (!survival() || item == null) return;
        item.setAmount(item.getAmount() - 1);
        if (item.getAmount() <= 0) player.getInventory().setItem(player.getInventory().getHeldItemSlot(), null);
    }

    // ---------------------------------------------------------------- movement

    /** What an honest client reports: a collision box top right under the feet (within 0.03) inside the footprint. */
    public boolean supportedAt(Location at) {
        BoundingBox feet = new BoundingBox(at.getX() - 0.3, at.getY() - 0.03, at.getZ() - 0.3, at.getX() + 0.3, at.getY(), at.getZ() + 0.3);
        WorldImpl w = player.world;
        for (int x = WorldImpl.floor(feet.getMinX()); x <= WorldImpl.floor(feet.getMaxX()); x++)
            for (int y = WorldImpl.floor(feet.getMinY()) - 1; y <= WorldImpl.floor(at.getY()); y++)
                for (int z = WorldImpl.floor(feet.getMinZ()); z <= WorldImpl.floor(feet.getMaxZ()); z++)
                    for (BoundingBox b : Shapes.collision(w.type(x, y, z))) {
                        BoundingBox wb = b.clone().shift(x, y, z);
                        if (wb.getMaxY() <= at.getY() + 1e-7 && wb.getMaxY() >= at.getY() - 0.03
                                && wb.getMaxX() > feet.getMinX() && wb.getMinX() < feet.getMaxX()
                                && wb.getMaxZ() > feet.getMinZ() && wb.getMinZ() < feet.getMaxZ()) return true;
                    }
        return false;
    }

    /** A position packet (POSITION, or POSITION_LOOK with a look); onGround null = what an honest client says. */
    public void move(double x, double y, double z, Float yaw, Float pitch, Boolean ground) {
        Location at = new Location(player.world, x, y, z);
        movePacket(true, x, y, z, yaw != null, yaw == null ? 0 : yaw, pitch == null ? 0 : pitch,
                ground != null ? ground : supportedAt(at));
    }

    /** A LOOK packet; onGround stays as last claimed. */
    public void look(float yaw, float pitch) {
        movePacket(false, 0, 0, 0, true, yaw, pitch, player.isOnGround());
    }

    /**
     * VEHICLE_MOVE: the client drives its vehicle to x y z; the server moves it with its rider, then
     * (CraftBukkit) fires PlayerMoveEvent for the rider. VehicleMoveEvent follows on the vehicle's tick.
     */
    public void ride(double x, double y, double z) {
        if (!(player.getVehicle() instanceof EntityImpl vehicle)) return;
        vehicle.moveTo(new Location(player.world, x, y, z, vehicle.getLocation().getYaw(), 0));
        Location from = lastEventPos.clone(), to = player.getLocation();
        if (from.distanceSquared(to) <= MOVE_EPS_SQ) return;
        if (call(new PlayerMoveEvent(player, from, to.clone())).isCancelled()) player.teleport(from, TeleportCause.UNKNOWN);
        else lastEventPos = to.clone();
    }

    private void movePacket(boolean hasPos, double x, double y, double z, boolean hasLook, float yaw, float pitch, boolean ground) {
        PacketType type = hasPos ? (hasLook ? PacketType.Play.Client.POSITION_LOOK : PacketType.Play.Client.POSITION)
                : hasLook ? PacketType.Play.Client.LOOK : PacketType.Play.Client.GROUND;
        pl(type, pc -> {
            pc.getDoubles().write(0, x).write(1, y).write(2, z);
            pc.getFloat().write(0, yaw).write(1, pitch);
            pc.getBooleans().write(0, ground);
        });
        Location seen = player.getLocation();
        pe(hasPos ? (hasLook ? "PLAYER_POSITION_AND_ROTATION" : "PLAYER_POSITION") : hasLook ? "PLAYER_ROTATION" : "PLAYER_FLYING",
                hasLook ? yaw : seen.getYaw(), hasLook ? pitch : seen.getPitch());
        if (deferred != null) deferred.add(() -> handleMove(hasPos, x, y, z, hasLook, yaw, pitch, ground));
        else handleMove(hasPos, x, y, z, hasLook, yaw, pitch, ground);
    }

    /**
     * Packets the client flushes together: the packet listeners (network thread) see each one as it
     * arrives, then Paper handles them in order on the main thread. Only moves and attacks are held back.
     */
    public void flush(Runnable packets) {
        List<Runnable> later = new ArrayList<>();
        deferred = later;
        try {
            packets.run();
        } finally {
            deferred = null;
        }
        later.forEach(Runnable::run);
    }

    private void handleMove(boolean hasPos, double x, double y, double z, boolean hasLook, float yaw, float pitch, boolean ground) {
        Location prev = player.getLocation();
        if (!player.isValid() || player.isInsideVehicle() && hasPos) return;
        Location to = prev.clone();
        if (hasPos) { to.setX(x); to.setY(y); to.setZ(z); }
        if (hasLook) { to.setYaw(yaw); to.setPitch(pitch); }
        // Paper: the position and the claimed onGround are set before PlayerMoveEvent; fall distance after it.
        player.moveTo(to);
        player.onGround = ground;
        recordInput(prev, to, ground);
        Location from = lastEventPos.clone();
        double d2 = from.distanceSquared(to);
        float dLook = Math.abs(from.getYaw() - to.getYaw()) + Math.abs(from.getPitch() - to.getPitch());
        if (d2 > MOVE_EPS_SQ || dLook > LOOK_EPS) {
            Location sent = to.clone();
            PlayerMoveEvent event = call(new PlayerMoveEvent(player, from, sent));
            if (event.isCancelled()) {
                player.teleport(from, TeleportCause.UNKNOWN);
                return;
            }
            Location result = event.getTo();
            if (result != null && !result.equals(to)) {
                player.teleport(result, TeleportCause.PLUGIN);
                return;
            }
            lastEventPos = to.clone();
        }
        afterMove(prev, to);
    }

    /** The input keys a move implies, in the player's frame. */
    private void recordInput(Location prev, Location to, boolean ground) {
        double dx = to.getX() - prev.getX(), dz = to.getZ() - prev.getZ();
        double yaw = Math.toRadians(to.getYaw());
        player.inputForward = -dx * Math.sin(yaw) + dz * Math.cos(yaw);
        player.inputStrafe = dx * Math.cos(yaw) + dz * Math.sin(yaw);
        player.inputJump = player.isOnGround() && to.getY() - prev.getY() > 0.4 && !ground;
    }

    /** Fall distance and fall damage as the server computes them, gliding stops on landing, the velocity is the move. */
    private void afterMove(Location prev, Location to) {
        double dy = to.getY() - prev.getY();
        player.velocity = new Vector(to.getX() - prev.getX(), dy, to.getZ() - prev.getZ());
        Material feet = player.world.type(to.getBlockX(), to.getBlockY(), to.getBlockZ());
        if (player.isInWater() || player.isClimbing() || player.flying || feet == Material.COBWEB || feet == Material.POWDER_SNOW
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            player.fallDistance = 0;
        } else if (player.gliding && dy > -0.5) {
            player.fallDistance = 1;
        } else if (player.isOnGround()) {
            if (player.fallDistance > 0) landed();
            player.fallDistance = 0;
        } else if (dy < 0) {
            player.fallDistance -= (float) dy;
        }
        if (player.gliding && player.isOnGround()) setGlide(false);
    }

    private void landed() {
        if (!survival() || player.allowFlight) return;
        int jump = player.amplifier(PotionEffectType.JUMP_BOOST) + 1;
        double safe = player.getAttribute(Attribute.SAFE_FALL_DISTANCE).getValue();
        int damage = (int) Math.ceil(player.fallDistance - safe - jump);
        if (damage > 0) player.hurt(new EntityDamageEvent(player, DamageCause.FALL, damage));
    }

    // ---------------------------------------------------------------- toggles

    public void sneak(boolean on) {
        pl(PacketType.Play.Client.ENTITY_ACTION, null);
        pe("ENTITY_ACTION");
        if (!call(new PlayerToggleSneakEvent(player, on)).isCancelled()) player.sneaking = on;
    }

    public void sprint(boolean on) {
        pl(PacketType.Play.Client.ENTITY_ACTION, null);
        pe("ENTITY_ACTION");
        if (!call(new PlayerToggleSprintEvent(player, on)).isCancelled()) player.sprinting = on;
    }

    /** Start gliding: the server allows it in the air, with an elytra worn, as the game does. */
    public void glide(boolean on) {
        pl(PacketType.Play.Client.ENTITY_ACTION, null);
        pe("ENTITY_ACTION");
        if (on) {
            ItemStack chest = player.getInventory().getItem(38);
            if (player.isOnGround() || player.gliding || player.isInWater() || chest == null || chest.getType() != Material.ELYTRA
                    || player.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        }
        setGlide(on);
    }

    private void setGlide(boolean on) {
        if (player.gliding == on) return;
        if (!call(new EntityToggleGlideEvent(player, on)).isCancelled()) player.gliding = on;
    }

    public void swim(boolean on) { player.swimming = on; }

    /** The client's abilities packet: flying is accepted only when flight is allowed. */
    public void fly(boolean on) {
        if (!on || player.allowFlight) player.flying = on;
    }

    // ---------------------------------------------------------------- hands

    /** ARM_ANIMATION; Paper fires LEFT_CLICK_AIR when nothing is in reach, then PlayerAnimationEvent; attack strength resets. */
    public void swing() {
        pl(PacketType.Play.Client.ARM_ANIMATION, null);
        pe("ANIMATION");
        Location eye = player.getEyeLocation();
        double reach = player.getGameMode() == GameMode.CREATIVE ? 5 : 4.5;
        RayTraceResult hit = player.world.rayTraceBlocks(eye, eye.getDirection(), reach, FluidCollisionMode.NEVER, false);
        if (hit == null) call(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, handOrNull(), null, BlockFace.SELF));
        if (call(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING)).isCancelled()) return;
        player.resetAttackStrength();
    }

    /** USE_ENTITY (ATTACK) then the swing, as the 1.21 client sends them. */
    public void attack(Entity target) {
        hit(target);
        swing();
    }

    /** USE_ENTITY (ATTACK) alone, with no swing after it (what a no-swing client sends). */
    public void hit(Entity target) {
        pl(PacketType.Play.Client.USE_ENTITY, pc -> {
            pc.getIntegers().write(0, target.getEntityId());
            pc.getEnumEntityUseActions().write(0, WrappedEnumEntityUseAction.attack());
        });
        pe("INTERACT_ENTITY");
        if (deferred != null) deferred.add(() -> serverAttack(target));
        else serverAttack(target);
    }

    private boolean inEntityRange(Entity target) {
        Location eye = player.getEyeLocation();
        BoundingBox b = target.getBoundingBox();
        double cx = Math.max(b.getMinX(), Math.min(eye.getX(), b.getMaxX()));
        double cy = Math.max(b.getMinY(), Math.min(eye.getY(), b.getMaxY()));
        double cz = Math.max(b.getMinZ(), Math.min(eye.getZ(), b.getMaxZ()));
        double range = player.getAttribute(Attribute.ENTITY_INTERACTION_RANGE).getValue() + 3.0;
        return eye.toVector().distanceSquared(new Vector(cx, cy, cz)) < range * range;
    }

    /** Player.attack as the game does it: damage by attack strength, criticals, sweep, knockback. */
    private void serverAttack(Entity target) {
        if (target == player || !target.isValid() || player.getGameMode() == GameMode.SPECTATOR || !inEntityRange(target)) return;
        if (!(target instanceof LivingEntity) && target.getType() != EntityType.END_CRYSTAL) return;
        float strength = player.getAttackCooldown();
        double damage = player.getAttribute(Attribute.ATTACK_DAMAGE).getValue() * (0.2 + strength * strength * 0.8);
        int sharp = hand().getEnchantmentLevel(Enchantment.SHARPNESS);
        if (sharp > 0) damage += (0.5 * sharp + 0.5) * strength;
        boolean charged = strength > 0.9f;
        // The mace's smash bonus from the server's fall distance: 4/block up to 3, 2/block up to 8, then 1/block.
        float fall = player.fallDistance;
        if (hand().getType() == Material.MACE && fall > 1.5f && !player.gliding)
            damage += fall <= 3 ? 4 * fall : fall <= 8 ? 12 + 2 * (fall - 3) : 22 + (fall - 8);
        boolean crit = charged && player.fallDistance > 0 && !player.isOnGround() && !player.isClimbing() && !player.isInWater()
                && !player.hasPotionEffect(PotionEffectType.BLINDNESS) && !player.isInsideVehicle() && !player.sprinting;
        if (crit) damage *= 1.5;
        boolean knock = player.sprinting && charged;
        player.resetAttackStrength();
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, target, DamageCause.ENTITY_ATTACK, damage);
        if (target instanceof LivingEntityImpl living) {
            if (!living.hurt(event)) return;
            knockback(living, knock ? 0.9 : 0.4);
        } else {
            if (call(event).isCancelled()) return;
            Out.line(player.getName(), "explosion at " + EntityImpl.xyz(target.getLocation()));
            target.remove();
            return;
        }
        if (knock) player.sprinting = false;
        boolean sword = hand().getType().name().endsWith("_SWORD");
        if (charged && !crit && !knock && sword && player.isOnGround()) {
            for (Entity e : player.world.nearby(target.getBoundingBox().expand(1, 0.25, 1), target)) {
                if (e == player || !(e instanceof LivingEntityImpl l) || e.getLocation().distanceSquared(player.getLocation()) >= 9) continue;
                if (l.hurt(new EntityDamageByEntityEvent(player, l, DamageCause.ENTITY_SWEEP_ATTACK, 1))) knockback(l, 0.4);
            }
        }
    }

    /** The game's knockback away from the attacker (players get it through PlayerVelocityEvent). */
    private void knockback(LivingEntityImpl target, double strength) {
        double yaw = Math.toRadians(player.getLocation().getYaw());
        double kx = -Math.sin(yaw), kz = Math.cos(yaw);
        double resist = target.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getValue();
        strength *= 1 - resist;
        if (strength <= 0) return;
        // A player's server-side motion is at rest between hits; other entities keep theirs.
        Vector v = target instanceof Player ? new Vector(0, 0, 0) : target.getVelocity().multiply(0.5);
        Vector push = new Vector(kx, 0, kz).normalize().multiply(strength);
        Vector next = new Vector(v.getX() + push.getX(), target.isOnGround() ? Math.min(0.4, v.getY() + strength) : v.getY(),
                v.getZ() + push.getZ());
        target.setVelocity(next);
    }

    /** USE_ENTITY (INTERACT_AT, then INTERACT) → PlayerInteractEntityEvent; a vehicle is mounted (VehicleEnterEvent). */
    public void interact(Entity target) {
        Vector at = target.getLocation().toVector();
        pl(PacketType.Play.Client.USE_ENTITY, pc -> {
            pc.getIntegers().write(0, target.getEntityId());
            pc.getEnumEntityUseActions().write(0, WrappedEnumEntityUseAction.interactAt(EnumWrappers.Hand.MAIN_HAND, at));
        });
        pl(PacketType.Play.Client.USE_ENTITY, pc -> {
            pc.getIntegers().write(0, target.getEntityId());
            pc.getEnumEntityUseActions().write(0, WrappedEnumEntityUseAction.interact(EnumWrappers.Hand.MAIN_HAND));
        });
        pe("INTERACT_ENTITY");
        if (!inEntityRange(target)) return;
        if (call(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND)).isCancelled()) return;
        if (target instanceof Vehicle v && v.getPassengers().isEmpty()
                && !call(new VehicleEnterEvent(v, player)).isCancelled()) {
            v.addPassenger(player);
            Out.line(player.getName(), "mounted " + v.getName());
        }
    }

    /** USE_ITEM → PlayerInteractEvent RIGHT_CLICK_AIR; usable items start being used. Returns whether the item may be used. */
    public boolean use() {
        pl(PacketType.Play.Client.USE_ITEM, null);
        pe("USE_ITEM");
        ItemStack item = handOrNull();
        PlayerInteractEvent event = call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, null, BlockFace.SELF));
        if (item == null || event.useItemInHand() == Event.Result.DENY) return false;
        Material m = item.getType();
        if (m.isEdible() || m == Material.POTION || m == Material.MILK_BUCKET || m == Material.SHIELD || m == Material.BOW
                || m == Material.CROSSBOW || m == Material.TRIDENT || m == Material.SPYGLASS || m == Material.GOAT_HORN) {
            player.activeItem = item;
            player.useStartTick = server.currentTick();
        }
        return true;
    }

    /** The held item is eaten or drunk: PlayerItemConsumeEvent; unless cancelled one is used up. */
    public void consume() {
        ItemStack item = player.activeItem != null ? player.activeItem : handOrNull();
        player.activeItem = null;
        if (item == null) return;
        if (call(new PlayerItemConsumeEvent(player, item.clone(), EquipmentSlot.HAND)).isCancelled()) return;
        if (item.getType() == Material.MILK_BUCKET) player.getActivePotionEffects().forEach(e -> player.removePotionEffect(e.getType()));
        takeOne(item);
    }

    /** RELEASE_USE_ITEM after holding the bow for the ticks: EntityShootBowEvent with the game's force; the arrow flies. */
    public void bow(int ticks) {
        if (!use()) return;
        server.runTicks(Math.max(0, ticks));
        pl(PacketType.Play.Client.BLOCK_DIG, null);
        pe("PLAYER_DIGGING");
        player.activeItem = null;
        float f = ticks / 20f;
        f = Math.min(1f, (f * f + f * 2f) / 3f);
        if (f < 0.1f) return;
        ItemStack bow = hand();
        Kinds.ProjectileImpl arrow = Kinds.launch(player, EntityType.ARROW, f * 3.0);
        EntityShootBowEvent event = call(new EntityShootBowEvent(player, bow, new ItemStack(Material.ARROW), arrow,
                EquipmentSlot.HAND, f, true));
        if (event.isCancelled()) arrow.remove();
    }

    /** An ender pearl thrown from the hand (USE_ITEM, RIGHT_CLICK_AIR), flying at 1.5 blocks per tick. */
    public void pearl() {
        if (hand().getType() != Material.ENDER_PEARL) player.getInventory().setItemInMainHand(new ItemStack(Material.ENDER_PEARL, 16));
        if (!use()) return;
        ItemStack item = hand();
        Kinds.ProjectileImpl p = Kinds.launch(player, EntityType.ENDER_PEARL, 1.5);
        if (p.isValid()) takeOne(item);
    }

    /** cast/reel are rod uses (USE_ITEM); bite is the server's. Each fires PlayerFishEvent with its state. */
    public void fish(String what) {
        PlayerFishEvent.State state = switch (what) {
            case "cast" -> PlayerFishEvent.State.FISHING;
            case "bite" -> PlayerFishEvent.State.BITE;
            default -> PlayerFishEvent.State.CAUGHT_FISH;
        };
        if (state != PlayerFishEvent.State.BITE && !use()) return;
        call(new PlayerFishEvent(player, null, state));
    }

    // ---------------------------------------------------------------- blocks

    private static Vector faceCentre(BlockFace face) {
        return new Vector(0.5 + face.getModX() * 0.5, 0.5 + face.getModY() * 0.5, 0.5 + face.getModZ() * 0.5);
    }

    private boolean inBlockRange(Block b) {
        Location eye = player.getEyeLocation();
        double cx = Math.max(b.getX(), Math.min(eye.getX(), b.getX() + 1));
        double cy = Math.max(b.getY(), Math.min(eye.getY(), b.getY() + 1));
        double cz = Math.max(b.getZ(), Math.min(eye.getZ(), b.getZ() + 1));
        double range = player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE).getValue() + 1.0;
        return eye.toVector().distanceSquared(new Vector(cx, cy, cz)) < range * range;
    }

    /**
     * USE_ITEM_ON at the block's face, cursor block-local (null = face centre); Paper ignores it out of
     * reach or with the cursor off the block, else fires RIGHT_CLICK_BLOCK. Returns the event, or null.
     */
    public PlayerInteractEvent useOn(int x, int y, int z, BlockFace face, Vector cursor) {
        Vector c = cursor == null ? faceCentre(face) : cursor;
        Vector hit = new Vector(x, y, z).add(c);
        pl(PacketType.Play.Client.USE_ITEM_ON, pc -> pc.getMovingBlockPositions().write(0,
                new MovingObjectPositionBlock(new BlockPosition(x, y, z), hit, EnumWrappers.Direction.valueOf(face.name()), false)));
        pe("PLAYER_BLOCK_PLACEMENT");
        Block block = player.world.getBlockAt(x, y, z);
        boolean onBlock = Math.abs(c.getX() - 0.5) < 1.0000001 && Math.abs(c.getY() - 0.5) < 1.0000001 && Math.abs(c.getZ() - 0.5) < 1.0000001;
        if (!onBlock || !inBlockRange(block) || player.getGameMode() == GameMode.SPECTATOR) return null;
        PlayerInteractEvent event = call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, handOrNull(), block, face, EquipmentSlot.HAND,
                hit.toLocation(player.world)));
        if (event.useItemInHand() != Event.Result.DENY && hand().getType() == Material.END_CRYSTAL) crystalOn(block);
        return event;
    }

    /** The end crystal item: on obsidian or bedrock with air above and no entity there, a crystal appears on top. */
    private void crystalOn(Block base) {
        if (base.getType() != Material.OBSIDIAN && base.getType() != Material.BEDROCK) return;
        int x = base.getX(), y = base.getY() + 1, z = base.getZ();
        if (!player.world.type(x, y, z).isAir() || !player.world.nearby(new BoundingBox(x, y, z, x + 1, y + 2, z + 1), null).isEmpty()) return;
        Kinds.spawn(player.world, EntityType.END_CRYSTAL, new Location(player.world, x + 0.5, y, z + 0.5));
        takeOne(hand());
    }

    /**
     * Places the material at x y z against the neighbour on the given side (default: the block below,
     * clicked on its top face): USE_ITEM_ON, RIGHT_CLICK_BLOCK, then the block is set and
     * BlockPlaceEvent fires; a cancelled placement is reverted. An empty or other hand gets a stack.
     */
    public boolean place(int x, int y, int z, Material material, BlockFace against, Vector cursor) {
        BlockFace clickedFace = against == null ? BlockFace.UP : against;
        int ax = x - clickedFace.getModX(), ay = y - clickedFace.getModY(), az = z - clickedFace.getModZ();
        if (hand().getType() != material) player.getInventory().setItemInMainHand(new ItemStack(material, 64));
        PlayerInteractEvent interact = useOn(ax, ay, az, clickedFace, cursor);
        if (interact == null || interact.useItemInHand() == Event.Result.DENY) return false;
        // Paper (BlockPlaceContext): a replaceable clicked block takes the new block itself and is also the one placed against.
        Material clicked = player.world.type(ax, ay, az);
        if (clicked.isAir() || clicked == Material.WATER || clicked == Material.LAVA || clicked == Material.SHORT_GRASS || clicked == Material.TALL_GRASS) {
            x = ax; y = ay; z = az;
        }
        Block placed = player.world.getBlockAt(x, y, z);
        Material old = placed.getType();
        if (!old.isAir() && !Shapes.collision(old).isEmpty()) return false;
        BoundingBox cell = new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
        boolean solid = !Shapes.collision(material).isEmpty();
        if (solid) for (Entity e : player.world.nearby(cell, null)) {
            if (e instanceof LivingEntity && !(e instanceof Player p && p.getGameMode() == GameMode.SPECTATOR)) return false;
        }
        BlockState replaced = placed.getState();
        ItemStack item = hand();
        placed.setType(material);
        BlockPlaceEvent event = call(new BlockPlaceEvent(placed, replaced, player.world.getBlockAt(ax, ay, az), item.clone(),
                player, true, EquipmentSlot.HAND));
        if (event.isCancelled()) {
            placed.setType(old);
            Out.line(player.getName(), "block change: " + x + " " + y + " " + z + " " + old);
            return false;
        }
        takeOne(item);
        return true;
    }

    /** The face of the block the player looks at (from the eyes to its centre). */
    private BlockFace faceToward(Block b) {
        Vector d = new Vector(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5).subtract(player.getEyeLocation().toVector());
        return WorldImpl.facing(d).getOppositeFace();
    }

    /**
     * PLAYER_DIGGING. start: LEFT_CLICK_BLOCK, then BlockDamageEvent (instant breaks go on to break);
     * abort: BlockDamageAbortEvent; finish: accepted as the game does when the progress is at least
     * 0.7 of the block, then BlockBreakEvent, and the block becomes air unless cancelled.
     */
    public void dig(String action, int x, int y, int z) {
        pl(PacketType.Play.Client.BLOCK_DIG, null);
        pe("PLAYER_DIGGING");
        Block block = player.world.getBlockAt(x, y, z);
        if (!inBlockRange(block)) return;
        switch (action) {
            case "start" -> {
                PlayerInteractEvent interact = call(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, handOrNull(), block, faceToward(block)));
                if (interact.useInteractedBlock() == Event.Result.DENY || block.getType().isAir()) return;
                boolean insta = player.getGameMode() == GameMode.CREATIVE || block.getBreakSpeed(player) >= 1f;
                BlockDamageEvent damage = call(new BlockDamageEvent(player, block, hand(), insta));
                if (damage.isCancelled()) return;
                digging = block;
                digStartTick = server.currentTick();
                if (damage.getInstaBreak()) breakBlock(block);
            }
            case "abort" -> {
                digging = null;
                call(new BlockDamageAbortEvent(player, block, hand()));
            }
            default -> {
                if (!block.equals(digging)) return;
                digging = null;
                float progress = block.getBreakSpeed(player) * (server.currentTick() - digStartTick + 1);
                if (progress < 0.7f) {
                    Out.line(player.getName(), "block change: " + x + " " + y + " " + z + " " + block.getType());
                    return;
                }
                breakBlock(block);
            }
        }
    }

    private void breakBlock(Block block) {
        if (call(new BlockBreakEvent(block, player)).isCancelled()) {
            Out.line(player.getName(), "block change: " + block.getX() + " " + block.getY() + " " + block.getZ() + " " + block.getType());
            return;
        }
        block.setType(Material.AIR);
    }

    // ---------------------------------------------------------------- inventory

    /** HELD_ITEM_CHANGE → PlayerItemHeldEvent; unless cancelled the slot changes (attack strength resets on a new item). */
    public void slot(int n) {
        pe("HELD_ITEM_CHANGE");
        // Paper disconnects a selection outside the hotbar.
        if (n < 0 || n > 8) { player.kickPlayer("Invalid hotbar selection (Hacking?)"); return; }
        int prev = player.getInventory().getHeldItemSlot();
        if (call(new PlayerItemHeldEvent(player, prev, n)).isCancelled()) return;
        ItemStack before = hand();
        player.getInventory().setHeldItemSlot(n);
        player.activeItem = null;
        if (!before.isSimilar(hand())) player.resetAttackStrength();
    }

    /** PlayerSwapHandItemsEvent; unless cancelled the hands swap. */
    public void swap() {
        pl(PacketType.Play.Client.BLOCK_DIG, null);
        pe("PLAYER_DIGGING");
        ItemStack main = hand(), off = player.getInventory().getItemInOffHand();
        PlayerSwapHandItemsEvent event = call(new PlayerSwapHandItemsEvent(player, off.clone(), main.clone()));
        if (event.isCancelled()) return;
        player.getInventory().setItemInMainHand(event.getMainHandItem());
        player.getInventory().setItemInOffHand(event.getOffHandItem());
    }

    /**
     * Opens a fresh chest ("chest"), the player's own ender chest as the block opens it ("enderchest"),
     * or shows the player's own inventory ("own", which sends nothing).
     */
    public void open(String what) {
        if (what.equals("own")) {
            player.closeInventory();
            return;
        }
        Inventory chest = what.equals("enderchest") ? player.getEnderChest() : new InventoryImpl(null, 27, "Chest");
        player.openInventory(chest);
    }

    /**
     * WINDOW_CLICK → InventoryClickEvent (raw slot converted by the view); unless cancelled: a left
     * click swaps cursor and slot, shift moves the stack to the other inventory, swap exchanges with the off hand.
     */
    public void click(int raw, String how) {
        pl(PacketType.Play.Client.WINDOW_CLICK, pc -> pc.getIntegers().write(0, raw));
        pe("CLICK_WINDOW");
        InventoryViewImpl view = player.getOpenInventory();
        // Paper drops a click on a slot index the open menu does not have (only -999 and -1 lie outside).
        if (raw != -999 && raw != -1 && view.getInventory(raw) == null) return;
        ClickType type = switch (how) {
            case "shift" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            case "swap" -> ClickType.SWAP_OFFHAND;
            case "right" -> ClickType.RIGHT;
            default -> ClickType.LEFT;
        };
        InventoryClickEvent event = call(new InventoryClickEvent(view, raw, type, type == ClickType.SWAP_OFFHAND ? PlayerInventoryImpl.OFF_HAND : -1));
        if (event.isCancelled()) return;
        Inventory inv = view.getInventory(raw);
        if (inv == null) return;
        int slot = view.convertSlot(raw);
        ItemStack current = inv.getItem(slot);
        switch (type) {
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                if (current == null) return;
                Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                inv.setItem(slot, null);
                other.addItem(current).values().forEach(left -> inv.setItem(slot, left));
            }
            case SWAP_OFFHAND -> {
                ItemStack off = player.getInventory().getItem(PlayerInventoryImpl.OFF_HAND);
                player.getInventory().setItem(PlayerInventoryImpl.OFF_HAND, current);
                inv.setItem(slot, off);
            }
            default -> {
                ItemStack cursor = player.getItemOnCursor();
                player.setItemOnCursor(current);
                inv.setItem(slot, cursor.getType().isAir() ? null : cursor);
            }
        }
    }

    /** InventoryDragEvent spreading the cursor evenly over the raw slots; unless cancelled the slots fill. */
    public void drag(List<Integer> raws) {
        pl(PacketType.Play.Client.WINDOW_CLICK, null);
        pe("CLICK_WINDOW");
        ItemStack cursor = player.getItemOnCursor();
        if (cursor.getType().isAir() || raws.isEmpty()) return;
        InventoryViewImpl view = player.getOpenInventory();
        int each = Math.max(1, cursor.getAmount() / raws.size()), used = 0;
        Map<Integer, ItemStack> added = new LinkedHashMap<>();
        for (int raw : new ArrayList<>(new java.util.LinkedHashSet<>(raws))) {
            if (used + each > cursor.getAmount() || view.getInventory(raw) == null) break;
            ItemStack put = cursor.clone();
            put.setAmount(each);
            added.put(raw, put);
            used += each;
        }
        ItemStack rest = cursor.clone();
        rest.setAmount(cursor.getAmount() - used);
        InventoryDragEvent event = call(new InventoryDragEvent(view, rest.getAmount() > 0 ? rest : null, cursor.clone(), false, added));
        if (event.isCancelled()) return;
        added.forEach((raw, item) -> view.getInventory(raw).setItem(view.convertSlot(raw), item));
        player.setItemOnCursor(event.getCursor());
    }

    public void close() {
        pe("CLOSE_WINDOW");
        player.closeInventory();
    }

    // ---------------------------------------------------------------- chat, channels, pong, commands

    /** AsyncPlayerChatEvent; unless cancelled every recipient sees "<name> text" and the console logs it. */
    public void chat(String text) {
        pl(PacketType.Play.Client.CHAT, null);
        pe("CHAT_MESSAGE");
        AsyncPlayerChatEvent event = call(new AsyncPlayerChatEvent(true, player, text,
                new HashSet<>(server.getOnlinePlayers())));
        if (event.isCancelled()) return;
        String line = String.format(event.getFormat(), player.getName(), event.getMessage());
        server.getLogger().info(Out.strip(line));
        for (Player p : event.getRecipients()) p.sendMessage(line);
    }

    /** A plug-in message; the text goes as a Minecraft string (VarInt length + UTF-8), as brands are sent. */
    public void channel(String channel, String text) {
        byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = utf.length;
        while ((n & ~0x7F) != 0) { out.write((n & 0x7F) | 0x80); n >>>= 7; }
        out.write(n);
        out.writeBytes(utf);
        channelBytes(channel, out.toByteArray(), text);
    }

    public void channelBytes(String channel, byte[] data, String text) {
        pl(PacketType.Play.Client.CUSTOM_PAYLOAD, null);
        pe("PLUGIN_MESSAGE");
        if (channel.equals("minecraft:brand")) player.brand = text;
        if (channel.equals("minecraft:register")) {
            for (String c : text.split("\0")) if (!c.isBlank()) player.channels.add(c.strip());
            return;
        }
        server.getMessenger().dispatchIncomingMessage(player, channel, data);
    }

    public void pong(int id) {
        pl(PacketType.Play.Client.PONG, pc -> pc.getIntegers().write(0, id));
        pe("PONG");
    }

    /** A command typed by the player (with or without the slash). */
    public void command(String line) {
        pe("CHAT_MESSAGE");
        server.dispatch(player, line.startsWith("/") ? line.substring(1) : line);
    }
}
