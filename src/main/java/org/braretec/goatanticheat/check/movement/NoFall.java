package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.nofall.FallDistanceTracker;
import org.braretec.goatanticheat.check.movement.nofall.GroundSpoofDetector;
import org.braretec.goatanticheat.check.movement.nofall.LiquidDetector;
import org.braretec.goatanticheat.check.movement.nofall.PendingFallTracker;
import org.braretec.goatanticheat.check.movement.nofall.SoftLandingDetector;
import org.braretec.goatanticheat.check.movement.nofall.SpoofStreakTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Detects NoFall: a player who reports being on the ground while falling
 * with no block below, or who lands after a fall without taking any
 * fall damage.
 *
 * <p>Fall distance is accumulated from the vertical deltas of airborne
 * moves and taken when the player lands.
 *
 * <p>Landings that never flag:
 * <ul>
 *   <li>fall within the 3-block safe distance</li>
 *   <li>landing on a soft block</li>
 *   <li>slow falling / levitation effect active</li>
 *   <li>flight allowed, gliding, swimming or in liquid</li>
 * </ul>
 *
 * <p>When a landing happened above the safe distance, a pending verdict
 * is scheduled rather than flagged. The verdict is retracted if an
 * EntityDamageEvent with cause FALL fires within LANDING_GRACE_MS.
 */
public class NoFall extends Check implements Listener {

    /**
     * Falls at or below this many blocks never schedule a verdict, whatever the landing.
     */
    private static final double SAFE_FALL_DISTANCE = 3.0;
    /**
     * Wait for a FALL damage event after landing. The pending verdict is only judged on the first
     * move after this lapses, so the real delay can be longer.
     */
    private static final long LANDING_GRACE_MS = 400L;

    private final FallDistanceTracker fallDistanceTracker = new FallDistanceTracker();
    private final SpoofStreakTracker spoofStreakTracker = new SpoofStreakTracker();
    private final PendingFallTracker pendingFallTracker = new PendingFallTracker();

    public NoFall(ViolationManager violationManager) {
        super("NoFall", "Movement", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // This runs before the exemption and flight checks, so an expired verdict is still judged
        // after the player has become exempt or started flying.
        PendingFallTracker.PendingFall pending = pendingFallTracker.get(id);
        if (pending != null && System.currentTimeMillis() > pending.expiresAtMs()) {
            pendingFallTracker.remove(id);
            evaluateMissedFallDamage(player, id, pending.distance());
        }

        if (ExemptionManager.getInstance().isExemptAny(id)) {
            fallDistanceTracker.resetFallOnly(id);
            pendingFallTracker.remove(id);
            // Keeps the baseline Y current while exempt, so the first tracked move afterwards
            // measures dy from here and not from a stale height.
            fallDistanceTracker.setLastY(id, event.getTo() != null
                    ? event.getTo().getY() : player.getLocation().getY());
            return;
        }

        if (player.getAllowFlight() || player.isGliding() || player.isSwimming()
                || LiquidDetector.isInLiquid(player)) {
            // These legitimately apply no fall damage.
            fallDistanceTracker.resetFallOnly(id);
            pendingFallTracker.remove(id);
            return;
        }

        double toY = event.getTo() != null ? event.getTo().getY() : player.getLocation().getY();
        // Returns the previous Y and stores toY as the baseline for the next move.
        double fromY = fallDistanceTracker.swapLastY(id, toY);
        double deltaY = toY - fromY;
        boolean onGround = player.isOnGround();

        if (GroundSpoofDetector.isSpoofedGround(player, onGround, deltaY,
                event.getFrom(), event.getTo())) {
            // Three spoofed moves in a row are needed. The streak resets after each report, so the
            // next report needs three more, and any clean move also resets it.
            int s = spoofStreakTracker.increment(id);
            if (s >= 3) {
                spoofStreakTracker.reset(id);
                debugLog(player, String.format(
                        "ground spoof: onGround=true x%d, dy=%.3f, no support", s, deltaY));
                if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
                    flag(player, String.format(
                            "NoFall ground spoof (onGround while falling dy=%.2f, no block below)", deltaY));
                }
            }
        } else {
            spoofStreakTracker.reset(id);
        }

        // Returns the previous ground state. A landing is onGround now after false on the previous
        // move.
        boolean wasGround = fallDistanceTracker.getAndSetOnGround(id, onGround);

        if (!onGround) {
            // Falling: accumulate the dy delta.
            fallDistanceTracker.accumulate(id, deltaY);
            return;
        }

        // Landing this tick?
        if (!wasGround) {
            // The accumulated distance is taken once per landing.
            double distance = fallDistanceTracker.takeDistance(id);
            if (distance <= SAFE_FALL_DISTANCE) {
                return;
            }
            if (SoftLandingDetector.landedOnSoftBlock(player)) {
                return;
            }
            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                    || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                return;
            }

            // Nothing is flagged yet. onDamage drops this entry if FALL damage arrives; otherwise
            // onMove judges it after expiry.
            pendingFallTracker.schedule(id, distance,
                    System.currentTimeMillis() + LANDING_GRACE_MS);
        }
    }

    // A FALL damage event retracts the pending NoFall verdict.
    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) {
            return;
        }

        // Any FALL damage clears the pending verdict, regardless of its amount.
        pendingFallTracker.remove(player.getUniqueId());
    }

    private void evaluateMissedFallDamage(Player player, UUID id, double distance) {
        // This is stricter than SAFE_FALL_DISTANCE, so a pending fall of 3 to 5 blocks expires
        // without a flag.
        if (distance < 5.0) {
            return;
        }

        debugLog(player, String.format(
                "fallDistance=%.2f - no FALL damage event within %dms of landing",
                distance, LANDING_GRACE_MS));
        if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
            flag(player, String.format("fallDistance=%.2f - landed with no fall damage and no legitimate mitigation", distance));
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        // Per-player tracker state is dropped along with the base check data.
        fallDistanceTracker.remove(playerId);
        pendingFallTracker.remove(playerId);
        spoofStreakTracker.remove(playerId);
    }
}
