package org.braretec.goatanticheat.check.world;

import com.comphenix.protocol.events.PacketEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.world.scaffold.AimAngleCalculator;
import org.braretec.goatanticheat.check.world.scaffold.BridgeClassifier;
import org.braretec.goatanticheat.check.world.scaffold.BridgeSessionTracker;
import org.braretec.goatanticheat.check.world.scaffold.CenterHitPairTracker;
import org.braretec.goatanticheat.check.world.scaffold.CursorCentering;
import org.braretec.goatanticheat.check.world.scaffold.CursorInteractTracker;
import org.braretec.goatanticheat.check.world.scaffold.FeetPlacementGeometry;
import org.braretec.goatanticheat.check.world.scaffold.HeadingTracker;
import org.braretec.goatanticheat.check.world.scaffold.PlaceTraceTracker;
import org.braretec.goatanticheat.check.world.scaffold.SlidingBooleanWindow;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.debug.WatchManager;
import org.braretec.goatanticheat.detection.BedrockPlayerDetector;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Scaffold — block-placement coordinator.
 *
 * <p>Each placement is evaluated by three types, each with its own
 * {@code enabled} switch under {@code checks.Scaffold.types.<type>}:
 * <ul>
 *   <li><b>W</b> — cursor locked to the exact centre of the clicked face,
 *       backed by silent look, feet placement, exact aim or a paired hit.</li>
 *   <li><b>Ninja</b> — repeated feet placements preceded by a silent look.</li>
 *   <li><b>Mismatch</b> — server-visible look sustained far off the cursor point.</li>
 * </ul>
 * A hit cancels the placement and sets the player back.
 */
public class Scaffold extends Check implements Listener {

    public Scaffold(ViolationManager violationManager) {
        super("Scaffold", "World", violationManager);
    }

    /** Per-type config path. */
    private String typeConfigPath(String type) {
        // Ends with a dot so callers append the key directly, as in typeConfigPath("W") +
        // "enabled".
        return "checks." + getName() + ".types." + type + ".";
    }

    /**
     * Location of the last placement flagged by Type W or Ninja, per player.
     */
    static final Map<UUID, Location> lastPlaceClaimedBy =
        new ConcurrentHashMap<>();
    /**
     * Maximum age of the recorded USE_ITEM_ON interact for it to be matched
     * against the current placement.
     */
    private static final long W_INTERACT_MAX_AGE_MS = 250L;
    /** Pair-correlation window for weak-signal hits. */
    private static final long W_PAIR_WINDOW_MS = 4_000L;
    /**
     * Weight passed to flag for every Type W hit.
     */
    private static final double W_FLAG_WEIGHT = 1.0;

    private final CursorInteractTracker cursorInteractTracker = new CursorInteractTracker();
    private final HeadingTracker headingTracker = new HeadingTracker();
    private final CenterHitPairTracker centerHitPairTracker = new CenterHitPairTracker();
    private final BridgeSessionTracker sessionTracker = new BridgeSessionTracker();
    // Records every interact, cancelled or not, so the cursor is known at place time.
    @EventHandler(
        priority = EventPriority.MONITOR,
        ignoreCancelled = false
    )
    public void onInteractForTypeW(PlayerInteractEvent e) {
        cursorInteractTracker.recordInteract(e);
    }

    /**
     * Type W — placement whose cursor sits on the exact centre of the
     * clicked face.
     *
     * <p>Gates:
     *   1. The interact is fresh and targets the block placed against.
     *   2. The placed block is adjacent along the face normal or replaces
     *      the clicked block.
     *   3. Cursor centred on the face (each axis within 0.002).
     *   4. An UP-face click straight down the block's column only counts
     *      with a silent look.
     *   5. EITHER a strong signal (silent look, feet placement or exact
     *      aim), OR a second weak hit within the pair window.
     */
    private boolean evaluateTypeW(Player player, UUID id,
            Block placed, Block against) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        // A missing key defaults to enabled, as it does for Ninja and Mismatch.
        if (!cfg.getBoolean(typeConfigPath("W") + "enabled", true)) return false;
        if (against == null || placed == null) return false;

        CursorInteractTracker.WInteract wi = cursorInteractTracker.getInteract(id);
        if (wi == null) return false;
        long nowMs = System.currentTimeMillis();
        // Interacts older than 250 ms are not matched; one sent 300 ms ago is ignored.
        if (nowMs - wi.atMs() > W_INTERACT_MAX_AGE_MS) return false;
        // The recorded interact must name the same block the event says was placed against.
        if (wi.bx() != against.getX() || wi.by() != against.getY() || wi.bz() != against.getZ()) {
            return false;
        }

