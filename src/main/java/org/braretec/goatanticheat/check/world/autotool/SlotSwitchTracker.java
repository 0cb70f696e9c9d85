package org.braretec.goatanticheat.check.world.autotool;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks slot-switch timing:
 *
 * <ul>
 *   <li>{@code lastSwitchNanos} / {@code lastSwitchPrevSlot} — burst detection,
 *   <li>{@code lastSlotSwitch} — ms timestamp of the last switch.
 * </ul>
 */
public final class SlotSwitchTracker {

    private final Map<UUID, Long> lastSwitchNanos = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> lastSwitchPrevSlot = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastSlotSwitch = new ConcurrentHashMap<>();

    /** Record the clocks for a slot change. */
    public void recordSwitch(UUID id, int previousSlot) {
        // Wall-clock ms serves timestamp reads. nanoTime is monotonic and feeds the burst gap.
        lastSlotSwitch.put(id, System.currentTimeMillis());
        lastSwitchNanos.put(id, System.nanoTime());
        lastSwitchPrevSlot.put(id, previousSlot);
    }

    /** ms timestamp of the last switch. */
    public Long getSwitchTimeMs(UUID id) {
        // Null if this player has never switched.
        return lastSlotSwitch.get(id);
    }

    /** One-shot: remove and return whether a switch happened within
     * {@code gapNs} of now. */
    public boolean consumeIfWithinBurst(UUID id, long nowNanos, long gapNs) {
        // Removal lets one switch satisfy at most one burst check. The previous slot and ms
        // timestamp remain.
        Long sw = lastSwitchNanos.remove(id);
        if (sw == null) return false;
        // The comparison is inclusive: a gap exactly equal to gapNs counts as a burst.
        return (nowNanos - sw) <= gapNs;
    }

    /** Peek (non-consuming) of the slot held before the last switch. */
    public Integer getPrevSlot(UUID id) {
        return lastSwitchPrevSlot.get(id);
    }

    public void removeAll(UUID id) {
        lastSwitchNanos.remove(id);
        lastSwitchPrevSlot.remove(id);
        lastSlotSwitch.remove(id);
    }
}
