/*
 * Checks that players actually move when they take knockback. One tick after a damage event that
 * is not self-inflicted, it reads the player's velocity, or a velocity event from the last 250 ms
 * if the reading is too small. It then stores a Pending with the start position and a 200 ms
 * deadline. Whichever comes first, the first move after the deadline or a task six ticks later,
 * removes that Pending and calls evaluate. evaluate compares distance moved with expected travel,
 * shortened by walls, entities and ceilings. Near-zero movement despite a strong impulse counts
 * toward Type A, while low ratios over consecutive hits feed Type C only when legacy-ratio is
 * enabled.
 */
package org.braretec.goatanticheat.check.combat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.velocity.ComboTracker;
import org.braretec.goatanticheat.check.combat.velocity.Pending;
import org.braretec.goatanticheat.check.combat.velocity.TypeConfidenceBuffer;
import org.braretec.goatanticheat.check.combat.velocity.VelocityFallbackTracker;
import org.braretec.goatanticheat.check.combat.velocity.VelocityPhysics;
import org.braretec.goatanticheat.check.combat.velocity.ZeroHitTracker;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.violation.ViolationManager;

public class Velocity extends Check implements Listener
{
    /**
     * 200 ms is four ticks at 20 ticks per second, matching OBSERVE_TICKS.
     */
    private static final long OBSERVE_NS = 200_000_000L;
    private static final int OBSERVE_TICKS = 4;
    /**
     * Both vertical and horizontal impulse must be below this for a hit to be ignored; one strong
     * axis is enough to judge it.
     */
    private static final double MIN_IMPULSE = 0.15;

    /**
     * Type C counts a hit as low when the averaged ratio falls below this, after the floor is
     * lowered by the ping leeway.
     */
    private static final double RATIO_FLOOR = 0.5;
    private static final int HIGH_PING_EXEMPT_MS = 300;

    /**
     * The first four consecutive low hits never flag. The fifth gives confidence 0.5 + 1 × 0.15 =
     * 0.65; the eighth gives 1.1, which is capped to 1.0.
     */
    private static final int COMBO_FREE_HITS = 4;
    private static final long COMBO_RESET_MS = 5000;

    /**
     * Strict zero-hit thresholds: a strong expected push of at least 0.3 blocks must produce
     * almost no movement (under 0.08 vertically or 0.06 horizontally).
     */
    private static final double STRICT_MIN_EXPECTED_Y = 0.3;
    private static final double STRICT_MAX_ACTUAL_Y = 0.08;
    private static final double STRICT_MIN_EXPECTED_XZ = 0.3;
    private static final double STRICT_MAX_ACTUAL_XZ = 0.06;

    private static final double HEADROOM_CHECK_RISE = 1.2;

    /**
     * Three zero-knockback hits inside two minutes are needed before Type A flags.
     */
    private static final long ZERO_WINDOW_MS = 120_000;
    private static final int ZERO_HITS_TO_FLAG = 3;

    private static final long VELOCITY_EVENT_FALLBACK_MS = 250;

