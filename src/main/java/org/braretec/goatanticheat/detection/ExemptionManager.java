/*
 * Keeps a deadline in epoch milliseconds for each player and reason; event handlers set the
 * deadlines and checks read them through isExempt or isExemptAny. Each handler turns a game event
 * into a window whose length comes from a grace key under "detection." in the config, and some
 * causes add a fixed extra. The events are join, teleport, respawn, world change, vehicle entry
 * and exit, explosion damage, strong velocity, wind charge, riptide, glide end and lunge hits.
 * While an entry exists its deadline can only move later, and expired deadlines stay in the map
 * until clear drops the player.
 */
package org.braretec.goatanticheat.detection;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.WindCharge;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.ItemStack;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.data.DataManager;

public final class ExemptionManager implements Listener {

    private static final ExemptionManager INSTANCE = new ExemptionManager();

    public static ExemptionManager getInstance() {
        return INSTANCE;
    }

    /**
     * VELOCITY is shared by several handlers (impulse, wind charge, riptide, glide end, lunge), so
     * the longest of their windows wins.
     */
    public enum Reason {
        JOIN,
        TELEPORT,
        RESPAWN,
        WORLD_CHANGE,
        VEHICLE,
        VELOCITY,
        EXPLOSION
    }

    /**
     * Outer key is the player; the inner map holds one deadline per reason.
     */
    private final Map<UUID, Map<Reason, Long>> exemptions = new ConcurrentHashMap<>();

    private ExemptionManager() {
    }

    /**
     * merge with Math::max keeps the later deadline: at now=10000 with an existing 12000,
     * exempting for 1000 yields 11000, and 12000 is kept, so a short grant never cuts a longer
     * window.
     */
    public void exempt(UUID playerId, Reason reason, long durationMs) {
        exemptions.computeIfAbsent(playerId, key -> new EnumMap<>(Reason.class))
                .merge(reason, System.currentTimeMillis() + durationMs, Math::max);
    }

    public boolean isExempt(UUID playerId, Reason reason) {
        Map<Reason, Long> byReason = exemptions.get(playerId);
        if (byReason == null) return false;
        Long until = byReason.get(reason);
        // The comparison is strict, so at exactly the deadline the player is no longer exempt.
        return until != null && System.currentTimeMillis() < until;
    }

    /**
     * True if any reason still has a future deadline, using the same strict boundary as isExempt.
     */
    public boolean isExemptAny(UUID playerId) {
        Map<Reason, Long> byReason = exemptions.get(playerId);
        if (byReason == null) return false;

        long now = System.currentTimeMillis();

        for (long until : byReason.values()) {
            if (until > now) return true;
        }

        return false;
    }

    public void clear(UUID playerId) {
        exemptions.remove(playerId);
    }

    /**
     * Reads the config on every call instead of caching, so each event uses the value present at
     * that time; package-private so the knockback listener in this package can reuse it.
     */
    long graceMs(String key, long fallback) {
        return ConfigManager.getInstance().getConfig().getLong("detection." + key, fallback);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        exempt(event.getPlayer().getUniqueId(), Reason.JOIN, graceMs("join-grace-period-ms", 3000L));
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        // Pearl and chorus teleports get a longer window than other causes.
        boolean canLandInsideTerrain =
                event.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL
                || event.getCause() == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT;

        // With the default 1500 ms, pearl or chorus teleports give 5000 ms, and any other cause
        // gives 1500 ms.
        long duration = canLandInsideTerrain
                ? graceMs("teleport-grace-period-ms", 1500L) + 3500L
                : graceMs("teleport-grace-period-ms", 1500L);

        exempt(event.getPlayer().getUniqueId(), Reason.TELEPORT, duration);
        // The same duration is also handed to the player's data record, so code reading that
        // record sees the teleport window too.
        DataManager.getInstance().getData(event.getPlayer().getUniqueId()).grantTeleportExemption(duration);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Respawn reuses the teleport grace key, 1500 ms by default.
        exempt(event.getPlayer().getUniqueId(), Reason.RESPAWN, graceMs("teleport-grace-period-ms", 1500L));
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        exempt(event.getPlayer().getUniqueId(), Reason.WORLD_CHANGE, graceMs("world-change-grace-period-ms", 2000L));
    }

