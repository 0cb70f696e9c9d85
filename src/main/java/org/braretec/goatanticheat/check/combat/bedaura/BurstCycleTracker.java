package org.braretec.goatanticheat.check.combat.bedaura;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FastBed + burst: theo dõi khoảng cách giữa 2 lần tương tác giường liên tiếp và số chu kỳ
 * trong cửa sổ burst gần nhất, theo từng người chơi.
 */
public final class BurstCycleTracker {

    /**
     * Timestamp lần tương tác giường gần nhất (per-player). Dùng tính delta giữa 2 lần
     * liên tiếp (logic FastBed).
     */
    private final Map<UUID, Long> lastBedInteract = new ConcurrentHashMap<>();

    /**
     * Deque timestamp các chu kỳ gần đây. Chỉ giữ các chu kỳ trong burst window để đếm
     * số chu kỳ trong khoảng thời gian đó.
     */
    private final Map<UUID, Deque<Long>> cycleTimestamps = new ConcurrentHashMap<>();

    /**
     * @return Kết quả của chu kỳ hiện tại: chu kỳ quá nhanh (fastCycle), số chu kỳ trong
     *         burst window, và cờ vượt ngưỡng.
     */
    public Result evaluate(UUID id, long now,
                           long minHumanInteractMs,
                           long burstWindowMs,
                           int burstCycleLimit) {
        // A stored 0 means "no earlier interaction", so the first call for a player never counts
        // as a fast cycle.
        long last = lastBedInteract.getOrDefault(id, 0L);
        // The new time is stored before the comparison, so every call becomes the reference for
        // the next delta, whether or not it was fast.
        lastBedInteract.put(id, now);
        boolean fastCycle = last != 0L && (now - last) < minHumanInteractMs;

        Deque<Long> cycles = cycleTimestamps.computeIfAbsent(id, k -> new ArrayDeque<>());
        // Pruning runs after adding now, so the size includes the current cycle. Entries exactly
        // burstWindowMs old are kept.
        cycles.addLast(now);
        // Dọn các chu kỳ cũ hơn burst window.
        while (!cycles.isEmpty() && now - cycles.peekFirst() > burstWindowMs) {
            cycles.pollFirst();
        }
        // Example with window 1000 and limit 3: cycles at 0, 400, 800 and 1000 give size 4, which
        // exceeds the limit.
        boolean burstExceeded = cycles.size() > burstCycleLimit;
        return new Result(fastCycle, cycles.size(), burstExceeded);
    }

    public void clear(UUID id) {
        lastBedInteract.remove(id);
        cycleTimestamps.remove(id);
    }

    /** Kết quả evaluate trả về: fastCycle, kích thước burst và cờ vượt ngưỡng. */
    public record Result(boolean fastCycle, int burstSize, boolean burstExceeded) {
    }
}