        BlockFace face = wi.face();
        int nx = face.getModX(), ny = face.getModY(), nz = face.getModZ();
        // Only the six axis-aligned faces have exactly one unit component; any other face is
        // rejected.
        if (Math.abs(nx) + Math.abs(ny) + Math.abs(nz) != 1) return false;
        // Two placement shapes pass: adjacent (block lands one step along
        // the face normal) or in-place (the clicked block is replaced).
        boolean adjacent = placed.getX() == against.getX() + nx
                        && placed.getY() == against.getY() + ny
                        && placed.getZ() == against.getZ() + nz;
        boolean replaced = placed.getX() == against.getX()
                        && placed.getY() == against.getY()
                        && placed.getZ() == against.getZ();
        // The placed block must sit one step along the face normal or replace the clicked block;
        // anything else is a different click.
        if (!adjacent && !replaced) return false;

        // Cursor dead-centre on the face, 0.002 tolerance on every axis.
        boolean centred =
            CursorCentering.axisIs(wi.rx(), nx, 0.002)
         && CursorCentering.axisIs(wi.ry(), ny, 0.002)
         && CursorCentering.axisIs(wi.rz(), nz, 0.002);
        if (!centred) return false;

        // UP-face click whose position sits on the block's column centre:
        // a centred cursor there follows from geometry alone.
        boolean verticalRayAlignedColumn = face == BlockFace.UP
                && Math.abs(wi.px() - (against.getX() + 0.5)) < CursorCentering.W_VERTICAL_RAY_EPS
                && Math.abs(wi.pz() - (against.getZ() + 0.5)) < CursorCentering.W_VERTICAL_RAY_EPS;

        // Read once and reused for the column gate, the strong signal and the debug text.
        boolean silentLook = cursorInteractTracker.isSilentForInteract(id);
        // On a centred column the face centre proves nothing without a silent look, so the pair
        // tracker is not touched here.
        if (verticalRayAlignedColumn && !silentLook) {
            // Not counted towards the pair tracker either.
            return false;
        }
        // Placement under the player's feet.
        boolean feetContext = FeetPlacementGeometry.isFeetPlacement(player, placed, face);
        // Aim-exact: server yaw/pitch match the direction to the cursor point
        // within 0.15, when the point is far enough away horizontally.
        boolean aimExact = false;
        // Skipped on the vertical column, where yaw towards a point straight below is not
        // meaningful.
        if (!verticalRayAlignedColumn) {
            Location head = player.getLocation();
            double hx = head.getX();
            double hy = player.getEyeLocation().getY();
            double hz = head.getZ();
            AimAngleCalculator.Diff diff = AimAngleCalculator.diff(
                hx, hy, hz,
                against.getX() + wi.rx(), against.getY() + wi.ry(), against.getZ() + wi.rz(),
                head.getYaw(), head.getPitch());
            // Needs more than 0.30 blocks of horizontal distance; closer points leave aimExact
            // false.
            if (diff.horizontalDistance() > 0.30) {
                aimExact = diff.dy() <= 0.15 && diff.dp() <= 0.15;
            }
        }
        boolean strongSignal = silentLook || feetContext || aimExact;
        // The || short-circuits: a weak hit is recorded only when no strong signal is present, so
        // strong hits never count as weak ones.
        boolean fire = strongSignal
            || centerHitPairTracker.recordWeakAndCheckPair(id, nowMs, W_PAIR_WINDOW_MS);
        if (strongSignal) {
            // Stored so a weak hit within the next 4 000 ms can pair with this strong one.
            centerHitPairTracker.recordHit(id, nowMs);
        }
        if (!fire) return false;

