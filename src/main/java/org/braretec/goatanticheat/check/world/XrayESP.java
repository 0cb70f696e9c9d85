/*
 * Watches block breaks for diamond, emerald and ancient-debris finds and turns them into a
 * per-player X-ray confidence. onMove feeds the chunk-entry tracker so each find's time since
 * entering its chunk is known. onBlockBreak adds every broken block to the mined window and the
 * recent-break history, but only valuable breaks update the blind-hit, chunk-speed and find-time
 * windows and call evaluate. evaluate runs the four analyzers, submits any evidence they return,
 * and scores all active evidence through the correlation engine to drive the violation counter;
 * clearData drops all of this per-player state.
 */
package org.braretec.goatanticheat.check.world;

import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.evidence.CorrelationEngine;
import org.braretec.goatanticheat.check.evidence.Evidence;
import org.braretec.goatanticheat.check.evidence.EvidenceEngine;
import org.braretec.goatanticheat.check.world.xray.ChunkEntryTracker;
import org.braretec.goatanticheat.check.world.xray.MiningSampleTracker;
import org.braretec.goatanticheat.check.world.xray.OreMiningAnalyzer;
import org.braretec.goatanticheat.check.world.xray.RecentBreakTracker;
import org.braretec.goatanticheat.check.world.xray.XrayEvidenceType;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * XrayESP — ore-mining pattern detector that emits behavioral leads only.
 *
 * <p>Four signals — blind-hit, high ore ratio, fast chunk find and
 * repeated valuable discovery — each produce an Evidence record. A
 * correlation engine combines the active evidence into a confidence;
 * each signal alone is capped (0.25-0.35) below the 0.42 alert level,
 * so only several signals together can reach it.
 *
 * <p>Client-side rendering is not observable on the server. The flag
 * text explicitly calls this a "behavioral lead".
 */
public class XrayESP extends Check implements Listener {

    private static final Set<Material> VALUABLE_ORES = EnumSet.of(
        Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
        Material.ANCIENT_DEBRIS,
        Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE
    );

    /**
     * Number of past break locations kept per player for the neighbour test in onBlockBreak.
     */
    private static final int RECENT_BREAK_HISTORY = 40;
    private static final int TOTAL_MINED_WINDOW = 150;
    /**
     * evaluate returns before any analyzer runs until the blind window holds at least five
     * valuable finds, so a player's first four finds only record samples.
     */
    private static final int MIN_ORE_SAMPLES = 5;
    private static final double BLIND_HIT_RATIO_THRESHOLD = 0.75;
    private static final double ORE_RATIO_THRESHOLD = 0.12;
    /** An ore found within this time after entering the chunk counts as "fast". */
    private static final long FAST_CHUNK_FIND_MS = 3000L;
    private static final double FAST_CHUNK_FIND_RATIO_THRESHOLD = 0.6;
    /**
     * 120000 ms, the span passed to recordFind; the find-frequency analyzer checks for six finds
     * within it.
     */
    private static final long FIND_FREQUENCY_WINDOW_MS = 120_000L;
    private static final int FIND_FREQUENCY_SUSPICIOUS_COUNT = 6;

    private static final double MIN_CORRELATION_CONFIDENCE = 0.42;
    private static final Map<XrayEvidenceType, Double> SOLO_CAPS =
            Map.of(
                    XrayEvidenceType.BLIND_HIT, 0.35,
                    XrayEvidenceType.ORE_RATIO, 0.30,
                    XrayEvidenceType.FAST_CHUNK_FIND, 0.30,
                    XrayEvidenceType.FIND_FREQUENCY, 0.25
            );
    /**
     * The evidence engine is built with a 3 * 60_000 = 180000 ms window; confidence is computed
     * from the evidence it still reports as active.
     */
    private final EvidenceEngine<XrayEvidenceType> evidenceEngine =
            new EvidenceEngine<>(3 * 60_000L);
    private final CorrelationEngine<XrayEvidenceType> correlationEngine =
            new CorrelationEngine<>(SOLO_CAPS);

    private final RecentBreakTracker recentBreaks = new RecentBreakTracker();
    private final MiningSampleTracker miningSamples = new MiningSampleTracker();
    private final ChunkEntryTracker chunkEntryTracker = new ChunkEntryTracker();

