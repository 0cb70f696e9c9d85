/*
 * Detects automated end-crystal combat by following each crystal from the right-click that places
 * it, through its spawn, to the hit that breaks it. Rotation packets go into a per-player ring,
 * crystal right-clicks become pending places, a spawned crystal is matched to a recent nearby
 * placer and stored by entity id, and a hit from that owner turns it into a pending cycle. Each
 * cycle is finalized once, either by a hotbar switch soon after the break or by a delayed task,
 * and then passed to four analyzers whose evidence is correlated into a confidence that drives the
 * violation level. Alongside this, place and break signatures, cadence, silent swaps and macro
 * chains are flagged directly when their own trackers trigger.
 */
package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.autocrystal.ActiveCrystalTracker;
import org.braretec.goatanticheat.check.combat.autocrystal.AngularMath;
import org.braretec.goatanticheat.check.combat.autocrystal.AutoCrystalEvidenceType;
import org.braretec.goatanticheat.check.combat.autocrystal.BurstWindowTracker;
import org.braretec.goatanticheat.check.combat.autocrystal.CadenceTracker;
import org.braretec.goatanticheat.check.combat.autocrystal.CpvpMacroTracker;
import org.braretec.goatanticheat.check.combat.autocrystal.EvidenceSummarizer;
import org.braretec.goatanticheat.check.combat.autocrystal.PendingCrystal;
import org.braretec.goatanticheat.check.combat.autocrystal.PendingCycle;
import org.braretec.goatanticheat.check.combat.autocrystal.PendingCycleTracker;
import org.braretec.goatanticheat.check.combat.autocrystal.PendingPlaceTracker;
import org.braretec.goatanticheat.check.combat.autocrystal.PlaceSignatureDetector;
import org.braretec.goatanticheat.check.combat.autocrystal.RotationPacketRing;
import org.braretec.goatanticheat.check.combat.autocrystal.SwapUseTracker;
import org.braretec.goatanticheat.check.combat.autocrystal.analyzer.BurstRateAnalyzer;
import org.braretec.goatanticheat.check.combat.autocrystal.analyzer.CycleTimingAnalyzer;
import org.braretec.goatanticheat.check.combat.autocrystal.analyzer.PacketLatencyAnalyzer;
import org.braretec.goatanticheat.check.combat.autocrystal.analyzer.RotationPatternAnalyzer;
import org.braretec.goatanticheat.check.combat.autocrystal.history.CrystalCycleHistory;
import org.braretec.goatanticheat.check.combat.autocrystal.history.CrystalCycleSnapshot;
import org.braretec.goatanticheat.check.evidence.CorrelationEngine;
import org.braretec.goatanticheat.check.evidence.Evidence;
import org.braretec.goatanticheat.check.evidence.EvidenceEngine;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.violation.ViolationManager;

public class AutoCrystal extends Check implements Listener {

    /**
     * Per-evidence-type caps handed to the correlation engine; every value here (0.35 to 0.40) is
     * below MIN_CORRELATION_CONFIDENCE of 0.42.
     */
    private static final Map<AutoCrystalEvidenceType, Double> SOLO_CAPS = Map.of(
            AutoCrystalEvidenceType.CYCLE_TIMING, 0.40,
            AutoCrystalEvidenceType.ROTATION_PATTERN, 0.35,
            AutoCrystalEvidenceType.PACKET_LATENCY, 0.35,
            AutoCrystalEvidenceType.BURST_RATE, 0.35
    );
    /**
     * A finalized cycle adds to the violation level only when the correlated confidence reaches
     * this value; below it the level decays instead.
     */
    private static final double MIN_CORRELATION_CONFIDENCE = 0.42;
    /**
     * Longest gap between a recorded right-click and the crystal spawn for the two to be paired in
     * onCrystalSpawn.
     */
    private static final long PLACE_MATCH_WINDOW_MS = 250;
    /**
     * A hotbar switch finalizes the pending cycle with a measured break-to-switch time only if it
     * comes within this many ms of the break.
     */
    private static final long SWITCH_MATCH_WINDOW_MS = 500;
    /**
     * The rotation baseline is the newest ring sample taken at least this long before the place.
     */
    private static final long ROTATION_LOOKBACK_MS = 400;
    /**
     * Angular changes under this many degrees between the baseline and the place count as standing
     * still, so no rotate-to-place time is recorded.
     */
    private static final double ROTATION_STILL_DEGREES = 0.5;

