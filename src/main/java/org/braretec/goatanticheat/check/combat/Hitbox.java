package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.util.RayTraceResult;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.hitbox.HitboxGeometry;
import org.braretec.goatanticheat.check.combat.hitbox.MomentumTracker;
import org.braretec.goatanticheat.check.combat.hitbox.PacketSwingSignatureTracker;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Hitbox - phát hiện hack mở rộng hitbox entity.
 * Type A - geometric: builds the player's look ray and intersects it with
 * the real hitbox of the entity about to take damage, widened by a small
 * tolerance for ping, target speed and recent momentum. An attack that lands
 * without the ray ever intersecting that box is evidence of a widened hitbox.
 * Type B - packet signature: USE_ENTITY arriving less than 12ms after an
 * ARM_ANIMATION that belongs to no attack (see {@link PacketSwingSignatureTracker}).
 * Counted/vl-decayed exactly like every other check - a false positive decays
 * out instead of instantly removing someone.
 */
public class Hitbox extends Check implements Listener {

    /**
     * Type A traces the look ray against the target's real box and flags only after repeated
     * misses; Type B counts attack packets that follow a stray swing.
     */
    public Hitbox(ViolationManager violationManager) {
        super("Hitbox", "Combat", violationManager);
    }

    /** Base allowance (blocks) added around the real hitbox. */
    private static final double TOLERANCE_BLOCKS = 0.1;

    /** Sanity cap on how far the ray is traced (blocks). */
    private static final double MAX_CHECK_DISTANCE = 6.0;

    private final MomentumTracker momentumTracker = new MomentumTracker();

    /** Extra tolerance added while the player has recent momentum (velocity or gliding). */
    private static final double MOMENTUM_TOLERANCE = 0.55;

    private final PacketSwingSignatureTracker packetSwingSignatureTracker = new PacketSwingSignatureTracker();

    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        // Feed the raw client packets into the shared packet trace.
        ClientPacketTrace.feed(event);
    }

    @EventHandler
    public void onVelocity(PlayerVelocityEvent event) {
        // Timestamps are monotonic milliseconds from nanoTime; onMove and onAttack must use the
        // same clock, or the momentum window comparison breaks.
        momentumTracker.recordNow(event.getPlayer().getUniqueId(), System.nanoTime() / 1_000_000L);
    }

    /* Gliding counts as momentum too, on top of the velocity events above. */
    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        // Gliding is recorded before the exemption check, so exempt players still build momentum
        // that widens tolerance once the exemption ends.
        if (player.isGliding()) momentumTracker.recordNow(player.getUniqueId(), System.nanoTime() / 1_000_000L);
        if (CombatExempt.skip(player.getUniqueId())) return;

        packetSignature(player);
    }

    private void packetSignature(Player player) {
        // advance can report several matches at once; each becomes its own Type B flag.
        int flagCount = packetSwingSignatureTracker.advance(player, getConfirmationsNeeded());
        for (int i = 0; i < flagCount; i++) {
            flag(player, "Type B", "USE_ENTITY đến <12ms sau một ARM_ANIMATION không thuộc đòn nào (click hụt rồi đánh cùng nhịp - vanilla luôn gửi đòn TRƯỚC swing)");
        }
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;
        /* A sweep hit's extra hit is a side effect of the player's real swing,
           not a new deliberate swipe; checking it here would double-flag one swing. */
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (CombatExempt.skip(player.getUniqueId())) return;

        /* Type B: check the swing/attack packet signature on every landed hit as well. */
        packetSignature(player);

        Entity target = event.getEntity();
        double targetSpeed = HitboxGeometry.targetSpeed(target);
        // Target speed adds twice its value, capped at 0.25 (reached at speed 0.125). Example:
        // speed 0.05 gives 0.1 + ping term + 0.1, and recent momentum adds 0.55 more.
        double tolerance = TOLERANCE_BLOCKS + pingCompensation(player, 0.18, 0.35) + Math.min(0.25, targetSpeed * 2.0);
        if (momentumTracker.recentMomentum(player, System.nanoTime() / 1_000_000L)) {
            tolerance += MOMENTUM_TOLERANCE;
        }
        RayTraceResult hit = HitboxGeometry.rayTraceRealBox(player, target, tolerance, MAX_CHECK_DISTANCE);

        // A ray that meets the widened box decays violation level, so isolated misses fade out.
        if (hit != null) {
            vlTracker.decay(player.getUniqueId(), getBuffer());
            return;
        }

        /* A single non-hitting attack (e.g. a lag spike or one tick of packet loss)
           should not instantly flag - same multi-evidence confirmation every other check uses.
           Type A: raw look-direction ray không chạm hitbox thật (real AABB). */
        if (confirmationTracker.recordAndCheck(player.getUniqueId(), getConfirmationsNeeded())) {
            flag(player, "Type A", "attack landed on " + target.getType()
                    + " without the real look-direction ray ever intersecting its real hitbox");
        }
    }

    @Override
    public void clearData(UUID playerId) {
        // ClientPacketTrace is static and shared with KillAura, so clearing here also drops that
        // player's trace for the other check.
        super.clearData(playerId);
        packetSwingSignatureTracker.clear(playerId);
        momentumTracker.clear(playerId);
        ClientPacketTrace.clear(playerId);
    }
}
