/*
 * Compares each move's distance with a bound built from track.h1, for stable air or stable ground,
 * and reports once three moves in a row exceed it by more than 0.008. A MovementPhysics.Track per
 * player holds the history and the streak, and a second map keeps the last two origins for
 * slippery-block checks. The current move is pushed only after evaluation, so every bound uses
 * earlier moves. A gap over 250 ms clears the track.
 */
package org.braretec.goatanticheat.check.movement.speed;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

public final class MomentumTracker {

    private static final double MOMENTUM_EXCESS = 0.008;
    private static final int MOMENTUM_STREAK = 3;

    private final Map<UUID, MovementPhysics.Track> momentumTracks = new ConcurrentHashMap<>();

    /**
     * Slot 0 holds the previous move's origin and slot 1 the one before it; both start as null.
     */
    private final Map<UUID, Location[]> recentFroms = new ConcurrentHashMap<>();

    public void reset(UUID id) {
        MovementPhysics.Track track = momentumTracks.get(id);
        if (track != null) track.clear();
    }

    public boolean check(Player player, UUID id, Location from, Location to, double dist) {
        MovementPhysics.Track track = momentumTracks.computeIfAbsent(id, k -> new MovementPhysics.Track());
        Location[] recent = recentFroms.computeIfAbsent(id, k -> new Location[2]);
        long now = System.nanoTime();
        // After a stall over 250 ms the old history is cleared, so no bound applies until the
        // track holds at least two entries again.
        if (track.lastNanos != 0 && now - track.lastNanos > 250_000_000L) track.clear();
        boolean onGround = player.isOnGround();
        double dy = to.getY() - from.getY();
        boolean violation = false;
        if (track.n >= 2) {
            boolean air = track.airStable(onGround);
            boolean ground = !air && track.groundStable(onGround);
            if (air || ground) {
                double bound;
                if (air) {
                    // In the air the bound is h1 * 0.91 + 0.026; for example, h1 = 0.3 gives
                    // 0.299.
                    bound = track.h1 * 0.91 + 0.026;
                } else {
                    PotionEffect speedEffect = player.getPotionEffect(PotionEffectType.SPEED);
                    double mult = speedEffect != null ? 1.0 + 0.2 * (speedEffect.getAmplifier() + 1) : 1.0;
                    double walk = Math.max(1.0, player.getWalkSpeed() / 0.2);
                    // On the ground the bound is h1 * 0.546, plus 0.13 scaled by Speed (+0.2 per
                    // level) and by walk speed relative to 0.2 (at least 1), plus 0.2 when rising
                    // more than 0.3. For example, h1 = 0.2 with Speed II and default walk speed
                    // gives 0.1092 + 0.182 = 0.2912.
                    bound = track.h1 * 0.546 + 0.13 * mult * walk + (dy > 0.3 ? 0.2 : 0.0);
                }
                // Exempt are physics-altering blocks at either end and water. Ground moves are
                // also exempt over slippery blocks under the destination, the origin or the last
                // two origins, or over a SOUL_ block half a block below the destination.
                if (dist - bound > MOMENTUM_EXCESS && !MovementPhysics.altersPhysics(player, to)
                        && !MovementPhysics.altersPhysics(player, from) && !player.isInWater()
                        && (!ground || (!MovementPhysics.slipperyBelow(to) && !MovementPhysics.slipperyBelow(from)
                        && (recent[0] == null || !MovementPhysics.slipperyBelow(recent[0]))
                        && (recent[1] == null || !MovementPhysics.slipperyBelow(recent[1]))
                        && !soulBelow(to)))) {
                    track.streak++;
                    // The streak keeps counting past three, so every further exceeding move also
                    // reports.
                    violation = track.streak >= MOMENTUM_STREAK;
                } else track.streak = 0;
            }
        }
        track.push(dy, dist, onGround, now);
        recent[1] = recent[0];
        recent[0] = from.clone();
        return violation;
    }

    private static boolean soulBelow(Location loc) {
        // Matches any material whose enum name starts with SOUL_.
        String materialName = loc.clone().subtract(0, 0.5, 0).getBlock().getType().name();
        return materialName.startsWith("SOUL_");
    }

    public void remove(UUID id) {
        momentumTracks.remove(id);
        recentFroms.remove(id);
    }
}