    @EventHandler
    public void onVehicleExit(VehicleExitEvent event) {
        // Entering and exiting both grant VEHICLE from the velocity key, 750 ms by default.
        if (event.getExited() instanceof Player player) {
            exempt(player.getUniqueId(), Reason.VEHICLE, graceMs("velocity-grace-period-ms", 750L));
        }
    }

    @EventHandler
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (event.getEntered() instanceof Player player) {
            exempt(player.getUniqueId(), Reason.VEHICLE, graceMs("velocity-grace-period-ms", 750L));
        }
    }

    @EventHandler
    public void onExplosionDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        EntityDamageEvent.DamageCause cause = event.getCause();

        // Both explosion causes give 750 + 1000 = 1750 ms by default.
        if (cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                || cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) {
            exempt(player.getUniqueId(), Reason.EXPLOSION,
                    graceMs("velocity-grace-period-ms", 750L) + 1000L);
        }
    }

    /*
     * Any large server-applied velocity impulse (horizontal or vertical
     * component of at least 0.55) grants a longer velocity exemption.
     */
    @EventHandler
    public void onVelocity(PlayerVelocityEvent event) {
        // Example: velocity (0.4, 0.3, 0.3) gives a horizontal 0.5 and a vertical 0.3, so the
        // impulse is 0.5 and nothing is granted; (0.5, 0, 0.3) gives about 0.58 and grants 2500 ms
        // by default.
        double velocityXZ = Math.hypot(event.getVelocity().getX(), event.getVelocity().getZ());
        double velocityY = Math.abs(event.getVelocity().getY());

        double impulse = Math.max(velocityXZ, velocityY);

        if (impulse < 0.55D) return;

        exempt(event.getPlayer().getUniqueId(), Reason.VELOCITY,
                graceMs("velocity-grace-period-ms", 750L) + 1750L);
    }

    @EventHandler
    public void onWindChargeLaunch(ProjectileLaunchEvent event) {
        // Only wind charges fired by a player count; with defaults the window is 4000 ms.
        if (!(event.getEntity() instanceof WindCharge)) return;
        if (!(event.getEntity().getShooter() instanceof Player player)) return;

        exempt(player.getUniqueId(), Reason.VELOCITY,
                graceMs("velocity-grace-period-ms", 750L) + 3250L);
    }

    @EventHandler
    public void onRiptide(PlayerRiptideEvent event) {
        // Riptide grants the same 4000 ms default as a wind charge.
        exempt(event.getPlayer().getUniqueId(), Reason.VELOCITY,
                graceMs("velocity-grace-period-ms", 750L) + 3250L);
    }

    @EventHandler
    public void onToggleGlide(EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        // Only the moment gliding stops is exempted, for 2750 ms by default; starting to glide
        // grants nothing.
        if (event.isGliding()) return;

        exempt(player.getUniqueId(), Reason.VELOCITY,
                graceMs("velocity-grace-period-ms", 750L) + 2000L);
    }

    /*
     * Gives a short velocity exemption when a player deals damage while
     * holding a LUNGE-enchanted item in the main hand.
     */
    @EventHandler
    public void onPossibleSpearLunge(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;

        ItemStack mainHand = player.getInventory().getItemInMainHand();

        // A hit with any LUNGE level above zero grants 2250 ms by default.
        if (mainHand.getEnchantmentLevel(Enchantment.LUNGE) > 0) {
            exempt(player.getUniqueId(), Reason.VELOCITY,
                    graceMs("velocity-grace-period-ms", 750L) + 1500L);
        }
    }
}
