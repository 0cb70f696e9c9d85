package org.braretec.goatanticheat.check.world.scaffold;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Tracks fly-state and interaction metadata for cursorInteractCorrelation:
 * POSITION/LOOK/POSITION_LOOK packets, USE_ITEM_ON ordering, block interact
 * snapshots, and silent-mode flags.
 */
public final class CursorInteractTracker {

    /**
     * These are compared only with each other and only need to be distinct; they go in slot 0 of
     * the fly-state array.
     */
    private static final long W_FLY_POSITION = 1L;
    private static final long W_FLY_LOOK = 2L;
    private static final long W_FLY_POSITION_LOOK = 3L;

    /** 15 ms window for "LOOK packet immediately preceded this hit". */
    private static final long W_LOOK_BEFORE_USE_NS = 15_000_000L;
    /**
     * Queued USE_ITEM_ON entries older than one second are discarded before pairing.
     */
    private static final long W_USE_QUEUE_MAX_AGE_NS = 1_000_000_000L;

    /**
     * Snapshot from a block interaction so the detector can compare Bukkit-side
     * field values against the packet hit vector if ever needed.
     */
    public record WInteract(int bx, int by, int bz, BlockFace face,
                             double rx, double ry, double rz,
                             double px, double pz, long atMs) {}

    /** [state (1/2/3), lastNs] */
    private final Map<UUID, long[]> wFlyState = new ConcurrentHashMap<>();

    /**
     * Per-player in-flight USE_ITEM_ON timestamps. Value[0] = ns, value[1] =
     * silentFlagAtHit (1 = preceded-by-LOOK fast, 0 = not). Capped at 16
     * entries and aged out on read so a missing interact event can never
     * cause unbounded growth.
     */
    private final Map<UUID, ConcurrentLinkedDeque<long[]>> wUseQueue = new ConcurrentHashMap<>();

    /**
     * This keeps only the latest interact per player; each new one overwrites it.
     */
    private final Map<UUID, WInteract> wInteract = new ConcurrentHashMap<>();

    /** Pairs the silent-mode flag to the most recent block interact by this player. */
    private final Map<UUID, Boolean> wSilentForInteract = new ConcurrentHashMap<>();

    /** Yaw from the last POSITION_LOOK packet. */
    private final Map<UUID, Float> wCamYaw = new ConcurrentHashMap<>();

    // ── BlockInteract side ────────────────────────────────────────────────

    /**
     * Records a {@link PlayerInteractEvent} main-hand right-click on a block.
     * Snapshots the block, face, relative interaction point and the player's
     * x/z position (px/pz), then pairs it with the oldest queued USE_ITEM_ON.
     */
    public void recordInteract(PlayerInteractEvent event) {
        try {
            if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
            // Off-hand events take their own queued USE_ITEM_ON entry and return here, so it is
            // not paired with a later main-hand interact.
            if (event.getHand() == EquipmentSlot.OFF_HAND) {
                takeQueuedUse(event.getPlayer().getUniqueId());
                return;
            }
            if (event.getHand() != EquipmentSlot.HAND) return;
            Block clicked = event.getClickedBlock();
            Location ip = event.getInteractionPoint();
            BlockFace face = event.getBlockFace();
            // On a null field nothing is recorded and the queue is left untouched.
            if (clicked == null || ip == null || face == null) return;

            Player p = event.getPlayer();
            // rx/ry/rz are relative to the block's minimum corner, the same convention as
            // UseItemOnHitReader.
            wInteract.put(p.getUniqueId(), new WInteract(
                    clicked.getX(), clicked.getY(), clicked.getZ(), face,
                    ip.getX() - clicked.getX(),
                    ip.getY() - clicked.getY(),
                    ip.getZ() - clicked.getZ(),
                    p.getLocation().getX(), p.getLocation().getZ(),
                    System.currentTimeMillis()));

            // No queued USE_ITEM_ON (none seen yet, or all expired) gives null, which records
            // not-silent.
            long[] mine = takeQueuedUse(p.getUniqueId());
            wSilentForInteract.put(p.getUniqueId(), mine != null && mine[1] == 1L);
        } catch (Throwable ignored) {
            // Tracker must never crash a Bukkit listener.
        }
    }

