/*
 * Flags players whose attacks, block right-clicks and block digs fall off their body's view ray,
 * which points to a camera detached from the body. onMove feeds every destination yaw and pitch
 * into lookStillnessTracker, which reports how long the look has been unchanged and how fast it
 * turns. When the look has been still for at least staticMs(), an exact ray test against the
 * target's expanded box or the first block hit decides (Types A and B); otherwise an angular test
 * through CoarseAimEvaluator decides (Types C and D). An on-ray result clears pending
 * confirmations, and an off-ray result goes through hit.
 */
package org.braretec.goatanticheat.check.misc;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.misc.freecamaim.LookStillnessTracker;
import org.braretec.goatanticheat.violation.ViolationManager;

public class FreecamAim extends Check implements Listener {

    /**
     * Records even while the check is disabled, since there is no isEnabled test here, so
     * stillness history is ready when it is switched on.
     */
    @Override
    public void onMove(PlayerMoveEvent event, org.braretec.goatanticheat.data.PlayerData data) {
        Player p = event.getPlayer();
        Location to = event.getTo();
        // With no destination nothing is recorded, and the previous rotation keeps aging in the
        // tracker.
        if (to == null) return;
        lookStillnessTracker.recordMove(p.getUniqueId(), to.getYaw(), to.getPitch());
    }

    public FreecamAim(ViolationManager violationManager) {
        super("FreecamAim", "Misc", violationManager);
    }

    /**
     * Default still-look threshold in ms, used only as the fallback for
     * checks.FreecamAim.static_ms.
     */
    private static final long STATIC_LOOK_MS = 1500;
    private static final int CONFIRMATIONS = 3;

    // Slack added around the target's hitbox for the static-look ray test.
    private static final double ENTITY_TOLERANCE = 0.3;
    /**
     * Maximum ray length in blocks for both the entity box test and the block ray trace.
     */
    private static final double REACH = 7.0;

    private final LookStillnessTracker lookStillnessTracker = new LookStillnessTracker();

    /**
     * Passes the eye location, the target centre and radius, the current rotation speed and the
     * ping to CoarseAimEvaluator and returns its miss verdict, logging the measured angle, spread
     * and allowed angle on a miss.
     */
    private boolean coarseMiss(Player p, double cx, double cy, double cz, double radius) {
        java.util.UUID id = p.getUniqueId();
        org.braretec.goatanticheat.check.misc.freecamaim.CoarseAimEvaluator.Result result =
                org.braretec.goatanticheat.check.misc.freecamaim.CoarseAimEvaluator.evaluate(
                        p.getEyeLocation(), cx, cy, cz, radius, lookStillnessTracker.rotSpeed(id),
                        p.getPing());
        if (result.miss()) {
            debugLog(p, String.format(
                    "FreecamAim coarse: lệch %.1f° (bán kính %.1f°, cho phép %.1f°)",
                    result.angle(), result.spread(), result.allowed()));
        }
        return result.miss();
    }

    /**
     * Read from config on every call, so a missing key falls back to 1500 ms.
     */
    private long staticMs() {
        return org.braretec.goatanticheat.config.ConfigManager.getInstance().getConfig()
                .getInt("checks.FreecamAim.static_ms", (int) STATIC_LOOK_MS);
    }

    /**
     * A null elapsed time means no move has been recorded yet; returning false sends the caller to
     * the coarse path instead of the exact test.
     */
    private boolean lookStatic(Player p) {
        Long t = lookStillnessTracker.elapsedMs(p.getUniqueId());
        if (t == null) {
            debugLog(p, "FreecamAim: chưa có dữ liệu xoay (chưa thấy PlayerMoveEvent) - bỏ qua");
            return false;
        }
        boolean ok = t >= staticMs();
        if (!ok) debugLog(p, "FreecamAim: hướng nhìn mới đổi " + t + "ms trước (< "
                + staticMs() + "ms) - không tính");
        return ok;
    }

    /**
     * Disabled checks, combat-exempt players and players riding or sleeping are never judged, for
     * attacks and block actions alike.
     */
    private boolean skip(Player p) {
        return !isEnabled()
            || org.braretec.goatanticheat.check.combat.killaura.CombatExempt.skip(p.getUniqueId())
            || p.isInsideVehicle()
            || p.isSleeping();
    }

