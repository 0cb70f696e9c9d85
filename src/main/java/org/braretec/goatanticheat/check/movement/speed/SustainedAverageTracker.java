/*
 * Flags players whose average distance over their last ten moves exceeds 0.28 times a Speed
 * multiplier times a margin. The margin is 1.45, raised to 2.0 if the player is airborne now or
 * was airborne on the previous call, and to 2.5 on ice. A second map carries the airborne flag
 * between calls, while removeHistory empties only the distance window.
 */
package org.braretec.goatanticheat.check.movement.speed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class SustainedAverageTracker {

    private static final int WINDOW_SIZE = 10;
    private static final double BASE_SPRINT_PER_TICK = 0.28;
    private static final double SUSTAINED_MARGIN = 1.45;
    private static final double SUSTAINED_MARGIN_AIRBORNE = 2.0;
    private static final double SUSTAINED_MARGIN_ICE = 2.5;

    private final Map<UUID, Deque<Double>> recentDistances = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> recentAirborne = new ConcurrentHashMap<>();

    public record Result(boolean violation, double avg, double expectedMax, boolean airborneNow, boolean onIce) {}

    public Result recordAndEvaluate(Player player, UUID id, double dist) {
        Deque<Double> history = recentDistances.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // The oldest distance drops out first, which keeps at most ten entries.
        if (history.size() >= WINDOW_SIZE) history.pollFirst();
        history.addLast(dist);

        boolean onGroundNow = player.isOnGround();
        // Ice is read from the block under the player's current location, not from the move being
        // recorded.
        boolean onIce = IceSurfaceDetector.isIce(player.getLocation().subtract(0, 1, 0).getBlock().getType());

        boolean violation = false;
        double avg = 0.0;
        double expectedMax = 0.0;

        // There is no verdict until ten distances are collected; until then avg and expectedMax
        // stay 0.
        if (history.size() >= WINDOW_SIZE) {
            for (double d : history) avg += d;
            avg /= history.size();

            PotionEffect speedEffect = player.getPotionEffect(PotionEffectType.SPEED);
            int amplifier = speedEffect != null ? speedEffect.getAmplifier() : -1;
            double speedMultiplier = amplifier >= 0 ? 1.0 + (amplifier + 1) * 0.2 : 1.0;

            boolean recentlyAirborne = recentAirborne.getOrDefault(id, false) || !onGroundNow;
            double margin = SUSTAINED_MARGIN;
            if (recentlyAirborne) margin = Math.max(margin, SUSTAINED_MARGIN_AIRBORNE);
            if (onIce) margin = Math.max(margin, SUSTAINED_MARGIN_ICE);

            expectedMax = BASE_SPRINT_PER_TICK * speedMultiplier * margin;
            if (avg > expectedMax) violation = true;
        }

        // This is stored after evaluation, so the next call sees this call's airborne state.
        recentAirborne.put(id, !onGroundNow);
        return new Result(violation, avg, expectedMax, !onGroundNow, onIce);
    }

    public void removeHistory(UUID id) {
        recentDistances.remove(id);
    }

    public void remove(UUID id) {
        recentDistances.remove(id);
        recentAirborne.remove(id);
    }
}
