package org.braretec.goatanticheat.check.combat.tpaura;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.ConfirmationTracker;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;

/**
 * Per-player packet confirmation. Reads {@code ClientPacketTrace.tpAttackCycles}
 * and records one confirmation per new cycle since the last run; a
 * ConfirmationTracker decides whether each one flags.
 */
public final class PacketCycleTracker {

    private static final int PACKET_CONFIRMATIONS = 2;

    private final ConfirmationTracker packetConfirm = new ConfirmationTracker();
    private final Map<UUID, Long> lastTpAttackCycles = new ConcurrentHashMap<>();

    /**
     * @param totalCycles the current packet-cycle count
     * @param flagCount how many confirmations fired this run (>=1 means emit)
     */
    public record Result(long totalCycles, int flagCount) {}

    /**
     * Consume any new cycles for this player since the last run and return
     * how many alerts to fire.
     */
    public Result advance(Player player, int confirmationsNeeded) {
        final UUID id = player.getUniqueId();
        long cycles = ClientPacketTrace.tpAttackCycles(id);
        Long prev = lastTpAttackCycles.put(id, cycles);
        long fresh = cycles - (prev == null ? 0 : prev);
        int flagCount = 0;
        for (long i = 0; i < fresh; i++) {
            if (packetConfirm.recordAndCheck(id, Math.max(PACKET_CONFIRMATIONS, confirmationsNeeded))) {
                flagCount++;
            }
        }
        return new Result(cycles, flagCount);
    }

    /** Drop the cached cycle-count snapshot and the confirmation state. */
    public void clear(UUID id) {
        lastTpAttackCycles.remove(id);
        packetConfirm.clear(id);
    }
}
