package org.braretec.goatanticheat.check.combat.bedaura;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ghi nhớ loại cadence gần nhất của từng người chơi.
 */
public final class CadenceKindTracker {

    /** Kind gần nhất theo từng UUID. */
    private final Map<UUID, Integer> lastCadenceKind = new ConcurrentHashMap<>();

    /**
     * Ghi nhận kind mới.
     *
     * @return true nếu chưa có kind trước đó hoặc kind khác với lần trước.
     */
    public boolean recordAndShouldFeed(UUID id, int kind) {
        Integer prevKind = lastCadenceKind.put(id, kind);
        // This compares int values after unboxing, not references. Repeating the same kind returns
        // false until the kind changes or clear is called.
        return prevKind == null || prevKind != kind;
    }

    public void clear(UUID id) {
        lastCadenceKind.remove(id);
    }
}
