/*
 * Flags illegal flight using several signals per move. isFlying without creative, spectator,
 * allowFlight, gliding or levitation is flagged after confirmations; the remaining signals run
 * only after exemptions for allowFlight, vehicles, teleports, swimming, gliding, liquids,
 * climbables, ExemptionManager and a mace-smash grace. An upward spike, a vertical-physics breach
 * or a hover plateau each add a violation to vlTracker and flag at the threshold, while the
 * idle-hover gap and idleWatcher flag directly. onPotentialMaceSmash starts the grace period that
 * onMove checks, and clearData clears every tracker together.
 */
package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.fly.ClimbableDetector;
import org.braretec.goatanticheat.check.movement.fly.HoverStreakTracker;
import org.braretec.goatanticheat.check.movement.fly.IdleHoverGapTracker;
import org.braretec.goatanticheat.check.movement.fly.IdlePlateauDetector;
import org.braretec.goatanticheat.check.movement.fly.JumpBoostTracker;
import org.braretec.goatanticheat.check.movement.fly.LiquidExemptionTracker;
import org.braretec.goatanticheat.check.movement.fly.MaceSmashGraceTracker;
import org.braretec.goatanticheat.check.movement.fly.VerticalPhysicsInvariant;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

public class Fly extends Check implements Listener {

    // Largest upward step per move without Jump Boost; each Jump Boost level adds 0.1 (+0.03 once).
    private static final double PER_TICK_SANITY = 0.42;

    // A mace smash with enough fall distance suspends hover tracking for a short grace period.
    private final MaceSmashGraceTracker maceSmashGraceTracker = new MaceSmashGraceTracker();

    public Fly(ViolationManager violationManager) {
        super("Fly", "Movement", violationManager);
    }

