package org.braretec.goatanticheat.check.combat.autocrystal;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.core.GoatAntiCheat;

/**
 * Detects "bursts" in movement packets — several movement packets arriving
 * at most 12 ms apart from each other.
 *
 * <h3>Triggers (each a distinct signal)</h3>
 * <ul>
 *   <li>{@link #KIND_HUGE}: a single burst reaches {@link #HUGE_BURST}
 *       packets, each ≤ 12 ms after the previous one.</li>
 *   <li>{@link #KIND_HEAVY}: contiguous bursts of ≥ 4 packets, each starting
 *       ≤ 100 ms after the previous burst ended; fires at every 5th burst
 *       in the streak.</li>
 *   <li>{@link #KIND_LIGHT}: contiguous bursts of ≥ 2 packets, each starting
 *       ≤ 70 ms after the previous burst ended; fires at the 16th burst in the
 *       streak and then every 8th.</li>
 * </ul>
 *
 * <p>No jitter / outlier filtering, no rotation gating — all of that is the
 * checks' job. This class only emits signals.</p>
 *
 * <h3>Sink arguments</h3>
 * Each trigger passes a {@code kind} and a {@code value} to every registered
 * {@link BurstSink}: the packet count for KIND_HUGE, the streak length for
 * KIND_HEAVY/LIGHT.
 */
public final class MovementBurstTracker {

    /**
     * Sink value for this kind is the packet count, always exactly HUGE_BURST.
     */
    public static final int KIND_HUGE  = 1;  // single very-large burst
    public static final int KIND_HEAVY = 2;  // every 5th contiguous burst of ≥ 4
    public static final int KIND_LIGHT = 3;  // 16th, then every 8th contiguous burst of ≥ 2

    public static final int HUGE_BURST = 12;           // 12 packets, each ≤ 12 ms apart

    /**
     * Packets closer than this to the previous one join the same burst; the gap is measured packet
     * to packet, not from the burst start.
     */
    private static final long BURST_GAP_NS               = 12_000_000L;   // 12 ms
    private static final long HEAVY_CONTIGUOUS_NS        = 100_000_000L;  // 100 ms
    private static final long LIGHT_CONTIGUOUS_NS        = 70_000_000L;   // 70 ms
    private static final int  HEAVY_STREAK_STEP          = 5;
    private static final int  LIGHT_STREAK_FIRST         = 16; // first light trigger
    private static final int  LIGHT_STREAK_STEP          = 8;  // then every 8

    public interface BurstSink { void onBurst(Player p, int kind, int value); }

    private static final class State {
        int   count;
        long  startNs;
        long  lastNs;
        long  prevEndNs;
        int   streakHeavy;
        int   streakLight;

        int trigKind, trigValue;

        /**
         * Ends the open burst and updates both streaks; no-op when no burst is open. Heavy and
         * light triggers are only decided here, so they fire on the first packet after the gap,
         * never inside a burst.
         */
        void close() {
            if (count == 0) return;
            // prevEndNs of 0 means no earlier burst, so the first burst after creation or clear
            // always starts a streak at 1.
            boolean heavyContig = (prevEndNs != 0) && (startNs - prevEndNs <= HEAVY_CONTIGUOUS_NS);
            boolean lightContig = (prevEndNs != 0) && (startNs - prevEndNs <= LIGHT_CONTIGUOUS_NS);
            // A 3-packet burst resets the heavy streak to 0 but can still extend the light streak;
            // a lone packet resets both.
            if (count >= 4) streakHeavy = heavyContig ? streakHeavy + 1 : 1; else streakHeavy = 0;
            if (count >= 2) streakLight = lightContig ? streakLight + 1 : 1; else streakLight = 0;
            // Updated for every burst, including single packets, so the next gap is measured from
            // the end of the most recent burst of any size.
            prevEndNs = lastNs;
            count     = 0;
            // Heavy wins over light.
            if      (streakHeavy >= HEAVY_STREAK_STEP && streakHeavy % HEAVY_STREAK_STEP == 0)        { trigKind = KIND_HEAVY; trigValue = streakHeavy; }
            else if (streakLight >= LIGHT_STREAK_FIRST && (streakLight - LIGHT_STREAK_FIRST) % LIGHT_STREAK_STEP == 0)
                                                                                                       { trigKind = KIND_LIGHT; trigValue = streakLight; }
        }

