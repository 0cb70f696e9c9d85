/*
 * Flags attacks where the line from the attacker's eye to the target is judged blocked by solid
 * terrain. The nearest box point is found per axis by clamping each eye coordinate into the box's
 * range, and is passed with the eye-to-box distance to the wall test. Each blocked hit adds one
 * violation and flags when the threshold is reached; this class never decays the counter itself.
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
import org.braretec.goatanticheat.check.combat.reachwallinteract.WallInteractGeometry;
import org.braretec.goatanticheat.violation.ViolationManager;

public class ReachWallInteract extends Check implements Listener {

    public ReachWallInteract(ViolationManager violationManager) {
        super("ReachWallInteract", "Combat", violationManager);
    }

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

        // Clamping gives the box point nearest the eye; e.g. eye x 10.0 against a box spanning
        // 11.2 to 11.8 gives 11.2, while an eye coordinate already inside the range stays
        // unchanged.
        double closestX = WallInteractGeometry.clamp(eye.getX(), box.getMinX(), box.getMaxX());
        double closestY = WallInteractGeometry.clamp(eye.getY(), box.getMinY(), box.getMaxY());
        double closestZ = WallInteractGeometry.clamp(eye.getZ(), box.getMinZ(), box.getMaxZ());

        double dist = WallInteractGeometry.eyeToBoxDistance(eye, box);
        // Hits from under 0.5 blocks away are never tested for walls.
        if (dist < 0.5)
            return;

        if (!WallInteractGeometry.isBlockedByWall(player.getEyeLocation(), target, closestX, closestY, closestZ, dist))
            return;

        // Only hits that pass the wall test reach the counter; unblocked hits return above without
        // touching it.
        UUID id = player.getUniqueId();
        vlTracker.addViolation(id);
        if (vlTracker.checkAndReset(id, getThreshold())) {
            flag(player, "Type B", String.format("attacked %s through solid terrain (wall-interact)",
                    target.getType()));
        }
    }
}