    private final CrystalCycleHistory cycleHistory = new CrystalCycleHistory();
    private final EvidenceEngine<AutoCrystalEvidenceType> evidenceEngine = new EvidenceEngine<>();
    private final CorrelationEngine<AutoCrystalEvidenceType> correlationEngine = new CorrelationEngine<>(SOLO_CAPS);

    private final CycleTimingAnalyzer cycleTimingAnalyzer = new CycleTimingAnalyzer();
    private final RotationPatternAnalyzer rotationPatternAnalyzer = new RotationPatternAnalyzer();
    private final PacketLatencyAnalyzer packetLatencyAnalyzer = new PacketLatencyAnalyzer();
    private final BurstRateAnalyzer burstRateAnalyzer = new BurstRateAnalyzer();

    private final RotationPacketRing rotationRing = new RotationPacketRing();
    private final PlaceSignatureDetector placeSignatureDetector = new PlaceSignatureDetector();
    private final PendingPlaceTracker pendingPlaceTracker = new PendingPlaceTracker();
    private final ActiveCrystalTracker activeCrystalTracker = new ActiveCrystalTracker();
    private final PendingCycleTracker pendingCycleTracker = new PendingCycleTracker();
    private final BurstWindowTracker burstWindowTracker = new BurstWindowTracker();

    // Tick-locked place/break cadence settings.
    private static final int CADENCE_WINDOW = 16;
    /**
     * A cadence flag needs 14 of the last 16 alternating place/break gaps to agree, each gap
     * between 40 and 700 ms and within 24 ms of the others, which is about half of a 50 ms tick.
     */
    private static final int CADENCE_MIN_MATCHING = 14;
    private static final long CADENCE_MIN_GAP_MS = 40;
    private static final long CADENCE_MAX_GAP_MS = 700;
    private static final long CADENCE_TOLERANCE_MS = 24;
    private final CadenceTracker cadenceTracker = new CadenceTracker(CADENCE_WINDOW, CADENCE_MIN_MATCHING,
            CADENCE_MIN_GAP_MS, CADENCE_MAX_GAP_MS, CADENCE_TOLERANCE_MS);
    private final SwapUseTracker swapUseTracker = new SwapUseTracker();
    private final CpvpMacroTracker macroTracker = new CpvpMacroTracker();

    /**
     * Last action kind fed to cadence per player, 1 for place and 2 for break, used to pass only
     * alternating actions to the cadence tracker.
     */
    private final java.util.Map<UUID, Integer> lastCadenceKind = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Distance limit passed to matchPlacer when pairing a spawned crystal with a pending placer.
     */
    private static final double PLACER_MAX_DISTANCE = 7.0;

    public AutoCrystal(ViolationManager violationManager) {
        // The check registers as "AuraCrystal", which is also the name used in the macro config
        // key.
        super("AuraCrystal", "Combat", violationManager);
    }

    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        // Runs for every client packet: feeds the shared packet trace and the place-signature
        // detector, then stores yaw and pitch from rotation packets only.
        if (!isEnabled()) return;

        PacketType type = event.getPacketType();
        // Feed the shared client packet trace used by the break-signature check.
        org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace.feed(event);
        if (event.getPlayer() != null) {
            UUID pid = event.getPlayer().getUniqueId();
            // The signature detector gets a nanosecond timestamp, unlike the millisecond values
            // used by every other tracker in this class.
            long tNow = System.nanoTime();
            placeSignatureDetector.feedPacket(pid, type, tNow);
        }
        // Only LOOK and POSITION_LOOK carry a rotation, so the rotation ring sees no other packet
        // type.
        if (type != PacketType.Play.Client.LOOK && type != PacketType.Play.Client.POSITION_LOOK) return;