    public XrayESP(ViolationManager violationManager) {
        super("XrayESP", "World", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        chunkEntryTracker.onMove(event.getPlayer());
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent e) {
        if (!isEnabled()) return;
        if (e.isCancelled()) return;
        Player player = e.getPlayer();
        UUID id = player.getUniqueId();
        Block broken = e.getBlock();

        boolean isValuable = VALUABLE_ORES.contains(broken.getType());
        Deque<Boolean> mined = miningSamples.recordMined(id, isValuable, TOTAL_MINED_WINDOW);

        if (isValuable) {
            long now = System.currentTimeMillis();
            // A find counts as blind when the tracker reports no recently broken neighbour of the
            // ore among the player's stored break history.
            boolean blindHit = !recentBreaks.hasRecentlyBrokenNeighbor(id, broken.getLocation());
            // The blind-hit window keeps 30 samples and the chunk-speed window 20; both sizes are
            // literals here, not constants.
            Deque<Boolean> blindWindow = miningSamples.recordBlindHit(id, blindHit, 30);

            long chunkStart = chunkEntryTracker.entryTimeOrNow(id, now);
            // The comparison is strict: entering a chunk at 10000 ms and finding an ore at 12500
            // ms gives 2500 < 3000, a fast find, while a find at 13000 ms is not fast.
            boolean fastFind = (now - chunkStart) < FAST_CHUNK_FIND_MS;
            Deque<Boolean> chunkSpeed = miningSamples.recordChunkSpeed(id, fastFind, 20);

            Deque<Long> findTimes = miningSamples.recordFind(id, now, FIND_FREQUENCY_WINDOW_MS);

            evaluate(player, id, blindWindow, mined, chunkSpeed, findTimes);
        }

        // Recorded only after the blind-hit check, so the block just broken is not yet in the
        // history it is tested against.
        recentBreaks.recordBreak(id, broken.getLocation(), RECENT_BREAK_HISTORY);
    }

    /**
     * Each analyzer returns null when its pattern is absent; evidence submitted on earlier finds
     * stays in the active list and still counts toward the confidence computed here.
     */
    private void evaluate(Player player, UUID id,
                          Deque<Boolean> blindWindow, Deque<Boolean> minedWindow,
                          Deque<Boolean> chunkSpeedWindow, Deque<Long> findTimes) {
        // Gate: chỉ chạy các analyzer khi blind window có đủ số mẫu tối thiểu.
        if (blindWindow.size() < MIN_ORE_SAMPLES) return;

        Evidence<XrayEvidenceType> blindHit = OreMiningAnalyzer.analyzeBlindHits(
                blindWindow, BLIND_HIT_RATIO_THRESHOLD);
        if (blindHit != null) {
            evidenceEngine.submit(id, blindHit);
        }
        Evidence<XrayEvidenceType> oreRatio = OreMiningAnalyzer.analyzeOreRatio(
                minedWindow, ORE_RATIO_THRESHOLD);
        if (oreRatio != null) {
            evidenceEngine.submit(id, oreRatio);
        }
        Evidence<XrayEvidenceType> fastChunk = OreMiningAnalyzer.analyzeChunkFindSpeed(
                chunkSpeedWindow, FAST_CHUNK_FIND_RATIO_THRESHOLD, FAST_CHUNK_FIND_MS);
        if (fastChunk != null) {
            evidenceEngine.submit(id, fastChunk);
        }
        Evidence<XrayEvidenceType> findFreq = OreMiningAnalyzer.analyzeFindFrequency(
                findTimes, FIND_FREQUENCY_SUSPICIOUS_COUNT, FIND_FREQUENCY_WINDOW_MS);
        if (findFreq != null) {
            evidenceEngine.submit(id, findFreq);
        }

        // The summary of this list goes into both the debug line and the flag text.
        List<Evidence<XrayEvidenceType>> active = evidenceEngine.getActiveEvidence(id);
        double confidence = correlationEngine.computeConfidence(active);

        debugLog(player, "ore find: confidence=" + confidence + " evidence=" + OreMiningAnalyzer.summarize(active));

        // A find at or above 0.42 adds one violation, and a flag is raised only when checkAndReset
        // passes against the configured threshold; a find below 0.42 instead decays the counter by
        // the configured buffer, so the flag depends on high-confidence finds outnumbering low
        // ones.
        if (confidence >= MIN_CORRELATION_CONFIDENCE) {
            vlTracker.addViolation(id);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format(
                        "possible X-Ray mining pattern (behavioral lead, not proof) confidence=%.2f [%s]",
                        confidence, OreMiningAnalyzer.summarize(active)));
            }
        } else {
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        // The base class state is cleared first, then every tracker and the evidence engine drop
        // this player's samples.
        super.clearData(playerId);
        recentBreaks.remove(playerId);
        miningSamples.removeAll(playerId);
        chunkEntryTracker.removeAll(playerId);
        evidenceEngine.clear(playerId);
    }
}
