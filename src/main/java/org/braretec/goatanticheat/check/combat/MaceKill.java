/*
 * Judges mace hits by whether the attacker's recorded airborne episode supports a smash. evaluate
 * returns PASS for a descending hit with real vertical movement and at least 1.5 blocks of fall.
 * It returns FLAG for damage at or above 11.5 without that trajectory, and ignores weaker hits.
 * onDamage takes the episode data from PlayerData, using the just-closed episode when the hit
 * lands at touchdown. It then overrides the verdict to FLAG on a fabricated vertical spike, or on
 * a teleport round trip before smash-level damage. Once a flag is confirmed, the episode id is
 * stored so later hits in the same active episode are skipped unless a spike precedes them.
 */
package org.braretec.goatanticheat.check.combat;

import java.util.UUID;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.macekill.EpisodeFlagTracker;
import org.braretec.goatanticheat.check.combat.macekill.MaceDisarmer;
import org.braretec.goatanticheat.check.combat.macekill.SpikeDetector;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Detects mace attacks registered without a valid smash fall trajectory.
 *
 * {@link #evaluate(double, boolean, boolean, double)} passes an attack made while descending in an
 * airborne episode with real vertical displacement and enough fall. Otherwise smash-level damage is
 * flagged. A fabricated vertical spike or a teleport round trip before a smash-level hit also flags.
 */
public class MaceKill extends Check implements Listener {

    private static final double SMASH_LEVEL_DAMAGE_FLOOR = 11.5;
    private static final double MIN_FALL_DISTANCE_FOR_SMASH = 1.5;
    private static final long TELEPORT_ROUND_TRIP_MS = 500;
    private static final double TELEPORT_RETURN_TOLERANCE_BLOCKS = 3.0;
    // How many ticks after touchdown the just-closed episode's fall still counts for a smash.
    private static final long LANDING_SMASH_WINDOW_TICKS = 4;
    // Thresholds passed to SpikeDetector.
    private static final long SPIKE_WINDOW_MS = 600;
    private static final double SPIKE_UP_SINGLE = 3.0;
    private static final double SPIKE_DOWN_SINGLE = -4.5;
    private static final double ROUND_TRIP_MIN_STEP = 1.5;
    private static final double ROUND_TRIP_RETURN_TOLERANCE = 0.6;
    private static final int ROUND_TRIP_MAX_SNAPSHOTS = 5;

    /**
     * IGNORE_NON_SMASH covers hits below the smash damage floor that lack a valid trajectory.
     * These are neither passed nor flagged.
     */
    enum Verdict { PASS, FLAG, IGNORE_NON_SMASH }

    /**
     * Example: a fall of 2.0 with real airborne movement while descending gives PASS at any
     * damage. A fall of 1.0 with damage 12 gives FLAG, and with damage 8 gives IGNORE_NON_SMASH.
     */
    static Verdict evaluate(double episodeFall, boolean realAirborne, boolean descending, double damage) {
        if (realAirborne && episodeFall >= MIN_FALL_DISTANCE_FOR_SMASH && descending) {
            return Verdict.PASS;
        }
        if (damage < SMASH_LEVEL_DAMAGE_FLOOR) {
            return Verdict.IGNORE_NON_SMASH;
        }
        return Verdict.FLAG;
    }

    /**
     * Holds, per player, the id of the airborne episode in which a flag was last confirmed.
     */
    private final EpisodeFlagTracker episodeFlagged = new EpisodeFlagTracker();

    public MaceKill(ViolationManager violationManager) {
        super("MaceKill", "Combat", violationManager);
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;
        // Self-inflicted damage causes are not mace attacks.
        if (SelfDamageCauses.isSelfInflicted(event.getCause())) return;
        // Any main-hand item whose material name contains MACE qualifies.
        if (!attacker.getInventory().getItemInMainHand().getType().name().contains("MACE")) return;

        UUID id = attacker.getUniqueId();
        // An exempt player also loses the stored episode marker, so a later hit is judged afresh.
        if (ExemptionManager.getInstance().isExemptAny(id)) { episodeFlagged.clear(id); return; }
        if (attacker.isInsideVehicle()) return;

        double damage = event.getDamage();
        PlayerData data = DataManager.getInstance().getData(id);

        // Computed independently of the episode-level gate so a fabricated spike is caught even
        // inside an episode that was already flagged.
        boolean suspiciousSpike = SpikeDetector.hasFabricatedSpike(data,
                SPIKE_WINDOW_MS, SPIKE_UP_SINGLE, SPIKE_DOWN_SINGLE,
                ROUND_TRIP_MIN_STEP, ROUND_TRIP_RETURN_TOLERANCE, ROUND_TRIP_MAX_SNAPSHOTS);

        // Flag at most once per active airborne episode, unless a fabricated spike precedes this attack.
        Long flaggedEpisode = episodeFlagged.get(id);
        // Skips only while the flagged episode is still the active current one. A new or closed
        // episode is judged again.
        if (!suspiciousSpike && flaggedEpisode != null
                && flaggedEpisode == data.getCurrentEpisodeId() && data.isEpisodeActive()) return;

        double episodeFall = data.getCurrentEpisodeFall();
        boolean landedDescent = false;
        // The attack can land on the touchdown tick after the episode closed: use the just-closed
        // fall within the landing window.
        if (episodeFall <= 0.0) {
            double landed = data.getRecentlyClosedEpisodeFall(LANDING_SMASH_WINDOW_TICKS);
            if (landed > 0.0) {
                episodeFall = landed;
                // The just-closed episode's trajectory is judged, as its fall is.
                landedDescent = data.hadRealDescentInClosedEpisode();
                debugLog(attacker, String.format(
                        "using just-closed episode fall=%.2f (smash at touchdown)", landed));
            }
        }
        // A just-closed episode with real descent counts as both descending and really airborne.
        boolean descending = landedDescent || data.isCurrentlyDescending();
        boolean realAirborne = landedDescent || data.hasRealVerticalMovementInCurrentEpisode();
        debugLog(attacker, String.format(
                "MaceKill: damage=%.2f episodeFall=%.2f realAirborne=%s descending=%s gliding=%s velY=%.2f",
                damage, episodeFall, realAirborne, descending,
                attacker.isGliding(), attacker.getVelocity().getY()));

        // Only logged here. The verdict from evaluate already refuses to pass such a claimed fall.
        if (!realAirborne && episodeFall >= MIN_FALL_DISTANCE_FOR_SMASH) {
            debugLog(attacker, String.format(
                    "claimed fall %.2f but episode has NO real vertical displacement - trajectory not trusted",
                    episodeFall));
        }

        Verdict verdict = evaluate(episodeFall, realAirborne, descending, damage);
        if (suspiciousSpike) {
            debugLog(attacker,
                    "fabricated vertical spike in the last 600ms of movement history - overriding verdict to FLAG");
            verdict = Verdict.FLAG;
        }
        boolean smashLevelDamage = damage >= SMASH_LEVEL_DAMAGE_FLOOR;
        // The teleport test is skipped when the verdict is already FLAG, and it applies only at
        // smash-level damage.
        if (verdict != Verdict.FLAG && smashLevelDamage
                && data.hasSuspiciousTeleportRoundTrip(TELEPORT_ROUND_TRIP_MS, TELEPORT_RETURN_TOLERANCE_BLOCKS)) {
            debugLog(attacker, String.format(
                    "teleport round-trip detected within %dms + smash-level damage=%.1f - overriding verdict to FLAG",
                    TELEPORT_ROUND_TRIP_MS, damage));
            verdict = Verdict.FLAG;
        }

        debugLog(attacker, String.format("damage=%.1f episodeFall=%.2f descending=%s realAirborne=%s eventFall=%.2f verdict=%s onGround=%s",
                damage, episodeFall, descending, realAirborne,
                attacker.getFallDistance(), verdict, attacker.isOnGround()));

        if (verdict != Verdict.FLAG) return;

        // MaceDisarmer.disarm runs on every FLAG verdict, before and regardless of the
        // confirmation count, and its returned text is logged.
        debugLog(attacker, MaceDisarmer.disarm(attacker));
        if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
            // Recording the episode id makes later hits in the same active episode return at the
            // gate above.
            episodeFlagged.mark(id, data.getCurrentEpisodeId());
            // The reason is picked in order: spike first, then a re-checked teleport round trip,
            // then the short fall.
            String flagReason = suspiciousSpike ? String.format("damage=%.1f, mace attack immediately preceded by non-physical vertical position packets (up/down spike within %dms) - fabricated fall height",
                            damage, SPIKE_WINDOW_MS)
                    : smashLevelDamage && data.hasSuspiciousTeleportRoundTrip(TELEPORT_ROUND_TRIP_MS, TELEPORT_RETURN_TOLERANCE_BLOCKS)
                    ? String.format("damage=%.1f smash-level, immediately preceded by a teleport up then back down within %dms - no legitimate fall, position was fabricated",
                            damage, TELEPORT_ROUND_TRIP_MS)
                    : String.format("damage=%.1f smash-level but this airborne episode had only %.2f blocks of fall - no valid smash trajectory",
                            damage, episodeFall);
            flag(attacker, flagReason);
        }
    }

    @Override
    public void clearData(UUID playerId) { super.clearData(playerId); episodeFlagged.clear(playerId); }
}
