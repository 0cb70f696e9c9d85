/*
 * Detects clients that hold back movement packets and then release them in a burst, repeatedly.
 * PONG packets go to PongProbeTracker; position, position-look and look packets update the
 * player's LagState through PacketGapTracker, which reports when a silence-then-burst cycle is
 * complete. onCycle then discards cycles caused by low TPS, an unstable network, a young player or
 * a teleport exemption, asks the pong probe for a verdict, and advances CycleChainTracker until
 * enough cycles in a row trigger a flag. clearData removes the state and cancels any running
 * probe.
 */
package org.braretec.goatanticheat.check.movement;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.fakelag.CycleChainTracker;
import org.braretec.goatanticheat.check.movement.fakelag.LagState;
import org.braretec.goatanticheat.check.movement.fakelag.NetworkStabilityChecker;
import org.braretec.goatanticheat.check.movement.fakelag.PacketGapTracker;
import org.braretec.goatanticheat.check.movement.fakelag.PongProbeTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

public class FakeLag extends Check {

    // Below this TPS the server itself may cause packet gaps, so cycles are not counted.
    private static final double MIN_HEALTHY_TPS = 18.0;

    /**
     * Concurrent map of per-player state, created on the first movement packet and removed in
     * clearData.
     */
    private final Map<UUID, LagState> states = new ConcurrentHashMap<>();

    public FakeLag(ViolationManager violationManager) {
        super("FakeLag", "Movement", violationManager);
    }

    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        // Any exception or error in the check is swallowed here and never reaches the packet
        // pipeline.
        try {
            if (!isEnabled()) return;
            PacketType type = event.getPacketType();
            Player player = event.getPlayer();
            if (player == null || data == null) return;

            // Handled before the movement filter; get may return null if the player has sent no
            // movement packet yet, and that null is passed on.
            if (type == PacketType.Play.Client.PONG) {
                PongProbeTracker.onPong(player, event, states.get(player.getUniqueId()));
                return;
            }

            if (type != PacketType.Play.Client.POSITION
                    && type != PacketType.Play.Client.POSITION_LOOK
                    && type != PacketType.Play.Client.LOOK) return;

            UUID id = player.getUniqueId();
            // Raw nanoseconds; silence durations are divided by 1_000_000 only when printed as
            // milliseconds.
            long now = System.nanoTime();
            LagState st = states.computeIfAbsent(id, k -> new LagState());
            if (PacketGapTracker.recordAndShouldEvaluateCycle(st, now)) {
                onCycle(player, id, data, st, now);
            }
        } catch (Throwable ignored) {
        }
    }

    private void onCycle(Player player, UUID id, PlayerData data, LagState st, long now) {
        // A lagging server or an unstable connection can produce the same gap pattern.
        if (data.getCurrentTps() < MIN_HEALTHY_TPS || NetworkStabilityChecker.networkUnstable(player)) {
            CycleChainTracker.reset(st);
            return;
        }
        // Freshly spawned or teleport-exempt players are not evaluated.
        if (player.getTicksLived() < 200 || data.isTeleportExempt()) {
            CycleChainTracker.reset(st);
            return;
        }
        // The verdict has three outcomes: negative resets the chain, zero leaves the chain
        // untouched and waits, positive lets the cycle count.
        PongProbeTracker.startProbe(player, st);
        int v = PongProbeTracker.verdict(st);
        if (v < 0) {
            debugLog(player, String.format(
                    "FakeLag: silence=%dms nhưng client KHÔNG trả PONG trong im lặng " +
                            "(đứng khung hình/FPS thấp/mạng) - bỏ qua",
                    st.silenceBeforeRun / 1_000_000));
            CycleChainTracker.reset(st);
            return;
        }
        if (v == 0) {
            return;
        }
        // The broken-probe state is passed on so the chain can still advance when no pong answer
        // is usable; the log then shows n/a.
        CycleChainTracker.Result r = CycleChainTracker.advance(st, now, PongProbeTracker.isProbeBroken());
        debugLog(player, String.format(
                "hold-then-burst cycle #%d/%d: silence=%dms (đều ±%dms) burst>=%d tps=%.1f pong=%s",
                r.cycles(), r.need(), st.silenceBeforeRun / 1_000_000, (r.maxSil() - r.minSil()) / 1_000_000,
                PacketGapTracker.BURST_MIN_PACKETS, data.getCurrentTps(),
                PongProbeTracker.isProbeBroken() ? "n/a" : "đúng hạn"));
        if (r.cycles() >= r.need()) {
            // Cleared before flagging so the next flag needs a fresh run of the full required
            // cycle count.
            st.cycles = 0;
            flag(player, String.format("repeating packet hold-then-burst: %dms silence then >=%d packets <=%dms apart, %dx in a row, tps healthy, client vẫn trả PONG trong im lặng",
                    st.silenceBeforeRun / 1_000_000, PacketGapTracker.BURST_MIN_PACKETS,
                    20L, r.need()));
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        LagState st = states.remove(playerId);
        // st is null when the player never sent a movement packet, and cancelProbe receives that
        // null.
        PongProbeTracker.cancelProbe(st);
    }
}