    /**
     * The queue is FIFO: after dropping expired entries, the oldest remaining one is taken as
     * this interact's packet. Null when none is queued.
     */
    private long[] takeQueuedUse(UUID id) {
        ConcurrentLinkedDeque<long[]> q = wUseQueue.get(id);
        if (q == null) return null;
        // Queue timestamps come from nanoTime on the packet side, so aging must use the same
        // clock.
        long now = System.nanoTime();
        long[] head;
        while ((head = q.peekFirst()) != null && now - head[0] > W_USE_QUEUE_MAX_AGE_NS) {
            q.pollFirst();
        }
        return q.pollFirst();
    }

    // ── Packet side ───────────────────────────────────────────────────────

    /**
     * POSITION / LOOK / POSITION_LOOK / USE_ITEM_ON client packets. POSITION_LOOK
     * also captures the packet yaw. Cleanup is not done here; see {@link #removeAll}.
     */
    public void handlePacket(PacketEvent event) {
        PacketType type = event.getPacketType();
        if (event.getPlayer() == null) return;
        final java.util.UUID wId  = event.getPlayer().getUniqueId();
        // The time is read once, so the fly state and the queue entry share the same instant.
        final long wNow = System.nanoTime();
        if (type == PacketType.Play.Client.POSITION) {
            wFlyState.put(wId, new long[]{W_FLY_POSITION, wNow});
        } else if (type == PacketType.Play.Client.LOOK) {
            wFlyState.put(wId, new long[]{W_FLY_LOOK, wNow});
        } else if (type == PacketType.Play.Client.POSITION_LOOK) {
            wFlyState.put(wId, new long[]{W_FLY_POSITION_LOOK, wNow});
            // If the read fails, the previous yaw is kept, which may be stale.
            try { wCamYaw.put(wId, event.getPacket().getFloat().read(0)); } catch (Throwable ignored) {}
        } else if (type == PacketType.Play.Client.USE_ITEM_ON) {
            long[] fly = wFlyState.get(wId);
            // A hit counts as silent only if the last movement packet was a plain LOOK at most 15
            // ms earlier. LOOK at t with USE_ITEM_ON at t + 10 ms is silent; at t + 20 ms it is
            // not.
            boolean silent = fly != null
                    && fly[0] == W_FLY_LOOK
                    && (wNow - fly[1]) <= W_LOOK_BEFORE_USE_NS;
            // The queue is created on the first USE_ITEM_ON and dropped only by removeAll.
            ConcurrentLinkedDeque<long[]> q = wUseQueue.computeIfAbsent(wId,
                    k -> new ConcurrentLinkedDeque<>());
            // When more than 16 entries are queued without interacts, the oldest are discarded
            // first.
            q.addLast(new long[]{wNow, silent ? 1L : 0L});
            while (q.size() > 16) q.pollFirst();
        }
    }

    // ── Detector-side accessors ───────────────────────────────────────────

    public WInteract getInteract(UUID id) { return wInteract.get(id); }

    /**
     * A missing entry reads as not silent.
     */
    public boolean isSilentForInteract(UUID id) {
        return Boolean.TRUE.equals(wSilentForInteract.get(id));
    }

    /**
     * This is null until the first POSITION_LOOK packet is read.
     */
    public Float getCamYaw(UUID id) { return wCamYaw.get(id); }

    /** Drops all per-player state. Call from logout handler. */
    public void removeAll(UUID id) {
        wFlyState.remove(id);
        wUseQueue.remove(id);
        wInteract.remove(id);
        wSilentForInteract.remove(id);
        wCamYaw.remove(id);
    }
}
