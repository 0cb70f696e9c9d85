package org.braretec.goatanticheat.check.movement.fly;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Per-player Jump Boost level with a grace window after the effect ends. */
public final class JumpBoostTracker {

    /** playerUuid -> [level, expiry] of the most recently seen Jump Boost. */
    private final Map<UUID, long[]> jumpBoostSeen = new ConcurrentHashMap<>();

    /**
     * Track the player's Jump Boost level. Remembers it with an expiry so that for a
     * moment after the effect lapses the last level is still reported.
     *
     * @return active or remembered level (0 = none). When the effect is active, the
     *         remembered level is kept until {@code now + 6000}.
     */
    public int level(Player player, UUID id, long now) {
        PotionEffect jb = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jb != null) {
            // Amplifier 0 is Jump Boost I, reported as level 1.
            int level = jb.getAmplifier() + 1;
            /* A fresh sighting re-arms the window to its full length. */
            jumpBoostSeen.put(id, new long[]{level, now + 6000L});
            return level;
        }
        long[] seen = jumpBoostSeen.get(id);
        if (seen != null) {
            // The grace ends strictly at the expiry; 6000 is in the units of now.
            if (now < seen[1]) {
                return (int) seen[0];
            }
            // Once expired the entry is gone, so later calls report 0 until the effect is seen
            // again.
            jumpBoostSeen.remove(id); // grace expired
        }
        return 0;
    }

    /** Drop a player's tracking state. */
    public void clear(UUID id) {
        jumpBoostSeen.remove(id);
    }
}