    private final ZeroHitTracker zeroHits = new ZeroHitTracker();
    private final VelocityFallbackTracker fallback = new VelocityFallbackTracker();
    /**
     * Holds at most one Pending per player. A newer hit replaces the old entry, so the older
     * scheduled task fails its remove(id, created) and does nothing.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    private final ComboTracker comboState = new ComboTracker();
    private final TypeConfidenceBuffer typeBuffers = new TypeConfidenceBuffer();

    public Velocity(ViolationManager violationManager)
    {
        super("Velocity", "Combat", violationManager);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerVelocity(PlayerVelocityEvent event)
    {
        // MONITOR with ignoreCancelled records only the velocity that other plugins left in place.
        fallback.record(event);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDamage(EntityDamageEvent event)
    {
        if (!isEnabled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.isCancelled()) return;
        // Fall, fire and similar environmental damage carry no knockback to judge.
        if (SelfDamageCauses.isSelfInflicted(event.getCause())) return;

        if (event.getCause() == EntityDamageEvent.DamageCause.CUSTOM)
        {
            debugLog(player, "onDamage skipped: cause=CUSTOM (non-combat/plugin-triggered damage, not judged for knockback)");
            return;
        }
        if (event.getFinalDamage() <= 0.0)
        {
            debugLog(player, "onDamage skipped: finalDamage=0 (no real hit to judge knockback on)");
            return;
        }

        UUID id = player.getUniqueId();
        // The start position is taken at damage time, before any knockback has moved the player.
        Location start = player.getLocation().clone();
        boolean startOnGround = player.isOnGround();
        // Kept so the later entity ray trace does not treat the attacker as a blocker.
        UUID damagerId = (event instanceof EntityDamageByEntityEvent byEntity)
                ? byEntity.getDamager().getUniqueId() : null;

        // Delayed by one tick (1L), so getVelocity reads the player's velocity after the hit has
        // been handled.
        GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, () -> {
            if (!player.isOnline()) return;
            Vector v = player.getVelocity();
            // Example: velocity (0.3, -0.36, 0.4) gives impulseY 0.36 and impulseXZ 0.5.
            double impulseY = Math.abs(v.getY());
            double impulseXZ = Math.hypot(v.getX(), v.getZ());
            double dirX = v.getX();
            double dirZ = v.getZ();

            // A weak live velocity is replaced by the last recorded velocity event, if one is no
            // older than 250 ms.
            if (impulseY < MIN_IMPULSE && impulseXZ < MIN_IMPULSE)
            {
                VelocityFallbackTracker.Fallback lv = fallback.recentOrNull(id, VELOCITY_EVENT_FALLBACK_MS);
                if (lv != null)
                {
                    impulseY = Math.abs(lv.y());
                    impulseXZ = Math.hypot(lv.x(), lv.z());
                    dirX = lv.x();
                    dirZ = lv.z();
                }
            }
            // Still weak after the fallback, e.g. Y 0.1 and XZ 0.12, so the hit had no knockback
            // worth judging.
            if (impulseY < MIN_IMPULSE && impulseXZ < MIN_IMPULSE) return;

            Pending created = new Pending(impulseY, impulseXZ, dirX, dirZ, start,
                    System.nanoTime() + OBSERVE_NS, System.currentTimeMillis(), damagerId, startOnGround);
            pending.put(id, created);

            GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, () -> {
                if (!player.isOnline()) return;
                // Returns false if onMove already evaluated this Pending, a newer hit replaced it,
                // or clearData dropped it; this keeps it to one evaluation.
                if (!pending.remove(id, created)) return;
                evaluate(player, id, created);
            }, null, OBSERVE_TICKS + 2);
        }, null, 1L);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data)
    {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        Pending p = pending.get(id);
        if (p == null) return;
        if (System.nanoTime() < p.deadlineNs()) return;
        // This two-argument remove lets exactly one of onMove and the scheduled task claim the
        // Pending.
        if (!pending.remove(id, p)) return;

        evaluate(player, id, p);
    }

    private void evaluate(Player player, UUID id, Pending p)
    {
        ExemptionManager ex = ExemptionManager.getInstance();
        // These reasons end the evaluation outright. Any other exemption only sets softExempt,
        // which still allows the Type A test and skips only the ratio part.
        for (ExemptionManager.Reason r : new ExemptionManager.Reason[]{
                ExemptionManager.Reason.JOIN, ExemptionManager.Reason.TELEPORT,
                ExemptionManager.Reason.RESPAWN, ExemptionManager.Reason.WORLD_CHANGE,
                ExemptionManager.Reason.VEHICLE, ExemptionManager.Reason.EXPLOSION })
        {
            if (ex.isExempt(id, r)) return;
        }
        boolean softExempt = ex.isExemptAny(id);

        if (isServerLagging(player)) return;
        if (player.getAllowFlight() || player.isGliding() || player.isInsideVehicle()) return;
        if (player.getPing() > HIGH_PING_EXEMPT_MS) return;
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) return;
        if (player.isBlocking() || player.isClimbing() || player.isSwimming() || player.isSleeping()) return;

        Location now = player.getLocation();
        if (now.getWorld() != p.start().getWorld()) return;
        // Taken as an absolute value, so vertical displacement in either direction counts the
        // same.
        double actualY = Math.abs(now.getY() - p.start().getY());
        double actualXZ = Math.hypot(now.getX() - p.start().getX(), now.getZ() - p.start().getZ());

        boolean keysHeld = false;
        try
        {
            Input input = player.getCurrentInput();
            if (input.isForward() || input.isBackward() || input.isLeft() || input.isRight())
                keysHeld = true;
        }
        catch (Throwable ignored) {}

        // Expected distances come from VelocityPhysics over the same four ticks the player was
        // observed.
        double expectedY = VelocityPhysics.expectedTravel(p.impulseY(), OBSERVE_TICKS);
        double expectedXZ = VelocityPhysics.expectedTravel(p.impulseXZ(), OBSERVE_TICKS);

        try
        {
            Attribute kbAttr = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("knockback_resistance"));
            if (kbAttr != null)
            {
                AttributeInstance instance = player.getAttribute(kbAttr);
                if (instance != null)
                {
                    // Resistance is clamped to 0..1. The measured impulse already includes it,
                    // so it is only logged here.
                    double resistance = Math.max(0.0, Math.min(1.0, instance.getValue()));
                    debugLog(player, String.format("knockback resistance %.2f (already in impulse)", resistance));
                }
            }
        }
        catch (Throwable ignored) {}

        // The knockback direction is traced 0.1 above the feet. Example: expected XZ 0.9 with a
        // block 0.4 away shortens the expectation to 0.4.
        if (expectedXZ > 0.05)
        {
            Vector horizDir = new Vector(p.impulseDirX(), 0, p.impulseDirZ());
            // Guards normalize against a near-zero direction, i.e. horizontal length under 0.01.
            if (horizDir.lengthSquared() > 0.0001)
            {
                horizDir.normalize();
                RayTraceResult wall = player.getWorld().rayTraceBlocks(
                        p.start().clone().add(0, 0.1, 0), horizDir, expectedXZ,
                        FluidCollisionMode.NEVER, true);
                if (wall != null)
                {
                    expectedXZ = Math.min(expectedXZ,
                            wall.getHitPosition().distance(
                                    new Vector(p.start().getX(), p.start().getY() + 0.1, p.start().getZ())));
                }
                // Uses the already shortened expectedXZ as its range, and ignores both the player
                // and the attacker.
                RayTraceResult entityBlock = player.getWorld().rayTraceEntities(
                        p.start().clone().add(0, 0.1, 0), horizDir, expectedXZ,
                        candidate -> candidate != player && !candidate.getUniqueId().equals(p.damagerId()));
                if (entityBlock != null)
                {
                    expectedXZ = Math.min(expectedXZ,
                            entityBlock.getHitPosition().distance(
                                    new Vector(p.start().getX(), p.start().getY() + 0.1, p.start().getZ())));
                }
            }
        }

        // Traces up from the top of the head. Example: start Y 64, height 1.8, ceiling hit at 66
        // gives expectedY 0.2. That is below the 0.3 strict minimum, so strictY cannot fire.
        if (expectedY > 0.05 && now.getY() >= p.start().getY())
        {
            RayTraceResult ceiling = player.getWorld().rayTraceBlocks(
                    p.start().clone().add(0, player.getHeight(), 0), new Vector(0, 1, 0), expectedY,
                    FluidCollisionMode.NEVER, true);
            if (ceiling != null)
                expectedY = Math.min(expectedY, ceiling.getHitPosition().getY() - (p.start().getY() + player.getHeight()));
        }

        boolean oddMedium = VelocityPhysics.inOddMedium(p.start(), now);
        // When VelocityPhysics reports an odd medium at the start or current position, both the
        // zero-hit test and the ratio test are skipped.
        if (!oddMedium)
        {
            // The vertical test needs the hit to start on the ground with headroom above.
            // Horizontal needs no movement keys held, since input can legitimately cancel a push.
            boolean strictY =
                    p.startOnGround()
                            && expectedY >= STRICT_MIN_EXPECTED_Y
                            && actualY < STRICT_MAX_ACTUAL_Y
                            && VelocityPhysics.hasHeadroom(p.start(), HEADROOM_CHECK_RISE);
            boolean strictXZ =
                    !keysHeld
                            && expectedXZ >= STRICT_MIN_EXPECTED_XZ
                            && actualXZ < STRICT_MAX_ACTUAL_XZ;

            debugLog(player, String.format(
                    "zero-hit test: strictY=%s strictXZ=%s onGround=%s keys=%s",
                    strictY, strictXZ, p.startOnGround(), keysHeld));

            if (strictY || strictXZ)
            {
                String detail = String.format(
                        "no knockback applied: Y moved %.2f of %.2f expected, XZ moved %.2f of %.2f expected (impulse Y=%.2f XZ=%.2f)",
                        actualY, expectedY, actualXZ, expectedXZ, p.impulseY(), p.impulseXZ());

                // Every strict hit is registered, but a flag is raised only once the tracker
                // reports three within the window.
                ZeroHitTracker.Result zr = zeroHits.register(id, System.currentTimeMillis(), ZERO_WINDOW_MS, ZERO_HITS_TO_FLAG);
                if (zr.reached())
                {
                    flag(player, "Type A", detail + String.format(" [%d zero-knockback hits within %ds]", zr.count(), ZERO_WINDOW_MS / 1000));
                }
            }
        }

        // Soft exemptions and held keys stop here, after the zero-hit test has already run.
        if (softExempt || keysHeld || oddMedium) return;

        // Each ratio is capped at 1.5, and a near-zero expectation counts as a neutral 1.0.
        // Example: Y 0.2/0.8 = 0.25 and XZ 0.6/0.5 = 1.2 average to 0.725, above a floor of 0.45
        // when the leeway is 0.05.
        double ratioY = expectedY > 0.01 ? Math.min(1.5, actualY / expectedY) : 1.0;
        double ratioXZ = expectedXZ > 0.01 ? Math.min(1.5, actualXZ / expectedXZ) : 1.0;

        double combined = (ratioY + ratioXZ) / 2.0;
        debugLog(player, String.format("Y=%.2f/%.2f (%.2f) XZ=%.2f/%.2f (%.2f) combined=%.2f",
                actualY, expectedY, ratioY, actualXZ, expectedXZ, ratioXZ, combined));

        double pingLeeway = pingCompensation(player, 0.03, 0.15);
        double combinedFloor = RATIO_FLOOR - pingLeeway;
        long nowMillis = System.currentTimeMillis();
        boolean lowKnockback = combined < combinedFloor;

        // Updated on every evaluated hit, low or not; the returned count is what Type C compares
        // against COMBO_FREE_HITS.
        int newCount = comboState.update(id, lowKnockback, nowMillis, COMBO_RESET_MS);

        // Defaults to false, so Type C never runs unless legacy-ratio is set in the config.
        boolean legacyRatio = ConfigManager.getInstance().getConfig().getBoolean("checks.Velocity.legacy-ratio", false);

        if (legacyRatio && newCount > COMBO_FREE_HITS)
        {
            tryFlag(player, id, "C", Math.min(1.0, 0.5 + (newCount - COMBO_FREE_HITS) * 0.15),
                String.format("combined %.0f%% of expected, %d consecutive low hits in this exchange", combined * 100, newCount));
        }
    }

    private void tryFlag(Player player, UUID id, String type, double confidence, String detail)
    {
        confidence = applySensitivity(type, confidence);
        // After sensitivity scaling, confidences under 0.2 are dropped before reaching any buffer.
        if (confidence < 0.2) return;

        // The per-type buffer must accept the hit before violation points are added.
        if (!typeBuffers.accumulate(id, type, confidence)) return;

        vlTracker.addViolation(id, confidence, 0.2, 1.0, 3.0);
        if (vlTracker.checkAndReset(id, getThreshold()))
        {
            flag(player, "Type " + type, detail);
        }
    }

    @Override
    public void clearData(UUID playerId)
    {
        super.clearData(playerId);
        // Removing the Pending here also makes any still-scheduled evaluation task find nothing to
        // evaluate.
        pending.remove(playerId);
        comboState.clear(playerId);
        typeBuffers.clear(playerId);
        zeroHits.clear(playerId);
        fallback.clear(playerId);
    }
}
