package org.braretec.goatanticheat.check.world;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.world.airplace.ChainAnchorClassifier;
import org.braretec.goatanticheat.check.world.airplace.FaceRayTracer;
import org.braretec.goatanticheat.check.world.airplace.NeighborSupportDetector;
import org.braretec.goatanticheat.check.world.airplace.TypeConfidenceTracker;
import org.braretec.goatanticheat.check.world.airplace.UnconfirmedPlacementTracker;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * AirPlace — placing blocks with no valid support (multi-type)
 *
 * Detection Types:
 *   A) Placing with no reference block reported at all (against == null)
 *   B) No solid face-neighbor after the 2-tick recheck, and the ray trace
 *      did not reach the reference block's face
 *   C) No solid face-neighbor after the 2-tick recheck, ray trace reached
 *      the face
 *   D) Placing against a non-solid / non-clickable reference block AND no
 *      solid neighbor anywhere around the placement
 *   E) The reference block is not adjacent to the placed cell (manhattan
 *      distance != 1) AND the placement is floating with no support
 *
 * Scaffolding placements, players who may fly and players in vehicles
 * are skipped.
 */
public class AirPlace extends Check implements Listener {

    // Placements waiting for the 2-tick recheck, with their ray-trace result.
    private final UnconfirmedPlacementTracker unconfirmedPlacements = new UnconfirmedPlacementTracker();
    // Per-type confidence buffers used by tryTypeFlag.
    private final TypeConfidenceTracker typeBuffers = new TypeConfidenceTracker();
    // Confirmations needed for the against == null fallback flag.
    private static final int AGAINST_NULL_CONFIRMATIONS = 1;

    public AirPlace(ViolationManager violationManager) {
        super("AirPlace", "World", violationManager);
    }

    // ── Primary detection: Bukkit BlockPlaceEvent ──────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Logged before the enabled check, so debug output shows entries even while the check is
        // disabled.
        debugLog(event.getPlayer(),
            "onBlockPlace ENTERED - placed=" + event.getBlockPlaced().getType()
            + " against=" + event.getBlockAgainst()
            + " enabled=" + isEnabled());

        if (!isEnabled()) return;
        // Runs at HIGH priority, so placements already cancelled at lower priorities are ignored.
        // This includes Type G cancellations made by AirPlaceAirClick.
        if (event.isCancelled()) return;
        if (event.getItemInHand().getType() == Material.SCAFFOLDING
            || event.getBlockPlaced().getType() == Material.SCAFFOLDING) {
            return;
        }
        Player player = event.getPlayer();
        // Placements by players with allowFlight are left to Type F in AirPlaceAllowFlight.
        if (player.getAllowFlight() || player.isInsideVehicle()) return;

        UUID id = player.getUniqueId();
        Block placed = event.getBlockPlaced();
        // against/manhattan data is unreliable for powder snow placement.
        if (placed.getType() == Material.POWDER_SNOW) {
            debugLog(player, "skip: powder snow bucket placement - against/manhattan data unreliable for this path");
            return;
        }
        // Register this placement for Scaffold's cross-check.
        Scaffold.lastPlaceClaimedBy.put(player.getUniqueId(), placed.getLocation());
        Block against = event.getBlockAgainst();

        // ── Type A: against == null ────────────────────────────────
        // No reference block reported at all. Falls back to the
        // confirmation tracker when the type buffer does not flag.
        if (against == null) {
            debugLog(player, "getBlockAgainst() returned null - no reference block at all, cannot be a legitimate placement");
            if (tryTypeFlag(player, id, "A", 0.95, 2.0, 4.0,
                "placed with no reference block (against=null)")) {
                // The placed block is turned to air instead of cancelling the event, so the event
                // stays uncancelled for later listeners.
                placed.setType(Material.AIR);
            } else if (confirmationTracker.recordAndCheck(id, AGAINST_NULL_CONFIRMATIONS)) {
                flag(player, "Type A",
                    "placed with no reference block reported at all (against=null)");
                placed.setType(Material.AIR);
            }
            return;
        }