        UUID id = event.getPlayer().getUniqueId();
        float yaw;
        float pitch;
        try {
            // For these packets the first two float fields are yaw and pitch; a packet that cannot
            // be read is skipped instead of storing a bad sample.
            yaw = event.getPacket().getFloat().read(0);
            pitch = event.getPacket().getFloat().read(1);
        } catch (Exception e) {
            return;
        }
        rotationRing.record(id, nowMs(), yaw, pitch);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!isEnabled()) return;

        // Only right-clicks holding an end crystal count, whether aimed at a block or at air.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) return;
        if (event.getItem() == null || event.getItem().getType() != Material.END_CRYSTAL) return;

        Player player = event.getPlayer();
        if (event.getHand() == EquipmentSlot.HAND) {
            // Any throwable from the signature check is swallowed, so a failing check never stops
            // the cadence, swap and macro recording that follows.
            try { checkPlaceSignature(event, player); } catch (Throwable ignored) {}
        }
        // Record cadence + macro use once per hand (HAND event only) so an off-hand
        // duplicate can't double the place counter.
        if (event.getHand() == EquipmentSlot.HAND) {
            long nowMs = nowMs();
            swapUseTracker.onUse(player.getUniqueId(), player.getInventory().getHeldItemSlot(), nowMs);
            recordCadence(player, nowMs, "place");
            macroUse(player, nowMs);
            macroTracker.onCrystalPlace(player.getUniqueId(), nowMs);
        }
        // Air clicks have no clicked block, so the player's own location is used as the place
        // position for spawn matching.
        Location loc = event.getClickedBlock() != null
            ? event.getClickedBlock().getLocation()
            : player.getLocation();

        // A pending place is recorded for either hand, using the player's server-side yaw and
        // pitch at click time as the place rotation.
        pendingPlaceTracker.record(player.getUniqueId(), nowMs(),
            player.getLocation().getYaw(), player.getLocation().getPitch(), loc);
    }

    private void checkPlaceSignature(PlayerInteractEvent event, Player player) {
        PlaceSignatureDetector.EvaluatedPlace result = placeSignatureDetector.evaluate(player, event);
        if (result == null) return;
        // A result is flagged at full weight only when it was marked silent or repeated; a null
        // result or one with neither mark passes.
        if (result.silent() || result.repeat()) {
            flag(player, "Place", String.format(
                "GoatClient AutoCrystal: crystal placed with exact top-face-centre cursor (%.3f,%.3f,%.3f) silentLook=%s repeat=%s",
                result.rx(), result.ry(), result.rz(), result.silent(), result.repeat()), 1.0);
        }
    }

    @EventHandler
    public void onCrystalSpawn(org.bukkit.event.entity.EntitySpawnEvent event) {
        // Pairs each new crystal with the player who most recently placed near it, and records how
        // much and how long that player rotated before placing.
        if (!isEnabled()) return;
        if (!(event.getEntity() instanceof EnderCrystal)) return;
        Entity crystal = event.getEntity();
        long now = nowMs();

        // A crystal with no pending place within PLACER_MAX_DISTANCE and 250 ms is not tracked, so
        // breaking it later cannot form a cycle.
        Player owner = pendingPlaceTracker.matchPlacer(crystal, now, PLACER_MAX_DISTANCE, PLACE_MATCH_WINDOW_MS);
        if (owner == null) {
            if (ConfigManager.getInstance().isDebug()) {
                GoatAntiCheat.getInstance().getLogger().info("[AutoCrystal-Debug] crystal spawned at "
                    + crystal.getLocation() + " but no matching pending placer within 250ms/4 blocks - pendingPlace size="
                    + pendingPlaceTracker.size());
            }
            return;
        }

        UUID id = owner.getUniqueId();
        PendingPlaceTracker.PendingPlace place = pendingPlaceTracker.remove(id);

        long rotateToPlaceMs = -1L;
        double rotationDelta = 0.0;
        // Example: a place at 10 000 ms looks for the newest sample at or before 9 600 ms; if that
        // sample was at 9 550 ms and the angle moved 12 degrees, rotateToPlaceMs is 450.
        RotationPacketRing.Sample base = rotationRing.findBefore(id, place.timestamp() - ROTATION_LOOKBACK_MS);
        if (base != null) {
            rotationDelta = AngularMath.angularDistance(
                    base.yaw(), base.pitch(), place.yaw(), place.pitch());
            if (rotationDelta >= ROTATION_STILL_DEGREES) {
                rotateToPlaceMs = place.timestamp() - base.timestamp();
            }
        }

        // rotateToPlaceMs stays -1 when no baseline exists or the player stood still; the entry is
        // keyed by entity id so the hit handler can find it.
        activeCrystalTracker.put(crystal.getEntityId(),
                new PendingCrystal(id, now, rotateToPlaceMs, rotationDelta));
    }

    /**
     * MONITOR with ignoreCancelled sees only hits that actually went through after other plugins
     * had their say.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCrystalHit(EntityDamageByEntityEvent event) {
        if (!isEnabled()) return;
        if (!(event.getEntity() instanceof EnderCrystal)) return;
        if (!(event.getDamager() instanceof Player hitter)) return;

        long now = nowMs();

        // Silent-look break check on the hit crystal.
        try { checkBreakSignature(hitter, event.getEntity()); } catch (Throwable ignored) {}

        // Cadence: this hit is the "break" of this iteration (alternating recorder dedupes).
        recordCadence(hitter, now, "break");

        // CPVP chain macro: the crystal break feeds the melee -> obsidian -> crystal chain tracker.
        if (macroOn() && macroTracker.onCrystalBreak(hitter.getUniqueId(), now)) {
            flag(hitter, "Chain", "GoatClient LegitCrystal chain: melee hit -> obsidian within "
                + "600ms -> 3+ crystal place/break pairs (<=110ms each) inside 2.5s, repeated 3 times in 5 min", 1.0);
        }

        PendingCrystal crystal = activeCrystalTracker.get(event.getEntity().getEntityId());
        if (crystal == null) return;
        // Only the matched placer closes a cycle; hits on another player's crystal are ignored
        // from here on.
        if (!crystal.ownerId().equals(hitter.getUniqueId())) return;
        // removeIfMatches claims the entry only if it is still this same PendingCrystal, so two
        // hits on one crystal cannot build two cycles.
        if (!activeCrystalTracker.removeIfMatches(event.getEntity().getEntityId(), crystal)) return;

        long placeToBreakMs = now - crystal.placeTimestamp();
        // Ping and TPS are captured at break time and stored with the cycle for the latency
        // analyzer and the snapshot.
        PlayerData data = DataManager.getInstance().getData(crystal.ownerId());

        PendingCycle cycle = new PendingCycle(
                crystal.rotateToPlaceMs(), placeToBreakMs, crystal.rotationDeltaBeforePlace(),
                now, data.getPing(), data.getCurrentTps()
        );
        // Putting a new cycle replaces any older pending one for the owner, and the older one's
        // delayed task then stops at isCurrent.
        pendingCycleTracker.put(crystal.ownerId(), cycle);

        // Give a following hotbar switch a chance to finalize the cycle, then finalize it anyway.
        GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), hitter,
                () -> finalizeCycle(crystal.ownerId(), cycle, -1L), () -> {}, 11L);
    }

    /**
     * Flags a hit on a crystal that was preceded by a LOOK packet aimed exactly at the
     * crystal's centre.
     */
    private void checkBreakSignature(Player hitter, Entity crystal) {
        // Reads up to 6 recent attack records for the hitter from the shared client packet trace.
        org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace.Attack[] recs =
                org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace.attacks(hitter.getUniqueId(), 6);
        org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace.Attack mine = null;
        long nowNs = System.nanoTime();
        // Scans newest first and takes the latest attack on this crystal's entity id from under
        // one second (1 000 000 000 ns) ago.
        for (int i = recs.length - 1; i >= 0; i--) {
            if (recs[i].entityId() == crystal.getEntityId() && recs[i].isAttack()
                    && (nowNs - recs[i].tNs()) < 1_000_000_000L) { mine = recs[i]; break; }
        }
        // Returns unless that attack was preceded by a LOOK packet.
        if (mine == null || !mine.preLook()) return;

        // The LOOK immediately before the hit must be aimed at the crystal's real centre.
        org.bukkit.util.BoundingBox bb = crystal.getBoundingBox();
        // The eye location's yaw and pitch are compared with the exact direction from the eye to
        // the bounding-box centre.
        org.bukkit.Location eye = hitter.getEyeLocation();
        double tx = bb.getCenterX() - eye.getX();
        double ty = bb.getCenterY() - eye.getY();
        double tz = bb.getCenterZ() - eye.getZ();
        double hz = Math.hypot(tx, tz);
        // With less than 0.3 horizontal distance the target is almost straight up or down, where
        // yaw changes a lot for a tiny offset.
        if (hz < 0.3) return; // centre too close to judge aim
        // Converts the direction to Minecraft angles: a target straight along +Z gives atan2(1, 0)
        // = 90, so yaw 0, and a target above the eye gives a negative pitch.
        double wantYaw = Math.toDegrees(Math.atan2(tz, tx)) - 90.0;
        double wantPitch = -Math.toDegrees(Math.atan2(ty, hz));
        // Wraps the yaw difference into -180..180 before taking its size: eye yaw 359 against
        // wanted -1 differs by 360, which wraps to 0.
        double dy = Math.abs(((eye.getYaw() - wantYaw) % 360 + 540) % 360 - 180);
        double dp = Math.abs(eye.getPitch() - wantPitch);
        // Both angles must be within 0.3 degrees of the centre direction for the hit to be
        // flagged.
        if (dy <= 0.3 && dp <= 0.3) {
            flag(hitter, "Break", String.format(
                "GoatClient AutoCrystal: silent LOOK packet right before the hit, aimed at crystal centre (dYaw=%.2f dPitch=%.2f)", dy, dp), 1.0);
        }
    }

    // ---- cadence ------------------------------------------------------------

    private void recordCadence(Player player, long nowMs, String what) {
        // Stores the new kind and gets the previous one in one call; for place, place, break the
        // second place is dropped and the break is fed.
        Integer prevKind = lastCadenceKind.put(player.getUniqueId(), what.equals("place") ? 1 : 2);
        if (prevKind != null && prevKind == (what.equals("place") ? 1 : 2)) {
            // Only alternating place/break events are fed to the cadence tracker.
            return;
        }
        long median = cadenceTracker.record(player.getUniqueId(), nowMs);
        // A positive return is taken as the tracker's median gap once the window matches; for
        // example a median of 100 ms is reported as 2 ticks via Math.round(100 / 50.0).
        if (median > 0) {
            flag(player, "Cadence", String.format(
                "tick-locked place/break cadence: %d consecutive actions, gap=%dms (+-%dms, ~%d ticks) last=%s",
                CADENCE_WINDOW, median, CADENCE_TOLERANCE_MS, Math.round(median / 50.0), what));
        }
    }

    // ---- CPVP micro-behaviour macros ----------------------------------------

    private boolean macroOn() {
        // Macro tracking needs the check enabled and the config switch, which counts as on when
        // the key is absent.
        return isEnabled() && ConfigManager.getInstance().getConfig()
            .getBoolean("checks.AuraCrystal.macro.enabled", true);
    }

    private void macroUse(Player player, long nowMs) {
        if (!macroOn()) return;
        // Records the held slot at each crystal or obsidian use and flags at full weight when the
        // macro tracker reports a match.
        if (macroTracker.onUse(player.getUniqueId(), player.getInventory().getHeldItemSlot(), nowMs)) {
            flag(player, "Macro", "GoatClient CPVP macro: hotbar slot selected then used within "
                + "25-95ms, 8 times in a row on 2+ slots (spread <=30ms)", 1.0);
        }
    }

    /** Obsidian placements feed the macro and chain trackers. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onObsidianPlace(BlockPlaceEvent event) {
        // Only main-hand obsidian placements are counted, so an off-hand duplicate does not feed
        // the trackers twice.
        if (!macroOn() || event.getHand() != EquipmentSlot.HAND) return;
        if (event.getBlockPlaced().getType() != Material.OBSIDIAN) return;
        long nowMs = nowMs();
        Player p = event.getPlayer();
        macroUse(p, nowMs);
        macroTracker.onObsidian(p.getUniqueId(), nowMs);
    }

    /** Direct melee hits on living entities feed the chain tracker. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeForChain(EntityDamageByEntityEvent event) {
        if (!macroOn() || !(event.getDamager() instanceof Player hitter)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;
        // Only direct melee damage starts a chain; other damage causes to living entities are
        // ignored.
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        macroTracker.onMeleeHit(hitter.getUniqueId(), nowMs());
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        if (!isEnabled()) return;

        Player player = event.getPlayer();
        // Macro micro-behaviour tracking over EVERY hotbar switch.
        macroTracker.onHeld(player.getUniqueId(), event.getPreviousSlot(), event.getNewSlot(), nowMs());
        // Silent-swap: slot A -> crystal -> place -> back to A within a tick-scale window.
        if (swapUseTracker.onHeld(player.getUniqueId(), event.getPreviousSlot(),
                event.getNewSlot(), nowMs())) {
            flag(player, "Swap", "silent swap: hotbar slot switched to the crystal, crystal "
                + "placed in the same tick and slot restored within 150ms (3 times in 10s)");
        }
        // A switch with no pending cycle, or coming more than SWITCH_MATCH_WINDOW_MS after the
        // break, leaves finalizing to the delayed task.
        PendingCycle cycle = pendingCycleTracker.get(player.getUniqueId());
        if (cycle == null) return;

        long now = nowMs();
        long sinceBreak = now - cycle.breakTimestamp;
        if (sinceBreak > SWITCH_MATCH_WINDOW_MS) return;

        finalizeCycle(player.getUniqueId(), cycle, sinceBreak);
    }

    /**
     * Synchronized so the switch handler and the delayed task cannot finalize the same cycle
     * twice; the finalized flag and isCurrent check make only the first caller continue.
     */
    private synchronized void finalizeCycle(UUID ownerId, PendingCycle cycle, long breakToSwitchMs) {
        if (cycle.finalized) return;
        if (!pendingCycleTracker.isCurrent(ownerId, cycle)) return;
        cycle.finalized = true;
        // The cycle is removed before the player and lag checks, so a cycle from a lagging server
        // or a player who left is discarded, not retried.
        pendingCycleTracker.remove(ownerId);

        Player player = Bukkit.getPlayer(ownerId);
        if (player == null) return;
        if (isServerLagging(player)) return;

        CrystalCycleSnapshot snapshot = new CrystalCycleSnapshot(
                cycle.rotateToPlaceMs, cycle.placeToBreakMs, breakToSwitchMs,
                cycle.rotationDeltaBeforePlace, cycle.ping, cycle.tps
        );
        cycleHistory.record(ownerId, snapshot);

        // Adds this cycle's timestamp to the player's burst window and returns the kept timestamps
        // for both the raw count and the burst analyzer.
        java.util.Deque<Long> cycles = burstWindowTracker.recordAndTrim(ownerId, snapshot.timestamp);
        // Raw rate override: 14 or more cycles within 2000ms flags directly.
        int inWindow2s = BurstWindowTracker.countWithin(cycles, snapshot.timestamp, 2000L);
        // Fourteen cycles in 2000 ms, seven per second, flag at once and skip the analyzers and
        // violation level for this cycle.
        if (inWindow2s >= 14) {
            flag(player, String.format("extreme burst rate: %d cycles/2000ms (raw rate override)", inWindow2s));
            return;
        }

        java.util.Deque<CrystalCycleSnapshot> history = cycleHistory.getHistory(ownerId);
        // The timing and rotation analyzers read the whole cycle history, which already contains
        // this snapshot.
        Evidence<AutoCrystalEvidenceType> timingEvidence = cycleTimingAnalyzer.analyze(history);
        if (timingEvidence != null) evidenceEngine.submit(ownerId, timingEvidence);

        Evidence<AutoCrystalEvidenceType> rotationEvidence = rotationPatternAnalyzer.analyze(history);
        if (rotationEvidence != null) evidenceEngine.submit(ownerId, rotationEvidence);

        // Latency is judged from this cycle alone, using the ping and TPS captured at break time.
        Evidence<AutoCrystalEvidenceType> latencyEvidence = packetLatencyAnalyzer.analyze(
                cycle.placeToBreakMs, cycle.ping, cycle.tps);
        if (latencyEvidence != null) evidenceEngine.submit(ownerId, latencyEvidence);

        Evidence<AutoCrystalEvidenceType> burstEvidence = burstRateAnalyzer.analyze(cycles);
        if (burstEvidence != null) evidenceEngine.submit(ownerId, burstEvidence);

        // Confidence comes from all evidence the engine still holds for the player, not only what
        // was submitted for this cycle.
        List<Evidence<AutoCrystalEvidenceType>> activeEvidence = evidenceEngine.getActiveEvidence(ownerId);
        double confidence = correlationEngine.computeConfidence(activeEvidence);

        debugLog(player, String.format("cycle finalized: confidence=%s placeToBreak=%dms rotateToPlace=%dms evidence=%s",
            confidence, cycle.placeToBreakMs, cycle.rotateToPlaceMs,
            EvidenceSummarizer.summarize(activeEvidence)));

        if (confidence >= MIN_CORRELATION_CONFIDENCE) {
            // The violation level rises on a confident cycle, and a flag is raised only once it
            // passes the configured threshold.
            vlTracker.addViolation(ownerId, confidence, MIN_CORRELATION_CONFIDENCE, 0.6, 1.5);
            if (vlTracker.checkAndReset(ownerId, getThreshold())) {
                flag(player, String.format("confidence=%.2f [%s]", confidence,
                    EvidenceSummarizer.summarize(activeEvidence)));
            }
        } else {
            // A cycle below the confidence bar lets the violation level decay by the configured
            // buffer.
            vlTracker.decay(ownerId, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        // Removes the player's entries from the base check, the per-player trackers, the engines
        // and the cadence-kind map.
        super.clearData(playerId);
        placeSignatureDetector.clear(playerId);
        cycleHistory.clear(playerId);
        evidenceEngine.clear(playerId);
        rotationRing.clear(playerId);
        pendingPlaceTracker.clear(playerId);
        pendingCycleTracker.clear(playerId);
        burstWindowTracker.clear(playerId);
        cadenceTracker.clear(playerId);
        lastCadenceKind.remove(playerId);
        swapUseTracker.clear(playerId);
        macroTracker.clear(playerId);
    }

    /**
     * Returns milliseconds from the monotonic nanoTime clock. Every *Ms value and
     * window in this class uses these units.
     */
    private static long nowMs() {
        // nanoTime is monotonic but has no fixed origin, so these values are only good for
        // differences between two readings, never as wall-clock time.
        return System.nanoTime() / 1_000_000L;
    }
}
