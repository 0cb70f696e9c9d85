/*
 * Applies short, self-expiring penalties to a player after a check flags them. onFlag resolves a
 * set of acts and a duration from the default PLANS table or from config overrides. For each act
 * it stores an expiry time in a per-player map. It also pulls the player back to the last recorded
 * safe position when the plan includes SETBACK. The Bukkit listeners below then ask active()
 * whether an act is still running and cancel the matching event. onMove has two jobs: it freezes
 * movement while DENY_MOVE is active and records the safe position used by setback. onQuit clears
 * all per-player state.
 */
package org.braretec.goatanticheat.prevention;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.ItemStack;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;

/**
 * Khi 1 check bắn flag, áp "hình phạt" LÊN CHÍNH NGƯỜI CHƠI gian trong vài giây,
 * rồi tự gỡ. Mỗi check có bộ phạt mặc định (có thể override từng check trong
 * config qua checks.<Name>.prevention.actions / duration_ms, hoặc tắt qua
 * prevention.enabled / checks.<Name>.prevention.enabled).
 *
 * SETBACK kéo người chơi về điểm lastLegit (điểm đứng trên block rắn gần nhất),
 * có cooldown và chỉ khi khoảng cách tới điểm đó nằm trong (0.35, SETBACK_MAX_DIST].
 */
public final class PreventionManager implements Listener {