        // ── Type D: non-solid/non-clickable against claim with no solid support ──
        // Fires only when the reference block is not a solid non-liquid block,
        // is not a real clickable block, and nothing solid touches the
        // placed cell. If the type buffer does not flag, the placement
        // continues through the remaining checks.
        if (!(against.getType().isSolid() && !against.isLiquid())
                && !ChainAnchorClassifier.isRealClickableBlock(against.getType())) {
            if (!NeighborSupportDetector.hasAnyDirectSolidNeighbor(placed)) {
                if (tryTypeFlag(player, id, "D", 0.85, 1.5, 3.0,
                    String.format("against=%s is air-like AND no solid neighbor anywhere around placement",
                        against.getType()))) {
                    placed.setType(Material.AIR);
                    // Return only when flagged. Otherwise the same placement still goes through
                    // Type E and the 2-tick recheck.
                    return;
                }
            }
        }

        // ── Type E: targetBlock consistency ───────────────────────────────
        // A legitimate reference block is exactly one block (manhattan
        // distance 1) away from the placed cell. The only tolerated
        // exception is a same-cell placement replacing a clickable block.
        // A non-adjacent reference only flags when the placed cell has no
        // solid neighbor and nothing solid below it.
        {
            int adx = Math.abs(against.getX() - placed.getX());
            int ady = Math.abs(against.getY() - placed.getY());
            int adz = Math.abs(against.getZ() - placed.getZ());
            // Example: against at (0,64,0) and placed at (1,65,0) gives 1+1+0 = 2, which is not
            // adjacent. A distance of 0 means the reference block is the placed cell itself.
            int manhattan = adx + ady + adz;
            if (manhattan != 1) {
                Material replacedType = event.getBlockReplacedState().getType();
                boolean sameCellOk = manhattan == 0
                    && ChainAnchorClassifier.isRealClickableBlock(replacedType);
                // The block directly below is also accepted as support here.
                boolean grounded = NeighborSupportDetector.hasAnyDirectSolidNeighbor(placed)
                    || placed.getRelative(BlockFace.DOWN).getType().isSolid();
                debugLog(player, String.format(
                    "TypeE: against=%s replaced=%s placed=%s manhattan=%d grounded=%s sameCellOk=%s",
                    against.getType(), replacedType, placed.getType(), manhattan, grounded, sameCellOk));
                if (!sameCellOk && !grounded) {
                    if (tryTypeFlag(player, id, "E", 0.9, 1.6, 3.2,
                        String.format(
                            "against not adjacent manhattan=%d AND placement floating with no support - "
                            + "placed=(%d,%d,%d) against=(%d,%d,%d)",
                            manhattan,
                            placed.getX(), placed.getY(), placed.getZ(),
                            against.getX(), against.getY(), against.getZ()))) {
                        placed.setType(Material.AIR);
                        return;
                    }
                }
            }
        }

        // ── placement tracking + deferred 2-tick recheck (Type B/C) ─
        // The tracked record carries the ray-trace result so the 2-tick
        // recheck can pick the type and confirmation count.
        UnconfirmedPlacementTracker.RayTraceResult rayTraceResult = FaceRayTracer.reachesFace(player, against)
            ? UnconfirmedPlacementTracker.RayTraceResult.REACHED
            : UnconfirmedPlacementTracker.RayTraceResult.NOT_REACHED;

        debugLog(player, "rayTraceResult=" + rayTraceResult);
        // Tracked before scheduling so the recheck can find the ray-trace result for this
        // location.
        unconfirmedPlacements.track(id, placed.getLocation(), rayTraceResult);

