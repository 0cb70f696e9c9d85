/*
 * Records, per player, a short history of incoming client packets from ProtocolLib events.
 * Position and look packets go into a movement ring and a rotation ring, and entity-use packets go
 * into an attack list annotated with timing features; arm swings are matched against those uses.
 * feed is the only writer and locks that player's State. Readers lock the same object and return
 * copies or counters. The sequence counters only grow, so a caller can compare one with a stored
 * value to detect new data. clear drops the player's whole state.
 */
package org.braretec.goatanticheat.check.combat.killaura;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class ClientPacketTrace {

    /**
     * Packets at most 6 ms apart count as one burst.
     */
    public static final long BURST_GAP_NS = 6_000_000L;
    /**
     * A movement packet is isolated when at least 30 ms passed since the previous one.
     */
    public static final long ISOLATED_GAP_NS = 30_000_000L;
    /**
     * A free swing at most 12 ms before a use marks preOrphanSwing, and up to 80 ms before it
     * matches the use. A swing up to 250 ms after a use matches that use.
     */
    public static final long SWING_BEFORE_NS = 12_000_000L;
    public static final long SWING_AFTER_NS = 250_000_000L;
    public static final long SWING_MATCH_BEFORE_NS = 80_000_000L;
    /**
     * A teleport cycle is a move of at least 3 blocks that returns within 0.06 of its start inside
     * 25 ms.
     */
    public static final long TP_WINDOW_NS = 25_000_000L;
    public static final double TP_MIN_DIST = 3.0;
    public static final double TP_RETURN_TOL = 0.06;
    /**
     * Caps on stored attacks, rotations and movement records; the oldest is dropped first.
     */
    private static final int MAX_ATTACKS = 48, MAX_ROTS = 64, MAX_FLY = 14;
    public static final int KIND_ATTACK = 0, KIND_INTERACT = 1, KIND_INTERACT_AT = 2;

    private ClientPacketTrace() {}

    /**
     * Immutable snapshot of a Rec, handed to readers.
     */
    public record Attack(long tNs, int entityId, int kind, boolean preLook, boolean preOrphanSwing, int critPair, boolean pairedPrev, int burstDistinct, boolean swingMatched, boolean tpOut, long gapPrevUseNs) {
        public boolean isAttack() { return kind == KIND_ATTACK; }
    }

    public record Rot(long tNs, float yaw, float pitch) {}

    private static final int F_POS = 1, F_POS_LOOK = 2, F_LOOK = 3;

    /**
     * Look-only records leave hasPos false, and their coordinates are unused.
     */
    private static final class Fly {
        long t;
        int kind;
        double x, y, z;
        boolean ground, hasPos;
    }

    /**
     * Mutable because onArm can set swingMatched after the record is stored.
     */
    private static final class Rec {
        long t;
        int entityId, kind;
        boolean preLook, preOrphanSwing, pairedPrev, swingMatched, tpOut;
        int critPair, burstDistinct;
        long gapPrevUse;

        Attack freeze() {
            return new Attack(t, entityId, kind, preLook, preOrphanSwing, critPair, pairedPrev, burstDistinct, swingMatched, tpOut, gapPrevUse);
        }
    }

    /**
     * Every field is read and written only while holding the monitor of this State.
     */
    private static final class State {
        /**
         * Compared by identity, so one event fed twice is processed once.
         */
        Object lastEvent;
        final ArrayDeque<Fly> ring = new ArrayDeque<>();
        final ArrayDeque<Rec> attacks = new ArrayDeque<>();
        final ArrayDeque<Rot> rots = new ArrayDeque<>();
        long attackSeq, rotSeq, tpCycles, tpAttackCycles, flyCount;

        /**
         * dualSeq grows for each look packet and for each look later re-marked as a split pair.
         */
        long lastPosT, lastLookT, dualSeq;
        long lastMoveT;
        boolean posIsolated, lookIsolated;
        /**
         * One entry per look packet, at most the 24 newest, true when that look formed a split
         * pair with an adjacent position packet.
         */
        final ArrayDeque<Boolean> dualHist = new ArrayDeque<>();

        /**
         * Last known position, plus the anchor and start time of a jump still waiting to return.
         */
        boolean hasPos;
        double px, py, pz;
        boolean jumpActive;
        long jumpStartT;
        double ax, ay, az;
        boolean jumpAttack;

        /**
         * A swing that matched no earlier use stays free until a later use within 80 ms claims it.
         */
        long lastArmT;
        boolean armFree;
        long lastUseT;
        int lastUseEntity = Integer.MIN_VALUE, lastUseKind = -1;
        final List<Integer> burstEntities = new ArrayList<>(4);
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    public static void feed(PacketEvent event) {
        try {
            if (event == null) return;
            Player player = event.getPlayer();
            if (player == null) return;
            UUID id = player.getUniqueId();
            State st = STATES.computeIfAbsent(id, k -> new State());
            synchronized (st) {
                if (st.lastEvent == event) return;
                st.lastEvent = event;
                process(st, event);
            }
        } catch (Throwable ignored) {}
    }

    private static void process(State st, PacketEvent event) {
        // Times are server receive times from nanoTime, not client times.
        long t = System.nanoTime();
        PacketType type = event.getPacketType();
        PacketContainer pc = event.getPacket();

        if (type == PacketType.Play.Client.POSITION || type == PacketType.Play.Client.POSITION_LOOK) {
            boolean withLook = type == PacketType.Play.Client.POSITION_LOOK;
            Fly f = new Fly();
            f.t = t;
            f.kind = withLook ? F_POS_LOOK : F_POS;
            f.hasPos = true;
            // Doubles 0 to 2 are read as x, y and z, and the first boolean as on-ground.
            f.x = pc.getDoubles().read(0);
            f.y = pc.getDoubles().read(1);
            f.z = pc.getDoubles().read(2);
            f.ground = pc.getBooleans().read(0);
            // trackJump runs before px/py/pz are overwritten, because it measures from the
            // previous position.
            trackJump(st, f);
            pushFly(st, f);
            st.px = f.x; st.py = f.y; st.pz = f.z; st.hasPos = true;

            if (withLook) pushRot(st, t, pc.getFloat().read(0), pc.getFloat().read(1));

            // The first move packet, or one after a gap of 30 ms or more, is isolated.
            boolean isolated = st.lastMoveT == 0L || t - st.lastMoveT >= ISOLATED_GAP_NS;
            long prevMoveT = st.lastMoveT;
            st.lastMoveT = t;

            // A position right after an isolated look that was the last movement packet marks
            // that look as a split pair
            if (prevMoveT == st.lastLookT && st.lookIsolated && st.lastLookT != 0L && t - st.lastLookT <= BURST_GAP_NS
                    && !st.dualHist.isEmpty() && !st.dualHist.peekLast()) {
                // Replaces the newest entry. Example: an isolated look at 100 ms followed by a
                // position at 104 ms turns that look's false into true.
                st.dualHist.pollLast();
                st.dualHist.addLast(Boolean.TRUE);
                st.dualSeq++;
            }
            st.lastPosT = t;
            st.posIsolated = isolated;
        } else if (type == PacketType.Play.Client.LOOK) {
            Fly f = new Fly();
            f.t = t;
            f.kind = F_LOOK;
            pushFly(st, f);
            pushRot(st, t, pc.getFloat().read(0), pc.getFloat().read(1));

            boolean isolated = st.lastMoveT == 0L || t - st.lastMoveT >= ISOLATED_GAP_NS;
            // Example: a position at 0 ms after 40 ms of silence, then a look at 5 ms with nothing
            // between, gives dual true.
            boolean dual = st.lastPosT != 0L && t - st.lastPosT <= BURST_GAP_NS && st.posIsolated && st.lastMoveT == st.lastPosT;
            st.lookIsolated = isolated;
            st.lastMoveT = t;

            // Keeps at most 24 entries.
            if (st.dualHist.size() >= 24) st.dualHist.pollFirst();
            st.dualHist.addLast(dual);
            st.lastLookT = t;
            st.dualSeq++;
        } else if (type == PacketType.Play.Client.ARM_ANIMATION) {
            onArm(st, t);
        } else if (type == PacketType.Play.Client.USE_ENTITY) {
            onUse(st, t, pc);
        }
    }

    private static void pushFly(State st, Fly f) {
        if (st.ring.size() >= MAX_FLY) st.ring.pollFirst();
        st.ring.addLast(f);
        st.flyCount++;
    }

    private static void pushRot(State st, long t, float yaw, float pitch) {
        if (st.rots.size() >= MAX_ROTS) st.rots.pollFirst();
        st.rots.addLast(new Rot(t, yaw, pitch));
        st.rotSeq++;
    }

    // Counts jumps away of at least TP_MIN_DIST that return to the start point within TP_WINDOW_NS
    private static void trackJump(State st, Fly f) {
        // Without a previous position there is nothing to measure a jump from.
        if (!st.hasPos) return;
        if (st.jumpActive) {
            // An expired jump is dropped, and the same packet may start a new one below.
            if (f.t - st.jumpStartT > TP_WINDOW_NS) {
                st.jumpActive = false;
            } else if (dist3(f.x, f.y, f.z, st.ax, st.ay, st.az) <= TP_RETURN_TOL) {
                st.tpCycles++;
                if (st.jumpAttack) st.tpAttackCycles++;
                st.jumpActive = false;
                return;
            }
        }
        // Distance is measured from the previous position, which becomes the anchor.
        if (!st.jumpActive && dist3(f.x, f.y, f.z, st.px, st.py, st.pz) >= TP_MIN_DIST) {
            st.jumpActive = true;
            st.jumpStartT = f.t;
            st.jumpAttack = false;
            st.ax = st.px; st.ay = st.py; st.az = st.pz;
        }
    }

    private static double dist3(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x1 - x2, dy = y1 - y2, dz = z1 - z2;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static void onArm(State st, long t) {
        // Matches only the oldest unmatched use within 250 ms before this swing. Otherwise the
        // swing is left free for the next use.
        for (Rec r : st.attacks) {
            if (!r.swingMatched && t - r.t >= 0 && t - r.t <= SWING_AFTER_NS) {
                r.swingMatched = true;
                return;
            }
        }
        st.lastArmT = t;
        st.armFree = true;
    }

    private static void onUse(State st, long t, PacketContainer pc) {
        Rec r = new Rec();
        r.t = t;
        r.entityId = pc.getIntegers().read(0);
        r.kind = readKind(pc);
        // The first use gets an infinite gap, so it never joins a burst.
        long gap = st.lastUseEntity == Integer.MIN_VALUE ? Long.MAX_VALUE : t - st.lastUseT;
        r.gapPrevUse = gap;
        // burstEntities holds the distinct entity ids in the current burst, so burstDistinct
        // counts this one too.
        if (gap > BURST_GAP_NS) st.burstEntities.clear();
        if (!st.burstEntities.contains(r.entityId)) st.burstEntities.add(r.entityId);
        r.burstDistinct = st.burstEntities.size();
        // True for two attack packets on the same entity within 6 ms.
        r.pairedPrev = gap <= BURST_GAP_NS
                && st.lastUseEntity == r.entityId
                && st.lastUseKind == KIND_ATTACK
                && r.kind == KIND_ATTACK;
        st.lastUseT = t;
        st.lastUseEntity = r.entityId;
        st.lastUseKind = r.kind;

        // Example: a swing 10 ms before sets both preOrphanSwing and swingMatched, while one 50 ms
        // before sets only swingMatched. A matched swing is consumed.
        if (st.armFree) {
            long d = t - st.lastArmT;
            if (d >= 0 && d <= SWING_BEFORE_NS) r.preOrphanSwing = true;
            if (d >= 0 && d <= SWING_MATCH_BEFORE_NS) {
                r.swingMatched = true;
                st.armFree = false;
            }
        }

        scanFlyBefore(st, r, t);

        // Marking the jump means a later return is also counted in tpAttackCycles.
        if (st.jumpActive && t - st.jumpStartT <= TP_WINDOW_NS) {
            r.tpOut = true;
            st.jumpAttack = true;
        }

        if (st.attacks.size() >= MAX_ATTACKS) st.attacks.pollFirst();
        st.attacks.addLast(r);
        st.attackSeq++;
    }

    private static int readKind(PacketContainer pc) {
        try {
            // The action is read by reflection and compared by name. A null wrapper, an unknown
            // name or any failure is read as an attack.
            Object wrapped = pc.getEnumEntityUseActions().read(0);
            if (wrapped == null) return KIND_ATTACK;
            Object action = wrapped.getClass().getMethod("getAction").invoke(wrapped);
            String name = String.valueOf(action);
            if (name.equals("INTERACT_AT")) return KIND_INTERACT_AT;
            if (name.equals("INTERACT")) return KIND_INTERACT;
            return KIND_ATTACK;
        } catch (Throwable ignored) {
            return KIND_ATTACK;
        }
    }

    // Looks back through the burst before a use packet for a look-only packet and for
    // airborne position pairs dropping exactly 0.0625 or 0.01 (crit-style offsets)
    private static void scanFlyBefore(State st, Rec r, long now) {
        // First pass: walks back while each record is within 6 ms of the next newer one. A
        // look-only record sets preLook, a position+look stops the walk, and position-only records
        // continue it.
        Fly[] a = st.ring.toArray(new Fly[0]);
        long prevT = now;
        for (int i = a.length - 1; i >= 0; i--) {
            Fly f = a[i];
            if (prevT - f.t > BURST_GAP_NS) break;
            if (f.kind == F_LOOK) { r.preLook = true; break; }
            if (f.kind == F_POS_LOOK) break;
            prevT = f.t;
        }
        prevT = now;
        // Second pass: checks adjacent pairs in the same burst. Both must have positions, both
        // must be airborne and no more than 6 ms apart, and x and z must be unchanged. Example:
        // p.y 65.0625 and b.y 65.0 give dy 0.0625 and critPair 1.
        for (int i = a.length - 1; i >= 1; i--) {
            Fly b = a[i], p = a[i - 1];
            if (prevT - b.t > BURST_GAP_NS) break;
            prevT = b.t;
            if (!b.hasPos || !p.hasPos || b.ground || p.ground) continue;
            if (b.t - p.t > BURST_GAP_NS) continue;
            if (Math.abs(b.x - p.x) > 1e-9 || Math.abs(b.z - p.z) > 1e-9) continue;
            double dy = p.y - b.y;
            if (Math.abs(dy - 0.0625) < 1e-6) { r.critPair = 1; return; }
            if (Math.abs(dy - 0.01) < 1e-6) { r.critPair = 2; return; }
        }
    }

    private static State get(UUID id) { return STATES.get(id); }

    /**
     * Returns the newest max records, oldest first; a max of 0 or less acts as 1. Example: 10
     * stored with max 4 gives from 6 and 4 records.
     */
    public static Attack[] attacks(UUID id, int max) {
        State st = get(id);
        if (st == null) return new Attack[0];
        synchronized (st) {
            int n = st.attacks.size();
            int from = Math.max(0, n - Math.max(1, max));
            Attack[] out = new Attack[n - from];
            int i = 0, k = 0;
            for (Rec r : st.attacks) {
                if (i++ < from) continue;
                out[k++] = r.freeze();
            }
            return out;
        }
    }

    /**
     * Keeps attack-kind records that start a burst, which includes the first-ever use because its
     * gap is infinite.
     */
    public static Attack[] distinctAttackEvents(Attack[] recs) {
        List<Attack> out = new ArrayList<>(recs.length);
        for (Attack a : recs) {
            if (a.isAttack() && a.gapPrevUseNs() > BURST_GAP_NS) out.add(a);
        }
        return out.toArray(new Attack[0]);
    }

    public static long attackSeq(UUID id) {
        State st = get(id);
        if (st == null) return 0;
        synchronized (st) { return st.attackSeq; }
    }

    public static long rotSeq(UUID id) {
        State st = get(id);
        if (st == null) return 0;
        synchronized (st) { return st.rotSeq; }
    }

    public static Rot[] rotations(UUID id) {
        State st = get(id);
        if (st == null) return new Rot[0];
        synchronized (st) { return st.rots.toArray(new Rot[0]); }
    }

    public static long dualSeq(UUID id) {
        State st = get(id);
        if (st == null) return 0;
        synchronized (st) { return st.dualSeq; }
    }

    /**
     * Returns the count of true entries and the history size.
     */
    public static int[] dualStats(UUID id) {
        State st = get(id);
        if (st == null) return new int[]{0, 0};
        synchronized (st) {
            int d = 0;
            for (Boolean b : st.dualHist) if (b) d++;
            return new int[]{d, st.dualHist.size()};
        }
    }

    public static long tpCycles(UUID id) {
        State st = get(id);
        if (st == null) return 0;
        synchronized (st) { return st.tpCycles; }
    }

    public static long tpAttackCycles(UUID id) {
        State st = get(id);
        if (st == null) return 0;
        synchronized (st) { return st.tpAttackCycles; }
    }

    /**
     * True once any movement or use packet has been recorded.
     */
    public static boolean hasData(UUID id) {
        State st = get(id);
        if (st == null) return false;
        synchronized (st) { return st.flyCount > 0 || st.attackSeq > 0; }
    }

    public static void clear(UUID id) {
        STATES.remove(id);
    }
}