    /**
     * Default plans, keyed by the exact check name passed to onFlag. The static block fills the
     * map once, and the code only reads it after that. A name missing here gets no acts unless
     * config supplies an actions list, and its window falls back to 1500 ms.
     */
    private static final Map<String, Plan> PLANS = new HashMap<>();
    static {
        // Movement: setback + đứng im ngắn
        PLANS.put("Fly",            p(700, Act.SETBACK, Act.DENY_MOVE));
        PLANS.put("Speed",          p(600, Act.SETBACK, Act.DENY_MOVE));
        PLANS.put("Step",           p(500, Act.SETBACK, Act.DENY_MOVE));
        PLANS.put("Spider",         p(600, Act.SETBACK, Act.DENY_MOVE));
        PLANS.put("FastClimb",      p(600, Act.SETBACK, Act.DENY_MOVE));
        PLANS.put("AirJump",        p(500, Act.SETBACK, Act.DENY_MOVE));
        PLANS.put("SnowWalking",    p(500, Act.SETBACK, Act.DENY_MOVE));
        PLANS.put("CrawlHitbox",    p(500, Act.SETBACK, Act.DENY_MOVE));
        PLANS.put("Phase",          p(800, Act.SETBACK, Act.DENY_MOVE));
        PLANS.put("NoFall",         p(300, Act.SETBACK));
        // Glide/Elytra/Boat-fly: cấm lượn / lên xe + setback
        PLANS.put("Glide",          p(1000, Act.SETBACK, Act.CANCEL_GLIDE));
        PLANS.put("ElytraFly",      p(1500, Act.SETBACK, Act.CANCEL_GLIDE));
        PLANS.put("BoatFly",        p(2000, Act.SETBACK, Act.CANCEL_VEHICLE));
        PLANS.put("EnderPearlClip", p(3000, Act.SETBACK, Act.CANCEL_PEARL));
        PLANS.put("SafeWalk",       p(800, Act.SETBACK, Act.CANCEL_PLACE));
        PLANS.put("PacketTimer",    p(1000, Act.SETBACK, Act.DENY_MOVE));
        PLANS.put("FakeLag",        p(1000, Act.SETBACK, Act.DENY_MOVE));

        // Combat/projectile: cấm tấn công ngắn
        String[] combatAttack = {"KillAura","KillauraLegit","MultiAura","Reach","Hitbox","AimAssist",
            "AimSnap","Criticals","FastAttack","NoSwing","DoubleClick","MaceKill","NoSlowCombat",
            "KillAuraSilentRotation","KillAuraAimLock","KillAuraCadence","KillAuraDualRotation","KillAuraSensitivityGrid",
            "AimAssistDecaySignature","AimAssistInvalidPitch","AimAssistInvalidYaw","AimAssistRepeatedYaw","AimAssistGcd",
            "AimAssistTemporalReaction","AimAssistGcdBypass","AimAssistLargeYaw","AimAssistSmoothness","AimAssistJerk",
            "AimAssistSmallYaw","AimAssistSmallPitch","AimAssistYawAccel","AimAssistCorrelation","AimAssistSustainedLock",
            "ReachWallInteract"};
        // Every combat name shares one plan: attacks are cancelled for 2000 ms.
        for (String n : combatAttack) PLANS.put(n, p(2000, Act.CANCEL_ATTACK));
        // The order of acts does not matter because p() stores them in an EnumSet.
        PLANS.put("TPAura",         p(2500, Act.CANCEL_ATTACK, Act.SETBACK));
        PLANS.put("Velocity",       p(2000, Act.CANCEL_ATTACK));
        PLANS.put("InventoryAttack", p(1500, Act.CANCEL_ATTACK, Act.CANCEL_INVENTORY));
        PLANS.put("AttackWhileUsing", p(1500, Act.CANCEL_ATTACK, Act.CANCEL_USE));
        PLANS.put("AutoTotem",      p(2000, Act.CANCEL_INVENTORY));
        PLANS.put("FastBow",        p(2000, Act.CANCEL_USE));
        PLANS.put("AutoBowAim",     p(2000, Act.CANCEL_PROJECTILE, Act.CANCEL_USE));
        PLANS.put("FastUse",        p(1500, Act.CANCEL_USE));
        // Crystal/anchor aura + bed PvP cheat: cấm đặt tinh thể / dùng anchor, giường + cấm tấn công
        for (String n : new String[]{"AuraCrystal","AutoAnchor","BedAura","AutoCrystal"})
            PLANS.put(n, p(2500, Act.CANCEL_CRYSTAL, Act.CANCEL_ATTACK));

        // Block/interaction: cấm đặt/đập ngắn
        PLANS.put("Scaffold",       p(1200, Act.CANCEL_PLACE));
        PLANS.put("AirPlace",       p(1500, Act.CANCEL_PLACE));
        PLANS.put("AirPlaceAirClick", p(1500, Act.CANCEL_PLACE));
        PLANS.put("AirPlaceAllowFlight", p(1500, Act.CANCEL_PLACE));
        PLANS.put("PlaceValidity",  p(1500, Act.CANCEL_PLACE));
        PLANS.put("FastPlace",      p(1500, Act.CANCEL_PLACE));
        PLANS.put("BlockReach",     p(1500, Act.CANCEL_PLACE, Act.CANCEL_BREAK, Act.CANCEL_INTERACT));
        PLANS.put("FastBreak",      p(1500, Act.CANCEL_BREAK));
        PLANS.put("AutoTool",       p(1500, Act.CANCEL_BREAK));
        PLANS.put("AutoClick",      p(1500, Act.CANCEL_ATTACK, Act.CANCEL_INTERACT));

        // Input/state: cấm câu cá / GUI / đổi slot / chat, setback + đứng im
        PLANS.put("AutoFish",       p(2000, Act.CANCEL_FISH));
        PLANS.put("InvMove",        p(1500, Act.CANCEL_INVENTORY, Act.DENY_MOVE));
        PLANS.put("InvalidSlot",    p(1500, Act.CANCEL_HELD_SLOT));
        PLANS.put("InvalidRotation", p(500, Act.SETBACK, Act.DENY_MOVE));
        PLANS.put("FastChat",       p(3000, Act.CANCEL_CHAT));
    }

    public enum Act {
        SETBACK, DENY_MOVE, CANCEL_ATTACK, CANCEL_PROJECTILE, CANCEL_PLACE, CANCEL_BREAK,
        CANCEL_INTERACT, CANCEL_USE, CANCEL_INVENTORY, CANCEL_CHAT, CANCEL_HELD_SLOT,
        CANCEL_PEARL, CANCEL_GLIDE, CANCEL_VEHICLE, CANCEL_FISH, CANCEL_CRYSTAL
    }
    /**
     * acts is the set of penalties applied together, and windowMs is how long the timed ones last
     * after the flag.
     */
    public record Plan(Set<Act> acts, long windowMs) {}
    /**
     * EnumSet.copyOf throws on an empty non-EnumSet collection, so an empty argument list goes
     * through noneOf instead.
     */
    private static Plan p(long ms, Act... acts) {
        return new Plan(acts.length == 0 ? EnumSet.noneOf(Act.class)
                : EnumSet.copyOf(List.of(acts)), ms);
    }

