package org.braretec.goatanticheat.check.world;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.world.airplaceairclick.AirClickCursorTracker;
import org.braretec.goatanticheat.check.world.airplaceairclick.AirClickGeometry;
import org.braretec.goatanticheat.check.world.airplaceairclick.AirClickPairTracker;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.detection.BedrockPlayerDetector;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * AirPlace sub-detection (Type G): placing into an air cell that is also
 * the reported reference block (against == placed, replaced state is air).
 *
 * DETECTION PIPELINE:
 *   1. onInteractForAirClick(PlayerInteractEvent) caches the most recent
 *      interact's cursor data.
 *   2. onBlockPlace(BlockPlaceEvent) checks for against == placed with an
 *      air replaced state and a block item in hand.
 *   3. The cached cursor is evaluated by {@link AirClickGeometry}. Without
 *      a cursor, or with a centred-up cursor, the flag fires immediately;
 *      otherwise it needs a pair of weak samples within the pair window.
 *   4. On fire the placement is flagged with weight 1.5 and cancelled.
 *
 * Bedrock players are skipped while geyser support is enabled.
 */
public class AirPlaceAirClick extends Check implements Listener {
    private static final double G_CURSOR_EPS = 0.01;
    private static final long G_PAIR_WINDOW_MS = 6000L;
    private static final long G_INTERACT_MAX_AGE_MS = 250L;
    private static final double G_FLAG_WEIGHT = 1.5;

    // Cached cursor data from the latest interact per player.
    private final AirClickCursorTracker airClickCursorTracker = new AirClickCursorTracker();
    // Pair-window state for weak (off-centre cursor) samples.
    private final AirClickPairTracker airClickPairTracker = new AirClickPairTracker();

    public AirPlaceAirClick(ViolationManager violationManager) {
        super("AirPlaceAirClick", "World", violationManager);
    }

    /**
     * MONITOR with ignoreCancelled false caches the cursor even for interacts that other plugins
     * cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInteractForAirClick(PlayerInteractEvent event) {
        // Each cached interact replaces the previous one. At placement, an interact older than
        // G_INTERACT_MAX_AGE_MS (250 ms) is judged against that limit by AirClickGeometry.
        airClickCursorTracker.recordInteract(event);
    }

    /**
     * Type G primary path.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;

        // Any exception from the evaluation is logged instead of propagated.
        Player player = event.getPlayer();
        // Any Throwable is only logged. The placement then goes ahead uncancelled and unflagged.
        try {
            evaluateAirClick(event, player, player.getUniqueId());
        } catch (Throwable t) {
            debugLog(player, "Type G error: " + t);
        }
    }

    /**
     * Type G core evaluator.
     *
     * @return true if the placement was flagged and cancelled
     */
    private boolean evaluateAirClick(BlockPlaceEvent event, Player player, UUID id) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        // If the config key is missing, geyser support counts as enabled, so Bedrock players are
        // skipped.
        boolean geyserSupportOn = cfg.getBoolean("features.geyser-support.enabled", true);
        if (geyserSupportOn && BedrockPlayerDetector.getInstance().isBedrockPlayer(player)) {
            return false;
        }

        Block placed = event.getBlockPlaced();
        Block against = event.getBlockAgainst();
        if (placed == null || against == null) return false;
        if (placed.getType() == Material.SCAFFOLDING
            || event.getItemInHand().getType() == Material.SCAFFOLDING) {
            return false;
        }

        // against and placed must be the same cell.
        if (placed.getX() != against.getX()
            || placed.getY() != against.getY()
            || placed.getZ() != against.getZ()) {
            return false;
        }

        // Replaced state must be air.
        Material replaced = event.getBlockReplacedState().getType();
        // All three air materials count, so cave and void air cells are treated the same as normal
        // air.
        if (replaced != Material.AIR
            && replaced != Material.CAVE_AIR
            && replaced != Material.VOID_AIR) {
            return false;
        }

        // Item in hand must be a block.
        if (!event.getItemInHand().getType().isBlock()) return false;
        // Powder snow placements are exempt.
        if (placed.getType() == Material.POWDER_SNOW) return false;

        // Wall-clock milliseconds are used for both the interact age and the pair window.
        long nowMs = System.currentTimeMillis();
        AirClickCursorTracker.AirClickInfo info = airClickCursorTracker.getInfo(id);
        AirClickGeometry.Geometry geo = AirClickGeometry.evaluate(
            info, nowMs, G_INTERACT_MAX_AGE_MS, against, G_CURSOR_EPS);

        final boolean haveCursor = geo.haveCursor();
        final boolean centredUp = geo.centredUp();

        final boolean fire;
        if (!haveCursor || centredUp) {
            // No cursor or centred-up cursor: fire immediately and record the hit.
            fire = true;
            // A strong hit is also recorded so the pair tracker counts it toward later weak
            // samples.
            airClickPairTracker.recordHit(id, nowMs);
        } else {
            // Off-centre cursor: needs a pair within the pair window.
            fire = airClickPairTracker.recordWeakAndCheckPair(id, nowMs, G_PAIR_WINDOW_MS);
        }
        if (!fire) return false;

        String cursorStr = haveCursor
            ? String.format("(%.3f,%.3f,%.3f) face=%s",
                info.rx(), info.ry(), info.rz(), info.face())
            : "unknown";
        debugLog(player, "Type G: air click placed=" + placed.getType()
            + " cursor=" + cursorStr);

        // Register this placement for Scaffold's cross-check.
        Scaffold.lastPlaceClaimedBy.put(id, placed.getLocation());

        flag(player, "Type G",
            "right-clicked an AIR cell (replaced=" + replaced
            + ", against==placed) cursor=" + cursorStr
            + " - vanilla client cannot target air", G_FLAG_WEIGHT);

        // Cancel the placement.
        event.setCancelled(true);
        return true;
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        airClickCursorTracker.removeAll(playerId);
        airClickPairTracker.removeAll(playerId);
    }
}
