/*
 * Measures the distance from the attacker's eye to the target's bounding box on each direct player
 * attack and compares it with an allowed maximum. The maximum is the per-player value from
 * SpearReachConfig plus a ping allowance and a server-lag allowance. Each hit's over or under
 * result is recorded in a rolling window tracker, which can flag by itself. When it does not, an
 * over-range hit adds to the inherited violation counter and an in-range hit decays it.
 */
package org.braretec.goatanticheat.check.combat;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.check.combat.reach.OverRangeWindowTracker;
import org.braretec.goatanticheat.check.combat.reachwallinteract.WallInteractGeometry;
import org.braretec.goatanticheat.check.combat.reach.SpearReachConfig;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

public class Reach extends Check implements Listener {

    public Reach(ViolationManager violationManager) {
        super("Reach", "Combat", violationManager);
    }
    private final OverRangeWindowTracker overRangeWindowTracker = new OverRangeWindowTracker();

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!isEnabled())
            return;

        if (event.isCancelled())
            return;

        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK)
            return;

        UUID attackerId;
        if (!(event.getDamager() instanceof Player player))
            return;
        attackerId = player.getUniqueId();

        if (CombatExempt.skip(attackerId))
            return;

        Entity target = event.getEntity();

        BoundingBox box = target.getBoundingBox();

        Vector eye = player.getEyeLocation().toVector();
        double dist = WallInteractGeometry.eyeToBoxDistance(eye, box);

        PlayerData data = DataManager.getInstance().getData(player.getUniqueId());
        // The lag allowance is 0.02 for each TPS below 19; e.g. at 16 TPS it adds (19 - 16) * 0.02
        // = 0.06.
        double maxAllowed = SpearReachConfig.getMaxDistanceFor(player)
                + pingCompensation(player, 0.15, 0.3)
                + (data.getCurrentTps() < 19.0 ? (19.0 - data.getCurrentTps()) * 0.02 : 0);

        UUID id = player.getUniqueId();

        // Every hit is recorded here first; when the window flags, the per-hit counter is left
        // unchanged for this hit.
        boolean windowFlagged = overRangeWindowTracker.recordAndEvaluate(id, dist > maxAllowed, getThreshold());
        if (windowFlagged) {
            // The 4 and 14 in the message are fixed literals written here, not values read from
            // the tracker.
            flag(player, "Type A",
                    String.format("dist=%.2f cutoff=%.2f (>= %d/%d đòn gần nhất vượt tầm đã bù ping)",
                            dist, maxAllowed, 4, 14));
        } else if (dist > maxAllowed) {
            vlTracker.addViolation(id);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, "Type A", String.format("dist=%.2f cutoff=%.2f", dist, maxAllowed));
            }
        } else {
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        overRangeWindowTracker.clear(playerId);
    }
}