    // Type A/C - attacked entity is off the player's view ray.
    @org.bukkit.event.EventHandler
    public void onAttack(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (event.isCancelled()) return;
        // Sweep damage hits entities that were not aimed at.
        if (event.getCause() == org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        // Only a Player damager is judged; any other damager entity returns here.
        if (!(event.getDamager() instanceof Player p) || skip(p)) return;
        org.bukkit.entity.Entity target = event.getEntity();

        // Coarse path: look direction changing (or player moving) - test the SERVER
        // eye-position ray against the target's AABB expanded by its own angular spread.
        if (!lookStatic(p)) {
            org.bukkit.util.BoundingBox bb = target.getBoundingBox();
            // Radius is half the largest box dimension, so a box 0.6 wide and 1.8 high gives 0.9.
            double rad = Math.max(bb.getWidthX(), Math.max(bb.getHeight(), bb.getWidthZ())) * 0.5;
            if (coarseMiss(p, bb.getCenterX(), bb.getCenterY(), bb.getCenterZ(), rad)) {
                hit(p, "Type C", "đánh " + target.getType() + " lệch xa tia nhìn của thân khi đang xoay/di chuyển (camera tách khỏi thân)");
            } else {
                lookCleared(p);
            }
            // The coarse verdict is final here; the exact ray test below runs only for a still
            // look.
            return;
        }

        org.bukkit.Location eyeLoc = p.getEyeLocation();
        org.bukkit.util.Vector eye = eyeLoc.toVector();
        org.bukkit.util.Vector dir = eyeLoc.getDirection().normalize();
        // Tolerance is the fixed 0.3 slack plus a ping-dependent term from pingCompensation with
        // the arguments 0.18 and 0.35.
        double tol = ENTITY_TOLERANCE + pingCompensation(p, 0.18, 0.35);
        // expand grows the box by tol on every side before the ray test.
        org.bukkit.util.BoundingBox box = target.getBoundingBox().expand(tol);
        // A non-null result means the view ray meets the expanded box within REACH blocks.
        if (box.rayTrace(eye, dir, REACH) != null) {
            lookCleared(p);
            return;
        }
        hit(p, "Type A", "đánh " + target.getType() + " ngoài tia nhìn khi hướng nhìn đứng yên >=1.5s (camera tách khỏi thân)");
    }

    // Type B/D - clicked/damaged block is not on the player's view ray.
    @org.bukkit.event.EventHandler
    public void onInteract(org.bukkit.event.player.PlayerInteractEvent event) {
        org.bukkit.event.block.Action a = event.getAction();
        // Left-clicks are judged by onDig; right-clicks fire once per hand, so only the main hand counts.
        if (a != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        org.bukkit.block.Block clicked = event.getClickedBlock();
        if (clicked == null) return;
        blockAim(event.getPlayer(), clicked, "tương tác");
    }

    @org.bukkit.event.EventHandler
    public void onDig(org.bukkit.event.block.BlockDamageEvent event) {
        if (event.isCancelled()) return;
        blockAim(event.getPlayer(), event.getBlock(), "đào");
    }

    /**
     * Shared by right-clicks and digs; what is only the label placed in the flag detail.
     */
    private void blockAim(Player p, org.bukkit.block.Block clicked, String what) {
        if (skip(p)) return;
        if (!lookStatic(p)) {
            // The block centre is its corner plus 0.5, and 0.87 is about half a unit cube's
            // diagonal (sqrt(3)/2 ≈ 0.866), so the sphere encloses the block.
            if (coarseMiss(p, clicked.getX() + 0.5, clicked.getY() + 0.5,
                    clicked.getZ() + 0.5, 0.87)) {
                hit(p, "Type D", what + " " + clicked.getType() + " lệch xa tia nhìn của thân khi đang xoay/di chuyển (camera tách khỏi thân)");
            } else {
                lookCleared(p);
            }
            return;
        }
        org.bukkit.Location eyeLoc = p.getEyeLocation();
        // Fluids are ignored, and passable blocks are not skipped, so they can stop the ray.
        org.bukkit.util.RayTraceResult r = p.getWorld().rayTraceBlocks(
                eyeLoc, eyeLoc.getDirection().normalize(), REACH,
                org.bukkit.FluidCollisionMode.NEVER, false);
        org.bukkit.block.Block hb = (r == null) ? null : r.getHitBlock();
        if (hb != null) {
            // Manhattan distance between the ray's hit block and the clicked block: a hit at
            // (10,64,5) against a click at (10,65,5) gives 1 and clears, while (11,65,5) gives 2.
            int d = Math.abs(hb.getX() - clicked.getX()) + Math.abs(hb.getY() - clicked.getY()) + Math.abs(hb.getZ() - clicked.getZ());
            if (d <= 1) { lookCleared(p); return; } // within one face of the true hit
        }
        // Reached when the ray hits nothing within REACH or hits a block more than one step from
        // the clicked one.
        hit(p, "Type B", what + " " + clicked.getType() + " ngoài tia nhìn khi hướng nhìn đứng yên >=1.5s (camera tách khỏi thân)");
    }

    // An on-ray interaction resets the pending confirmations.
    private void lookCleared(Player p) {
        confirmationTracker.clear(p.getUniqueId());
    }

    /**
     * Returns -1 when no rotation has been recorded, so the 4000 ms test in hit fails.
     */
    private long staticFor(Player p) {
        Long t = lookStillnessTracker.elapsedMs(p.getUniqueId());
        return t == null ? -1 : t;
    }

    private void hit(Player p, String type, String detail) {
        debugLog(p, "FreecamAim off-ray " + type + ": " + detail);
        // A miss while the look has been static for >=4s flags on the first hit.
        boolean clean = staticFor(p) >= 4000;
        // Example: a look still for 5000 ms needs 1 confirmation; one still for 2000 ms needs at
        // least 2, even if getConfirmationsNeeded() returns 1.
        int needed = clean ? 1 : Math.max(2, getConfirmationsNeeded());
        if (confirmationTracker.recordAndCheck(p.getUniqueId(), needed))
            flag(p, type, detail);
    }

    @Override
    public void clearData(java.util.UUID playerId) {
        super.clearData(playerId);
        // Drops the player's rotation history alongside the base class's per-player data.
        lookStillnessTracker.remove(playerId);
    }
}