        // ── Schedule 2-tick recheck ────────────────────────────────
        GoatSchedulerProvider.get().runEntityTask(
            GoatAntiCheat.getInstance(),
            player,
            () -> recheckAfterDelay(player, id, placed, against),
            null,
            2L
        );
    }

    private void recheckAfterDelay(Player player, UUID id, Block placed, Block against) {
        UnconfirmedPlacementTracker.RayTraceResult rayTraceResult = unconfirmedPlacements.rayTraceResultFor(id, placed.getLocation());
        // Block is already gone; drop the tracked entry.
        if (placed.getType() == Material.AIR) {
            unconfirmedPlacements.remove(id, placed.getLocation());
            return;
        }
        // A solid face neighbor that appeared within the 2 ticks clears the placement without a
        // flag.
        if (unconfirmedPlacements.hasSolidFaceNeighbor(placed, id)) return;

        // Block still has NO solid face neighbor 2 ticks later.
        debugLog(player, "placed=" + placed.getType()
                + " against=" + against.getType()
                + " - STILL no solid face-neighbor 2 ticks later, rayTraceResult=" + rayTraceResult);

        // A NOT_REACHED ray trace lowers the confirmations needed by one.
        int neededConfirmations = rayTraceResult == UnconfirmedPlacementTracker.RayTraceResult.NOT_REACHED
            ? Math.max(1, getConfirmationsNeeded() - 1)
            : getConfirmationsNeeded();

        // Type B (NOT_REACHED) at conf=0.90, Type C (REACHED) at conf=0.70.
        String typeLetter = rayTraceResult == UnconfirmedPlacementTracker.RayTraceResult.NOT_REACHED ? "B" : "C";
        double conf = rayTraceResult == UnconfirmedPlacementTracker.RayTraceResult.NOT_REACHED
                ? 0.90 : 0.70;

        boolean typed = tryTypeFlag(player, id, typeLetter, conf, 1.4, 3.0,
            String.format("no solid neighbor ray=%s against=%s", rayTraceResult, against.getType()));

        // Confirmation tracker is checked alongside the type buffer.
        boolean confirmed = confirmationTracker.recordAndCheck(id, neededConfirmations);

        // Either path cancels the block, but the flag is emitted only once.
        if (typed || confirmed) {
            // Only emit the flag message if tryTypeFlag did not already flag.
            if (!typed) {
                String type = "Type " + typeLetter;
                flag(player, type,
                    String.format("placed %s against %s at (%d,%d,%d) - no solid neighbor anywhere around placement, "
                        + "rayTraceResult=%s (confirmed after 2-tick recheck)",
                        placed.getType(), against.getType(),
                        against.getX(), against.getY(), against.getZ(),
                        rayTraceResult));
            }
            placed.setType(Material.AIR);
            unconfirmedPlacements.remove(id, placed.getLocation());
        }
    }

    /**
     * Per-type confidence accumulation and flagging.
     *
     * @param typeLetter single-letter type id
     * @param confidence confidence this sample represents, before sensitivity
     * @param gainMin lower gain bound passed to the type buffer
     * @param gainMax upper gain bound passed to the type buffer
     * @param details human-readable summary appended to the flag message
     * @return true if a flag was emitted
     */
    private boolean tryTypeFlag(Player player, UUID id, String typeLetter,
                                double confidence, double gainMin, double gainMax,
                                String details) {
        // Sensitivity scales the confidence before accumulation.
        confidence = applySensitivity(typeLetter, confidence);
        // Samples below the confidence floor are ignored.
        if (confidence < 0.25) return false;

        // Returns false until this player's buffer for this type letter crosses its threshold.
        // Each sample's gain is bounded by gainMin and gainMax.
        if (!typeBuffers.accumulate(id, typeLetter, confidence, gainMin, gainMax)) {
            return false;
        }

        // Violation level is added only for samples that produced a flag. Confidence stays within
        // the 0.25 floor already enforced above.
        vlTracker.addViolation(id, confidence, 0.25, 1.2, 3.5);

        flag(player, "Type " + typeLetter,
            details + String.format(" conf=%.2f", confidence));
        // Checked after flagging, so this violation counts toward the threshold.
        vlTracker.checkAndReset(id, getThreshold());
        return true;
    }

    // ── Secondary: raw packet logging ──────────────────────────────

    /**
     * Logs USE_ITEM_ON packets for debugging. Flagging happens only in
     * {@link #onBlockPlace}; the packet is never cancelled here.
     */
    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        if (!isEnabled()) return;
        if (event.getPacketType() != PacketType.Play.Client.USE_ITEM_ON) return;

        Player player = event.getPlayer();
        debugLog(player, "RAW PACKET USE_ITEM_ON received (independent of BlockPlaceEvent)");
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        // Drops tracked placements and per-type buffers. The base class clears its own trackers.
        unconfirmedPlacements.removeAll(playerId);
        typeBuffers.remove(playerId);
    }
}
