package org.braretec.goatanticheat.check.combat.autocrystal;

import com.comphenix.protocol.PacketType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Extracts client-signature signals for crystal placements:
 *
 * <ul>
 *   <li><b>silent placement</b> — a {@code LOOK} packet arrives
 *       ≤ {@link #SILENT_CLICK_LOOK_WINDOW_NS} ns before {@code USE_ITEM_ON}.</li>
 *   <li><b>centred only</b> — within 0.002 block (0.005 vertically) of
 *       (0.5, 1.0, 0.5) on the clicked block.</li>
 *   <li><b>repeat centered</b> — two such centred placements within
 *       {@link #REPEAT_CENTERED_WINDOW_MS} ms.</li>
 * </ul>
 */
public final class PlaceSignatureDetector {

    /**
     * Maximum gap (ns) between a {@code LOOK} packet and the following
     * {@code USE_ITEM_ON} that classifies the placement as a "silent click".
     */
    private static final long SILENT_CLICK_LOOK_WINDOW_NS = 15_000_000L;

    /**
     * Maximum gap (ms) between two centred placements by the same player
     * for the second one to count as a repeat.
     */
    private static final long REPEAT_CENTERED_WINDOW_MS = 5_000L;

    /** UUID → {@code [typeCode, tNs]} for last movement packet seen (1 = POSITION, 2 = POSITION_LOOK, 3 = LOOK). */
    private final Map<UUID, long[]> placeFly = new ConcurrentHashMap<>();

    /** UUID → ring of {@code [tNs, silentClick(0/1)]} for recent {@code USE_ITEM_ON}. */
    private final Map<UUID, ConcurrentLinkedDeque<long[]>> placeUseQueue = new ConcurrentHashMap<>();

    /** UUID → epoch-ms of last centered placement (for repeat detection). */
    private final Map<UUID, Long> lastCentredPlaceMs = new ConcurrentHashMap<>();

    /**
     * Result of evaluating a {@code PlayerInteractEvent} for placement.
     * {@code null} return from {@link #evaluate} means the click was not a
     * centred placement (wrong action / wrong block / off-centre).
     */
    public record EvaluatedPlace(
            boolean silent,
            boolean centred,
            boolean repeat,
            double rx, double ry, double rz) {}

    /**
     * Track movement packets for the silent-click pairing window and queue
     * each {@code USE_ITEM_ON} with its silent-click flag.
     */
    public void feedPacket(UUID pid, PacketType type, long tNow) {
        // Only the last movement packet is kept. Other packet types leave it unchanged, so a
        // FLYING between LOOK and USE_ITEM_ON does not break the pairing.
        if      (type == PacketType.Play.Client.POSITION)      placeFly.put(pid, new long[]{1L, tNow});
        else if (type == PacketType.Play.Client.LOOK)          placeFly.put(pid, new long[]{3L, tNow});
        else if (type == PacketType.Play.Client.POSITION_LOOK) placeFly.put(pid, new long[]{2L, tNow});
        else if (type == PacketType.Play.Client.USE_ITEM_ON) {
            long[] fly = placeFly.get(pid);
            // Silent only when the latest tracked movement was LOOK. LOOK at t and USE_ITEM_ON at
            // t+10 ms is silent; POSITION_LOOK is never.
            boolean silent = (fly != null && fly[0] == 3L
                    && (tNow - fly[1]) <= SILENT_CLICK_LOOK_WINDOW_NS);
            ConcurrentLinkedDeque<long[]> q = placeUseQueue.computeIfAbsent(
                    pid, k -> new ConcurrentLinkedDeque<>());
            // tNow must come from System.nanoTime: evaluate ages entries against it. Over 16
            // queued entries, the oldest are dropped.
            q.addLast(new long[]{tNow, silent ? 1L : 0L});
            while (q.size() > 16) q.pollFirst();
        }
    }

    /**
     * Evaluate a {@code PlayerInteractEvent}. Returns {@code null} if the
     * event was not a centred placement; the queued silent-click entry is
     * still consumed.
     */
    public EvaluatedPlace evaluate(Player player, PlayerInteractEvent event) {
        UUID id = player.getUniqueId();
        // Drain the silent-click pairing regardless of center/place — the
        // USE_ITEM_ON queue entry must be consumed or it accumulates.
        boolean silent = false;
        ConcurrentLinkedDeque<long[]> q = placeUseQueue.get(id);
        if (q != null) {
            long now = System.nanoTime();
            long[] head;
            while ((head = q.peekFirst()) != null && now - head[0] > 1_000_000_000L) q.pollFirst();
            // Pairing is FIFO: the oldest fresh entry is taken, one per call, even when the click
            // turns out not to be a placement.
            long[] mine = q.pollFirst();
            silent = (mine != null && mine[1] == 1L);
        }

        // Rejections return before lastCentredPlaceMs is touched, so off-centre or non-placement
        // clicks never affect repeat detection.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return null;
        Block clicked = event.getClickedBlock();
        Location ip   = event.getInteractionPoint();
        if (clicked == null || ip == null) return null;
        if (event.getBlockFace() != BlockFace.UP) return null;
        Material m = clicked.getType();
        if (m != Material.OBSIDIAN && m != Material.BEDROCK) return null;
        // Offsets within the clicked block; the top-face centre is (0.5, 1.0, 0.5). A click at x
        // 100.501 on block 100 gives rx 0.501, inside the 0.002 tolerance.
        double rx = ip.getX() - clicked.getX();
        double ry = ip.getY() - clicked.getY();
        double rz = ip.getZ() - clicked.getZ();
        boolean centred = Math.abs(rx - 0.5) <= 0.002
                       && Math.abs(rz - 0.5) <= 0.002
                       && Math.abs(ry - 1.0) <= 0.005;
        if (!centred) return null;

        boolean repeat = false;
        long nowMs = System.currentTimeMillis();
        // Updated on every centred placement, so each one is compared with the one just before it;
        // this uses wall-clock ms, unlike the packet timings.
        Long prev = lastCentredPlaceMs.put(id, nowMs);
        if (prev != null && (nowMs - prev) <= REPEAT_CENTERED_WINDOW_MS) repeat = true;
        // centred is always true here, because off-centre clicks returned null.
        return new EvaluatedPlace(silent, true, repeat, rx, ry, rz);
    }

    /** Drop per-player buffers. */
    public void clear(UUID playerId) {
        placeFly.remove(playerId);
        placeUseQueue.remove(playerId);
        lastCentredPlaceMs.remove(playerId);
    }
}