        void packet(long now) {
            // A packet either extends the open burst or closes it and opens a new one, so at most
            // one trigger is set per packet.
            if (count > 0 && (now - lastNs) <= BURST_GAP_NS) {
                count++;
                lastNs = now;
                // Equality fires once per burst, on the 12th packet; later packets in the same
                // burst do not fire again.
                if (count == HUGE_BURST) { trigKind = KIND_HUGE; trigValue = count; }
            } else {
                close();
                count   = 1;
                startNs = now;
                lastNs  = now;
            }
        }
    }

    private static volatile MovementBurstTracker instance;

    /**
     * Double-checked locking: instance must stay volatile. The constructor registers the packet
     * listener, so it must run only once.
     */
    public static MovementBurstTracker get() {
        MovementBurstTracker t = instance;
        if (t == null) {
            synchronized (MovementBurstTracker.class) {
                t = instance;
                if (t == null) { t = new MovementBurstTracker(); instance = t; }
            }
        }
        return t;
    }

    private final Map<UUID, State> states = new ConcurrentHashMap<>();
    private final List<BurstSink> sinks = new CopyOnWriteArrayList<>();

    private MovementBurstTracker() {
        try {
            List<PacketType> types = new ArrayList<>();
            // Resolved by name so a constant absent from the loaded ProtocolLib is skipped instead
            // of failing registration; contains() keeps an alias that resolves to the same type
            // from being registered twice.
            for (String name : new String[]{"FLYING", "GROUND", "POSITION", "POSITION_LOOK", "LOOK"}) {
                try {
                    Object o = PacketType.Play.Client.class.getField(name).get(null);
                    if (o instanceof PacketType pt && !types.contains(pt)) types.add(pt);
                } catch (Throwable ignored) {}
            }
            // With no resolved types no listener is registered and the tracker never emits.
            if (types.isEmpty()) return;
            PacketAdapter adapter = new PacketAdapter(
                    GoatAntiCheat.getInstance(),
                    types.toArray(new PacketType[0])) {
                @Override
                public void onPacketReceiving(PacketEvent event) { handle(event); }
            };
            ProtocolLibrary.getProtocolManager().addPacketListener(adapter);
        } catch (Throwable t) {
            GoatAntiCheat.getInstance().getLogger().warning(
                    "[MovementBurstTracker] Failed to register packet listener: " + t.getMessage());
        }
    }

    /** Register a sink that is notified on every trigger. */
    public void addSink(BurstSink sink) { sinks.add(sink); }

    /**
     * Next packet starts a fresh state with no previous burst and zero streaks.
     */
    public void clear(UUID id) { states.remove(id); }

    private void handle(PacketEvent event) {
        Player player;
        UUID id;
        try {
            player = event.getPlayer();
            // Packets whose player is missing or whose lookup throws are ignored.
            if (player == null) return;
            id = player.getUniqueId();
        } catch (Throwable t) { return; }

        State s = states.computeIfAbsent(id, k -> new State());
        int kind, value;
        // Per-player lock: packets for one player may be handled concurrently. trigKind is zeroed
        // before and after so a trigger is reported for exactly one packet.
        synchronized (s) {
            s.trigKind = 0;
            // nanoTime is monotonic, so wall-clock adjustments cannot create or break bursts.
            s.packet(System.nanoTime());
            kind = s.trigKind; value = s.trigValue;
            s.trigKind = 0;
        }
        if (kind == 0) return;
        // Sinks run outside the lock, and each sink's exception is swallowed so one failing sink
        // cannot stop the others.
        for (BurstSink sink : sinks) {
            try { sink.onBurst(player, kind, value); }
            catch (Throwable ignored) {}
        }
    }
}
