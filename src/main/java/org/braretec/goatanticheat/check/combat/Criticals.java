/*
 * Checks melee critical hits through two paths. Every packet goes to a signature recorder, which
 * is evaluated on movement and on each attack. For each qualifying player attack, onAttack applies
 * exemptions and environment skips, then reads server-side airborne data from PlayerData. It
 * records client-versus-server mismatches, crit eligibility, fall distance and airtime in
 * CriticalsState. The scorer turns that history into a detail and a confidence, which add weighted
 * violations or decay them.
 */
package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.events.PacketEvent;

import java.util.Deque;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.criticals.CriticalsEligibility;
import org.braretec.goatanticheat.check.combat.criticals.CriticalsExemptZones;
import org.braretec.goatanticheat.check.combat.criticals.CriticalsPacketSignature;
import org.braretec.goatanticheat.check.combat.criticals.CriticalsScorer;
import org.braretec.goatanticheat.check.combat.criticals.CriticalsState;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Detects spoofed vanilla criticals.
 *
 * Combines a packet-signature check with per-attack tracking of crit
 * eligibility, client-vs-server airborne mismatches, fall distance behind
 * crits and jump-to-attack timing, scored by {@link CriticalsScorer}.
 */
public class Criticals extends Check implements Listener {

    /**
     * The helpers keep per-player data and are cleared by UUID in clearData.
     */
    private final CriticalsState state = new CriticalsState();
    private final CriticalsExemptZones zones = new CriticalsExemptZones();
    private final CriticalsPacketSignature packetSignature = new CriticalsPacketSignature();
    private final CriticalsScorer scorer = new CriticalsScorer();

    public Criticals(final ViolationManager violationManager) {
        super("Criticals", "Combat", violationManager);
    }

    @Override
    public void onPacket(final PacketEvent event, final PlayerData data) {
        // Records every packet with no enabled or exemption check. Evaluation is gated in onMove
        // and onAttack.
        packetSignature.onPacket(event);
    }

    @Override
    public void onMove(final PlayerMoveEvent event, final PlayerData data) {
        if (!isEnabled()) return;
        final Player player = event.getPlayer();
        if (CombatExempt.skip(player.getUniqueId())) return;
        runPacketSignature(player);
    }

    private void runPacketSignature(final Player player) {
        // evaluate can return several details, and each one produces its own flag.
        for (final String detail : packetSignature.evaluate(player, getConfirmationsNeeded())) {
            flag(player, "Type Packet", detail);
        }
    }

    @EventHandler
    public void onAttack(final EntityDamageByEntityEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;
        // Sweep hits are secondary damage from one swing, so they are not treated as separate
        // attacks.
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        if (SelfDamageCauses.isSelfInflicted(event.getCause())) return;
        if (!(event.getDamager() instanceof final Player player)) return;

        final UUID id = player.getUniqueId();
        // The signature check runs before the exemption test, so it depends only on CombatExempt.
        if (!CombatExempt.skip(id)) runPacketSignature(player);

        // Exempt players have their crit history wiped, so earlier samples do not carry over once
        // the exemption ends.
        if (ExemptionManager.getInstance().isExemptAny(id)) {
            state.clear(id);
            return;
        }
        // These skips return without touching the stored history, unlike the exemption path.
        if (isServerLagging(player)) return;
        if (player.isInsideVehicle()) return;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        if (zones.isInLiquid(player)) return;
        if (zones.isOnClimbable(player)) return;
        if (zones.isOnSoftBlock(player)) return;

        final PlayerData pd = DataManager.getInstance().getData(id);

        // Based on the player's on-ground flag, which follows what the client reports, and
        // compared below with the server's own episode tracking.
        final boolean claimsAirborne = !player.isOnGround();
        final boolean serverSeesEpisode = pd.isEpisodeActive();
        final double episodeFall = pd.getCurrentEpisodeFall();
        final boolean descendingNow = pd.isCurrentlyDescending();
        final boolean realAirborne = pd.hasRealVerticalMovementInCurrentEpisode();
        final boolean qualifiesAsCrit = CriticalsEligibility.isVanillaCriticalEligible(
                player, claimsAirborne, descendingNow, zones);

        // A mismatch means the client claims to be airborne while the server sees neither an
        // active episode nor any real vertical movement. A true or false result is recorded on
        // every scored attack.
        final boolean spoofMismatch = claimsAirborne && !serverSeesEpisode && !realAirborne;
        state.recordMismatch(id, spoofMismatch);
        if (spoofMismatch) {
            debugLog(player, String.format(
                    "SPOOF MISMATCH: claims airborne but episode has NO vertical displacement at all " +
                    "(episodeFall=%.2f descending=%s airTicks=%d)",
                    episodeFall, descendingNow, pd.getCurrentAirTicks()));
        }

        // Returns the crit history deque that is passed on to the scorer.
        final Deque<Boolean> history = state.recordCrit(id, qualifiesAsCrit);
        if (qualifiesAsCrit) {
            state.recordFallBehindCrit(id, episodeFall);
            debugLog(player, String.format("crit recorded: episodeFall=%.4f claimsAirborne=%s serverEpisode=%s",
                episodeFall, claimsAirborne, serverSeesEpisode));
        }

        // jump-to-attack timing: record how many ticks the player was airborne
        // before landing the crit.
        if (qualifiesAsCrit) {
            final long airborneTicks = pd.getCurrentAirTicks();
            // Only airtimes of 1 to 29 ticks are recorded. Values of 0 or 30 and above are
            // dropped.
            if (airborneTicks > 0 && airborneTicks < 30) {
                state.recordJumpToAttackTicks(id, airborneTicks);
            }
        }

        evaluate(player, id, history);
    }

    private void evaluate(final Player player, final UUID id,
                          final Deque<Boolean> history) {
        final CriticalsScorer.Result r = scorer.evaluate(
            history, state.mismatches(id), state.fallsBehindCrit(id),
            state.jumpTimings(id));

        // An empty detail means there is nothing to report, so neither a violation nor decay
        // happens.
        if (r.detail().isEmpty()) return;

        debugLog(player, r.detail() + " confidence=" + String.format("%.2f", r.confidence()));
        if (r.confidence() > 0.0) {
            // Adds a violation weighted by the scorer's confidence, with the remaining bounds
            // passed as fixed values.
            vlTracker.addViolation(id, r.confidence(), 0.0, 0.6, 1.5);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, r.detail() + " (sustained near-100% crit rate with mechanical "
                    + "jump-to-attack timing)");
            }
        } else {
            // Decays when the scorer produced a detail but a confidence of zero or less.
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(final UUID playerId) {
        super.clearData(playerId);
        state.clear(playerId);
        packetSignature.clear(playerId);
    }

    /** Delegates to {@link CriticalsEligibility}. */
    static boolean isVanillaCriticalEligible(boolean claimsAirborne, boolean descendingNow,
                                             boolean sprinting, boolean insideVehicle,
                                             boolean glidingOrSwimming, boolean blindness,
                                             boolean slowFalling, boolean levitation,
                                             boolean inWaterOrClimbable) {
        // Package-level overload that takes plain booleans instead of a Player and passes them
        // straight through.
        return CriticalsEligibility.isVanillaCriticalEligible(claimsAirborne, descendingNow,
            sprinting, insideVehicle, glidingOrSwimming, blindness, slowFalling, levitation,
            inWaterOrClimbable);
    }
}