    /**
     * A single shared instance created when the class loads. All per-player state lives in its
     * concurrent maps, because events such as async chat read it from other threads.
     */
    private static final PreventionManager INSTANCE = new PreventionManager();
    public static PreventionManager getInstance() { return INSTANCE; }

    /** uuid -> (act -> hạn hết hiệu lực, epoch ms) */
    private final Map<UUID, Map<Act, Long>> until = new ConcurrentHashMap<>();
    /**
     * The last on-ground position recorded by onMove. It is the only target setback ever teleports
     * to.
     */
    private final Map<UUID, Location> lastLegit = new ConcurrentHashMap<>();
    /** uuid -> thời điểm cập nhật lastLegit gần nhất (cập nhật tối đa mỗi ~250ms) */
    private final Map<UUID, Long> lastLegitMs = new ConcurrentHashMap<>();
    /** uuid -> lần CUỐI bắn flag (để ngừng cập nhật lastLegit ngay sau flag) */
    private final Map<UUID, Long> lastFlagMs = new ConcurrentHashMap<>();
    /** uuid -> lần setback gần nhất (cooldown tránh pull-loop) */
    private final Map<UUID, Long> lastSetbackMs = new ConcurrentHashMap<>();
    /**
     * A flag at t=0 triggers a setback. A second flag at t=400 finds 400 < 600 and skips the
     * teleport, while one at t=700 is allowed.
     */
    private static final long SETBACK_COOLDOWN_MS = 600L;
    /** Ngưỡng "nhảy cự ly phi lý" để SETBACK KHÔNG kéo người chơi ngược về. */
    private static final double SETBACK_MAX_DIST = 48.0;

    private PreventionManager() {}

    /**
     * Entry point called by checks when they flag. type is not read here.
     */
    public void onFlag(Player player, String checkName, String type) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        // Prevention can be turned off globally or per check. Either switch defaults to enabled
        // when the key is missing.
        if (!cfg.getBoolean("prevention.enabled", true)) return;
        String base = "checks." + checkName + ".prevention.";
        if (!cfg.getBoolean(base + "enabled", true)) return;

        Plan plan = PLANS.get(checkName);
        Set<Act> acts = plan == null ? EnumSet.noneOf(Act.class) : plan.acts();
        long ms = plan == null ? 1500L : plan.windowMs();
        // A configured actions list replaces the default acts entirely rather than merging with
        // them. Names that are not valid Act values are skipped, so an empty or fully invalid list
        // turns prevention off for that check.
        if (cfg.isList(base + "actions")) {
            Set<Act> o = EnumSet.noneOf(Act.class);
            for (String s : cfg.getStringList(base + "actions")) {
                try { o.add(Act.valueOf(s.trim().toUpperCase(Locale.ROOT))); }
                catch (IllegalArgumentException ignored) {}
            }
            acts = o;
        }
        // duration_ms overrides the window whether or not the plan came from PLANS.
        ms = cfg.getLong(base + "duration_ms", ms);
        // Returning here happens before lastFlagMs is written, so a check with no acts does not
        // pause lastLegit recording.
        if (acts.isEmpty()) return;

        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        // The flag time is recorded for every act type. That blocks lastLegit updates for 2 s even
        // after purely combat penalties.
        lastFlagMs.put(id, now);
        Map<Act, Long> m = until.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        // Merging with max means a later, shorter flag never cuts an existing window short. Fly at
        // t=0 sets DENY_MOVE until 700. Step at t=100 gives max(700, 600), so it stays at 700.
        // SETBACK is excluded because it is instant, not timed.
        for (Act a : acts) if (a != Act.SETBACK) m.merge(a, now + ms, Math::max);