    @EventHandler
    public void onPotentialMaceSmash(EntityDamageByEntityEvent event) {
        if (!isEnabled()) return;
        if (!(event.getDamager() instanceof Player player)) return;
        // A mace is recognised by its material name containing MACE; hits with under 1.5 blocks of
        // fall distance start no grace.
        if (!player.getInventory().getItemInMainHand().getType().name().contains("MACE")) return;
        if (player.getFallDistance() < 1.5f) return;
        // Grace lasts MACE_SMASH_GRACE_MS, 2000 ms from the hit.
        maceSmashGraceTracker.markSmash(player.getUniqueId(), System.currentTimeMillis(), MACE_SMASH_GRACE_MS);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Touched before every exemption, so the idle watcher sees all moves and flags through its
        // own callback.
        idleWatcher.touch(player, IdlePlateauDetector::idleSuspect, (p, d) -> flag(p, d));
        // isFlying without creative/spectator, allowFlight, gliding or levitation is
        // flagged once enough confirmations are collected.
        boolean legitimateFlight = player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR
                || player.getAllowFlight()
                || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION);
        debugLog(player, "isFlying=" + player.isFlying() + " legitimateFlight=" + legitimateFlight
                + " gamemode=" + player.getGameMode());
        // No return after this flag: the vertical checks below still run on the same move.
        if (player.isFlying() && !legitimateFlight) {
            if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
                flag(player, "isFlying=true allowFlight=false gamemode=" + player.getGameMode());
            }
        }
        if (player.getAllowFlight() || player.isInsideVehicle()) return;
        if (data.isTeleportExempt()) return;
        if (player.isSwimming() || player.isGliding()) return;
        if (liquidExemptionTracker.isInLiquid(player)) return;
        // climbing is not flying
        if (ClimbableDetector.isOnClimbable(player)) {
            hoverStreakTracker.resetStreak(player.getUniqueId());
            return;
        }
        // Explicitly exempted players reset the hover streak.
        if (ExemptionManager.getInstance().isExemptAny(id)) {
            hoverStreakTracker.resetStreak(id);
            return;
        }
        long smashCheckNow = System.currentTimeMillis();
        // An active grace resets the streak so the arc after a smash never counts as hovering.
        if (maceSmashGraceTracker.isActiveAndPrune(id, smashCheckNow)) {
            hoverStreakTracker.resetStreak(id);
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        boolean hasGround = player.isOnGround();
        double deltaY = to.getY() - from.getY();
        long nowMs = System.currentTimeMillis();
        int jbLevel = jumpBoostTracker.level(player, id, nowMs);

        // Example: Jump Boost level 0 allows 0.42; level 2 allows 0.42 + 0.2 + 0.03 = 0.65 before
        // a move off the ground counts as a spike.
        boolean spikeViolation = !hasGround
                && deltaY > PER_TICK_SANITY + 0.1 * jbLevel + (jbLevel > 0 ? 0.03 : 0.0);
        boolean hoverViolation = false;
        // Read once and given to both evaluators so they judge the same move against the same lag
        // state.
        final boolean serverLagging = isServerLagging(player);
        boolean physicsViolation = verticalPhysicsInvariant.evaluate(player, id, from, to, deltaY, serverLagging);
        IdleHoverGapTracker.Result idleGap = idleHoverGapTracker.evaluate(player, id, from, to, deltaY, serverLagging);
        // Flags directly, without going through vlTracker.
        if (idleGap.shouldFlag()) {
            debugLog(player, String.format("idle hover: disp=%.3f dy=%.3f gap>=1.2s x2, no support",
                    idleGap.disp(), deltaY));
            flag(player, String.format("idle hover in air (anti-kick) dy=%.3f", deltaY));
        }

        // Touching ground ends the airborne streak.
        if (hasGround) {
            hoverStreakTracker.resetStreak(id);
        } else {
            HoverStreakTracker.Result hover = hoverStreakTracker.advanceAirborne(id, to.getY(),
                    JUMP_ARC_GRACE_TICKS, jbLevel, HOVER_TOLERANCE_BLOCKS, HOVER_PLATEAU_CHECK_TICKS);
            hoverViolation = hover.hoverViolation();
            debugLog(player, String.format("ticks=%d peak=%.2f peakStoppedAdvancing=%s deltaFromPeak=%.2f hover=%s",
                    hover.ticks(), hover.peak(), hover.peakStoppedAdvancing(), (hover.peak() - to.getY()), hoverViolation));
        }

        if (spikeViolation || hoverViolation || physicsViolation) {
            vlTracker.addViolation(id);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                // When several signals hit at once the message names spike first, then physics,
                // then hover.
                flag(player, spikeViolation
                        ? String.format("spike dy=%.2f", deltaY)
                        : physicsViolation
                        ? String.format("vertical physics dy=%.3f (không theo trọng lực vanilla)", deltaY)
                        : String.format("hover airTicks=%d peakY=%.2f currentY=%.2f", hoverStreakTracker.airborneTicksOrZero(id),
                        hoverStreakTracker.peakOrDefault(id, to.getY()), to.getY()));
                if (spikeViolation) {
                    // Only a spike pulls the player back, and only when the threshold is reached.
                    event.setTo(from);
                }
            }
        } else {
            vlTracker.decay(id, getBuffer());
        }
    }

    private final JumpBoostTracker jumpBoostTracker = new JumpBoostTracker();
    private final VerticalPhysicsInvariant verticalPhysicsInvariant = new VerticalPhysicsInvariant();
    private final IdleHoverGapTracker idleHoverGapTracker = new IdleHoverGapTracker();
    private final MovementPhysics.IdleAirWatcher idleWatcher = new MovementPhysics.IdleAirWatcher(20, 4, 0.25);
    // How long hover tracking stays suspended after a mace smash.
    private static final long MACE_SMASH_GRACE_MS = 2000L;

    private final LiquidExemptionTracker liquidExemptionTracker = new LiquidExemptionTracker();

    private final HoverStreakTracker hoverStreakTracker = new HoverStreakTracker();
    /**
     * Tuning values passed unchanged to advanceAirborne on every airborne move.
     */
    private static final int JUMP_ARC_GRACE_TICKS = 14;
    private static final double HOVER_TOLERANCE_BLOCKS = 0.35;
    private static final int HOVER_PLATEAU_CHECK_TICKS = 10;

    @Override
    public void clearData(UUID playerId) {
        // Clears every per-player tracker this check owns, including the idle watcher.
        super.clearData(playerId);
        jumpBoostTracker.clear(playerId);
        hoverStreakTracker.clear(playerId);
        maceSmashGraceTracker.clear(playerId);
        liquidExemptionTracker.clear(playerId);
        verticalPhysicsInvariant.clear(playerId);
        idleHoverGapTracker.clear(playerId);
        idleWatcher.remove(playerId);
    }
}