        debugLog(player, String.format(
            "Type W: cursor=(%.3f,%.3f,%.3f) face=%s silentLook=%s feet=%s verticalRay=%s",
            wi.rx(), wi.ry(), wi.rz(), face, silentLook, feetContext, verticalRayAlignedColumn));
        // The flag name takes its suffix from the classifier, so a W hit may be reported under
        // another type name.
        String[] kind = classifyBridge(player, id);
        flag(player, "Type " + kind[0], String.format(
            "GoatClient Scaffold [%s]: face-centre cursor (%.3f,%.3f,%.3f) face=%s " +
            "silentLook=%s underFeet=%s aimExact=%s",
            kind[1], wi.rx(), wi.ry(), wi.rz(), face,
            silentLook, feetContext, aimExact), W_FLAG_WEIGHT);
        return true;
    }

    /**
     * Classifies the bridge from the movement heading and camera yaw;
     * index 0 is the type suffix, index 1 the label.
     */
    private String[] classifyBridge(Player player, UUID id) {
        return BridgeClassifier.classify(player, headingTracker.get(id),
            cursorInteractTracker.getCamYaw(id));
    }

    // Records the movement heading used for bridge classification and tracing.
    @Override
    public void onMove(
        PlayerMoveEvent e,
        PlayerData data
    ) {
        Location from = e.getFrom();
        Location to = e.getTo();
        // With no destination there is no step to record.
        if (to == null) return;
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Stores the raw dx/dz of this step with its time; placeTrace ignores it once it is more
        // than 400 ms old.
        headingTracker.record(e.getPlayer().getUniqueId(), dx, dz, System.currentTimeMillis());
    }

    @Override
    public void onPacket(PacketEvent e, PlayerData data) {
        // Packets are not tracked while the check is disabled, so stale interacts are not matched
        // after re-enabling.
        if (!isEnabled()) return;
        cursorInteractTracker.handlePacket(e);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent e) {
        if (!isEnabled()) return;
        // Placements cancelled by earlier handlers are neither evaluated nor set back.
        if (e.isCancelled()) return;
        Player player = e.getPlayer();
        // Bedrock players are skipped while Geyser support is enabled.
        boolean geyserSupportOn = ConfigManager.getInstance().getConfig()
            .getBoolean("features.geyser-support.enabled", true);
        if (geyserSupportOn
                && BedrockPlayerDetector.getInstance().isBedrockPlayer(player)) {
            return;
        }
        // Diagnostic trace sample — fires before any gate; no-op unless the
        // player is watched.
        try {
            placeTrace(player, e);
        } catch (Throwable ignored) {
            // Trace is best-effort; never break the place flow.
        }
        UUID id = player.getUniqueId();
        long nowMs = System.currentTimeMillis();

        // Every placement refreshes the bridge session; the returned
        // location is the setback target handed to prevent below.
        Location setbackTo = sessionTracker.touch(id, player.getLocation(), nowMs);

        // Mismatch evaluates independently of W/Ninja. Each evaluation is
        // wrapped so an exception is logged instead of escaping the listener.
        boolean hit = false;
        try {
            // Mismatch runs first and on every placement, so its window advances even when W or
            // Ninja also hit.
            hit |= evaluateLookMismatch(player, id, e.getBlockAgainst());
        } catch (Throwable t) {
            debugLog(player, "Mismatch error: " + t);
        }
        try {
            // Ninja is evaluated only when W did not fire, so a W hit does not advance the ninja
            // window.
            if (evaluateTypeW(player, id, e.getBlockPlaced(), e.getBlockAgainst())
                    || evaluateNinja(player, id, e.getBlockPlaced(), e.getBlockAgainst())) {
                // Only W and Ninja hits are recorded here; a Mismatch-only hit leaves the map
                // unchanged.
                lastPlaceClaimedBy.put(id, e.getBlockPlaced().getLocation());
                hit = true;
            }
        } catch (Throwable t) {
            debugLog(player, "Type W/Ninja error: " + t);
        }

        // Any hit cancels the placement and sets the player back.
        if (hit) {
            // Uses the location from the session touch taken before any evaluation.
            prevent(player, e, setbackTo);
        }
    }

    /** Window of recent feet placements — whether each came with a silent look. */
    private final SlidingBooleanWindow ninjaWindow =
        new SlidingBooleanWindow();
    private static final int NINJA_WINDOW = 6;
    /**
     * Flags at 4 silent placements among the last 6 feet placements.
     */
    private static final int NINJA_NEED = 4;

    /**
     * Ninja Scaffold — silent-look feet placement, with at least
     * NINJA_NEED silent placements among the last NINJA_WINDOW feet
     * placements.
     *
     * <p>The USE_ITEM_ON is preceded by a look-only packet, so the angle the
     * server sees differs from the real camera. Single placements are too
     * weak; the window requires repetition before flagging.
     */
    private boolean evaluateNinja(Player player, UUID id,
            Block placed, Block against) {
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        if (!cfg.getBoolean(typeConfigPath("Ninja") + "enabled", true)) return false;
        if (against == null || placed == null) return false;
        CursorInteractTracker.WInteract wi = cursorInteractTracker.getInteract(id);
        if (wi == null) return false;
        if (System.currentTimeMillis() - wi.atMs() > W_INTERACT_MAX_AGE_MS) return false;
        if (wi.bx() != against.getX() || wi.by() != against.getY() || wi.bz() != against.getZ()) return false;

        // Only feet placements count towards the ninja window.
        BlockFace face = wi.face();
        if (!FeetPlacementGeometry.isFeetPlacement(player, placed, face)) {
            return false;
        }

        // Counts only feet placements; every other placement returned earlier and does not shift
        // the window.
        boolean silent = cursorInteractTracker.isSilentForInteract(id);

        SlidingBooleanWindow.Result res =
            ninjaWindow.recordAndCount(id, silent, NINJA_WINDOW);
        // The current placement must itself be silent. The window needs only 4 entries, not 6, so
        // silent, plain, silent, silent, silent (size 5, true 4) fires.
        if (!silent || res.size() < NINJA_NEED || res.trueCount() < NINJA_NEED) {
            return false;
        }
        // Consume the window — otherwise one burst keeps re-flagging on
        // every subsequent silent placement above the floor.
        ninjaWindow.clear(id);

        String[] kind = classifyBridge(player, id);
        flag(player, "Type Ninja", String.format(
            "GoatClient NinjaScaffold [%s]: gói LOOK-only ngay trước USE_ITEM_ON " +
            "ở %d/%d lần đặt dưới chân gần nhất (camera thật khác góc gửi server)",
            kind[1], res.trueCount(), res.size()), 1.0);
        return true;
    }

    /**
     * Look-mismatch around a placement — the server-visible yaw/pitch is
     * far off the direction to the cursor point.
     *
     * <ul>
     *   <li><b>Threshold:</b> hypot(dyaw, dpitch) &gt; MISMATCH_DEG.</li>
     *   <li><b>Sustained:</b> a full window of MISMATCH_WINDOW placements
     *       with at least MISMATCH_NEED mismatched.</li>
     * </ul>
     *
     * <p>A flag here counts as a hit in {@link #onBlockPlace}, which cancels
     * the placement.
     */
    private final SlidingBooleanWindow
        mismatchWindow = new SlidingBooleanWindow();

    /** Threshold (degrees, hypot of dyaw+dpitch) for a placement to count as "mismatched". */
    private static final double MISMATCH_DEG = 20.0;
    /** Window of recent placements considered. */
    private static final int MISMATCH_WINDOW = 8;
    /** Minimum mismatched placements inside the window before we flag. */
    private static final int MISMATCH_NEED = 6;

    private boolean evaluateLookMismatch(Player player, UUID id,
            Block against) {
        if (against == null) return false;
        FileConfiguration cfg = ConfigManager.getInstance().getConfig();
        if (!cfg.getBoolean(typeConfigPath("Mismatch") + "enabled", true)) return false;

        CursorInteractTracker.WInteract wi = cursorInteractTracker.getInteract(id);
        if (wi == null) return false;
        if (System.currentTimeMillis() - wi.atMs() > W_INTERACT_MAX_AGE_MS) return false;
        if (wi.bx() != against.getX() || wi.by() != against.getY() || wi.bz() != against.getZ()) {
            return false;
        }

        // Near pitch ±90° yaw degenerates and any cursor point looks off;
        // skip these reads.
        Location loc = player.getLocation();
        // Any pitch beyond ±85° is dropped before it enters the window.
        if (Math.abs(loc.getPitch()) > 85) return false;

        // dy/dp from the server-visible yaw/pitch to the yaw/pitch needed
        // to hit the cursor's world point.
        double ex = loc.getX(); double ey = player.getEyeLocation().getY(); double ez = loc.getZ();
        AimAngleCalculator.Diff diff = AimAngleCalculator.diff(
            ex, ey, ez,
            against.getX() + wi.rx(), against.getY() + wi.ry(), against.getZ() + wi.rz(),
            loc.getYaw(), loc.getPitch());
        double dy = diff.dy();
        double dp = diff.dp();

        // Too close horizontally for the angle comparison to be meaningful.
        if (diff.horizontalDistance() < 0.6) { return false; }
        // hypot(12, 16) = 20 is not above 20, so that placement counts as not mismatched.
        double combined = Math.hypot(dy, dp);
        boolean exceeded = combined > MISMATCH_DEG;

        SlidingBooleanWindow.Result res =
            mismatchWindow.recordAndCount(id, exceeded, MISMATCH_WINDOW);
        // Unlike Ninja, the window must be full (8), at least 6 of 8 exceeded, and the current
        // placement exceeded.
        if (!exceeded || res.size() < MISMATCH_WINDOW || res.trueCount() < MISMATCH_NEED) {
            return false;
        }
        // Same consume-on-fire pattern: one mismatch burst should produce
        // one alert, not a re-flag on every subsequent off-aim placement.
        mismatchWindow.clear(id);

        flag(player, "Type Mismatch", String.format(
            "hướng nhìn server lệch điểm cursor %.1f độ (yaw %.1f, pitch %.1f); " +
            "%d/%d lần đặt gần nhất lệch > %.0f độ",
            Math.hypot(dy, dp), dy, dp, res.trueCount(), res.size(), MISMATCH_DEG), 1.0);
        return true;
    }

    // ─── Diagnostic trace ────────────────────

    /**
     * Emits a place-sample row for watched players only, one row per
     * BlockPlaceEvent, including the time and angle deltas since the
     * previous placement plus heading and relative camera angle.
     */
    private final PlaceTraceTracker
        placeTraceTracker = new PlaceTraceTracker();

    private void placeTrace(Player player, BlockPlaceEvent e) {
        UUID id = player.getUniqueId();
        if (!WatchManager.isWatched(id)) return;

        long now = System.currentTimeMillis();
        Location loc = player.getLocation();
        double yaw = loc.getYaw();
        double pitch = loc.getPitch();

        PlaceTraceTracker.Result r =
            placeTraceTracker.recordAndDiff(id, now, yaw, pitch);

        // Heading is only used when the last recorded move is at most 400 ms old.
        double[] h = headingTracker.get(id);
        double heading = Double.NaN;
        double rel = Double.NaN;
        double speed = 0.0;
        // h holds dx, dz and the timestamp; heading, rel and speed stay NaN/NaN/0 when no fresh
        // move exists.
        if (h != null && now - (long) h[2] <= 400L) {
            // Converts to yaw degrees: a step along +Z gives 0, along -X gives 90.
            heading = Math.toDegrees(Math.atan2(h[1], h[0])) - 90.0;
            Float cam = cursorInteractTracker.getCamYaw(id);
            // Falls back to the server-visible yaw when no camera yaw has been recorded.
            double camYaw = cam != null ? cam : yaw;
            // Folds the difference into 0..180; Java % keeps the sign, hence +540. Heading 10 with
            // camYaw 350 gives 20.
            rel = Math.abs(((heading - camYaw) % 360.0 + 540.0) % 360.0 - 180.0);
            speed = Math.hypot(h[0], h[1]);
        }

        CursorInteractTracker.WInteract wi = cursorInteractTracker.getInteract(id);
        String cursor = wi == null ? "?" :
            String.format("(%.3f,%.3f,%.3f)", wi.rx(), wi.ry(), wi.rz());
        String face = wi == null ? "?" : wi.face().name();

        debugLog(player, String.format(
            "ScaffoldTrace #%d dt=%.0fms yaw=%.2f pitch=%.2f dyaw=%.2f dpitch=%.2f " +
            "heading=%.1f rel=%.1f speed=%.3f ground=%s sprint=%s sneak=%s " +
            "face=%s cursor=%s silentLook=%s ping=%d",
            (int) r.count(), r.dt(), yaw, pitch, r.dyaw(), r.dpitch(),
            heading, rel, speed, player.isOnGround(), player.isSprinting(),
            player.isSneaking(), face, cursor,
            cursorInteractTracker.isSilentForInteract(id), player.getPing()));
    }

    @Override
    public void clearData(UUID playerId) {
        placeTraceTracker.remove(playerId);
        mismatchWindow.remove(playerId);
        ninjaWindow.remove(playerId);
        sessionTracker.remove(playerId);
        super.clearData(playerId);
        // The map is static and shared, so entries stay unless removed here.
        lastPlaceClaimedBy.remove(playerId);
        headingTracker.remove(playerId);
        cursorInteractTracker.removeAll(playerId);
        centerHitPairTracker.remove(playerId);
    }
}