        // The setback runs after the timed acts are stored, so DENY_MOVE is already in force when
        // the teleport task runs.
        if (acts.contains(Act.SETBACK)) setback(player, now);
    }

    /**
     * Answers whether an act is still running and prunes it once it has expired. The expiry is
     * inclusive: t equal to the current time still counts as active. remove(a, t) deletes the
     * entry only if it still holds t, so a window extended by a concurrent onFlag is not lost.
     */
    private boolean active(UUID id, Act a) {
        Map<Act, Long> m = until.get(id);
        if (m == null) return false;
        Long t = m.get(a);
        if (t == null) return false;
        if (t < System.currentTimeMillis()) { m.remove(a, t); return false; }
        return true;
    }

    /**
     * Teleports the player back to lastLegit, subject to the cooldown and the distance bounds.
     */
    private void setback(Player player, long now) {
        UUID id = player.getUniqueId();
        Location to = lastLegit.get(id);
        // Without a recorded safe point in a loaded world, there is nothing to return to.
        if (to == null || to.getWorld() == null) return;
        // cooldown chống quay về liên tục khi 1 cheat spam flag
        Long prev = lastSetbackMs.get(id);
        if (prev != null && now - prev < SETBACK_COOLDOWN_MS) return;
        // The cooldown starts here, before the task runs, so a setback later skipped for distance
        // still blocks another one for 600 ms.
        lastSetbackMs.put(id, now);
        try {
            // The teleport runs as an entity task for this player with zero delay. Any failure to
            // schedule or teleport is swallowed.
            GoatSchedulerProvider.get()
                .runEntityTask(GoatAntiCheat.getInstance(), player, () -> {
                    try {
                        Location cur = player.getLocation();
                        // World objects are compared by reference. After a world change the stored
                        // point is never used.
                        if (cur.getWorld() != to.getWorld()) return;
                        // Chỉ quay về khi khoảng cách tới lastLegit > 0.35 khối (bỏ qua jitter)
                        // và <= SETBACK_MAX_DIST (xa hơn coi là không đáng tin, không kéo về).
                        double d = cur.distance(to);
                        // At 0.2 blocks the player is treated as already there. At 60 blocks the
                        // point is treated as stale. Only distances from 0.35 up to 48 teleport.
                        if (d < 0.35 || d > SETBACK_MAX_DIST) return;
                        Location t = to.clone();
                        // Only the position is restored. The player keeps the direction they are
                        // currently facing.
                        t.setYaw(cur.getYaw());
                        t.setPitch(cur.getPitch());
                        player.teleportAsync(t);
                    } catch (Throwable ignored) {}
                }, null, 0L);
        } catch (Throwable ignored) {}
    }

    /* ---------------- listeners ---------------- */

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        // getTo() có thể null - khi đó bỏ qua event.
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        Location to = e.getTo();
        Location from = e.getFrom();
        if (to == null) return;
        long now = System.currentTimeMillis();
        // While frozen, position changes are undone but rotation changes pass through.
        if (active(id, Act.DENY_MOVE)) {
            // Giữ X/Y/Z cũ, nhưng giữ YAW/PITCH MỚI để người chơi vẫn xoay được.
            if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
                // The event is rewritten only when X, Y or Z differ, so rotation-only moves are
                // left untouched.
                e.setTo(new Location(from.getWorld(), from.getX(), from.getY(), from.getZ(),
                        to.getYaw(), to.getPitch()));
            }
            // Returning here keeps frozen positions out of lastLegit.
            return;
        }
        // Không cập nhật lastLegit trong 2s sau flag (tránh ghi đè điểm setback)
        Long lf = lastFlagMs.get(id);
        // For 2 s after any flag the safe point is left as it was, so a cheating move cannot
        // become the setback target.
        if (lf != null && now - lf < 2000L) return;
        // Throttle: chỉ cập nhật lastLegit mỗi ~250ms và chỉ khi đứng TRÊN GROUND,
        // KHÔNG bay/lượn/trong nước/lava/xe, và block bên dưới là block rắn (trừ tuyết bột).
        if (!p.isOnGround() || p.isInWater() || p.isInLava() || p.isGliding() || p.isFlying()
                || p.isInsideVehicle()) return;
        Long lm = lastLegitMs.get(id);
        // Updates are throttled to at most one every 250 ms per player.
        if (lm != null && now - lm < 250L) return;
        // The block is sampled 0.2 below the feet. A player standing at y=64.0 is tested against
        // the block at y=63.
        org.bukkit.Material below = to.clone().subtract(0, 0.2, 0).getBlock().getType();
        // Powder snow is rejected explicitly because a player can sink through it.
        if (below.isSolid() && below != org.bukkit.Material.POWDER_SNOW) {
            lastLegit.put(id, to.clone());
            lastLegitMs.put(id, now);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        // Only ender pearl teleports are blocked, so setback's own teleportAsync is not affected.
        if (e.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL
                && active(e.getPlayer().getUniqueId(), Act.CANCEL_PEARL)) e.setCancelled(true);
    }

    /**
     * All listeners run at HIGHEST priority and skip events that are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        Entity d = e.getDamager();
        Player who = null; boolean proj = false;
        if (d instanceof Player pl) who = pl;
        else if (d instanceof Projectile pr && pr.getShooter() instanceof Player sh) { who = sh; proj = true; }
        if (who == null) return;
        UUID id = who.getUniqueId();
        // Projectiles are checked only against CANCEL_PROJECTILE and melee hits only against
        // CANCEL_ATTACK. If neither cancels, the crystal rule below still applies to both.
        if (proj) {
            if (active(id, Act.CANCEL_PROJECTILE)) { e.setCancelled(true); return; }
        } else if (active(id, Act.CANCEL_ATTACK)) { e.setCancelled(true); return; }
        // Hitting an end crystal is blocked while CANCEL_CRYSTAL is active.
        if (e.getEntity() instanceof EnderCrystal && active(id, Act.CANCEL_CRYSTAL)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (active(e.getPlayer().getUniqueId(), Act.CANCEL_PLACE)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (active(e.getPlayer().getUniqueId(), Act.CANCEL_BREAK)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDig(BlockDamageEvent e) {
        if (active(e.getPlayer().getUniqueId(), Act.CANCEL_BREAK)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // CANCEL_INTERACT blocks every interaction before the narrower crystal rule is checked.
        if (active(id, Act.CANCEL_INTERACT)) { e.setCancelled(true); return; }
        if (!active(id, Act.CANCEL_CRYSTAL)) return;
        // The crystal rule applies only to right-clicking a block: placing a crystal from the
        // hand, or using a respawn anchor or a bed.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = e.getItem();
        Block blk = e.getClickedBlock();
        boolean crystal = item != null && item.getType() == Material.END_CRYSTAL;
        // Beds are matched by a material name ending in _BED, which covers every bed colour.
        boolean anchorOrBed = blk != null && (blk.getType() == Material.RESPAWN_ANCHOR
                || blk.getType().name().endsWith("_BED"));
        if (crystal || anchorOrBed) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        if (active(e.getPlayer().getUniqueId(), Act.CANCEL_USE)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (e.getEntity() instanceof Player p && active(p.getUniqueId(), Act.CANCEL_USE)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInvClick(InventoryClickEvent e) {
        // Only players are checked. Other HumanEntity clickers pass through.
        if (e.getWhoClicked() instanceof Player p && active(p.getUniqueId(), Act.CANCEL_INVENTORY))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInvDrag(InventoryDragEvent e) {
        if (e.getWhoClicked() instanceof Player p && active(p.getUniqueId(), Act.CANCEL_INVENTORY))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        if (active(e.getPlayer().getUniqueId(), Act.CANCEL_INVENTORY)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        // This runs on the async chat thread. active() only touches concurrent maps.
        if (active(e.getPlayer().getUniqueId(), Act.CANCEL_CHAT)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent e) {
        if (active(e.getPlayer().getUniqueId(), Act.CANCEL_HELD_SLOT)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent e) {
        // Only starting to glide is cancelled. Stopping a glide is always allowed.
        if (e.isGliding() && e.getEntity() instanceof Player p && active(p.getUniqueId(), Act.CANCEL_GLIDE))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicle(VehicleEnterEvent e) {
        if (e.getEntered() instanceof Player p && active(p.getUniqueId(), Act.CANCEL_VEHICLE))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFish(PlayerFishEvent e) {
        if (active(e.getPlayer().getUniqueId(), Act.CANCEL_FISH)) e.setCancelled(true);
    }

    /**
     * This handler runs even for cancelled quit events. It removes the player from all five maps,
     * so no state carries over to the next session.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        until.remove(id); lastLegit.remove(id); lastLegitMs.remove(id); lastFlagMs.remove(id); lastSetbackMs.remove(id);
    }

    /** Tập hình phạt đang active của người chơi. */
    public Set<Act> activeActs(UUID id) {
        // Checks every Act through active(), which also prunes expired entries as a side effect.
        // The result is a fresh set that callers may change.
        Set<Act> s = EnumSet.noneOf(Act.class);
        for (Act a : Act.values()) if (active(id, a)) s.add(a);
        return s;
    }
}
