package org.braretec.goatanticheat.check.combat.aimsnap;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player remembered rotation sequence number, so duplicates don't feed the
 * same rotation twice.
 */
public final class RotationSequenceGate {

    private final Map<UUID, Long> rotSeqSeen = new ConcurrentHashMap<>();

    /**
     * Returns true if this rotation should be fed to the check, false if its sequence
     * number is 0 or the same as the one already processed. Records {@code seq} either way.
     */
    public boolean recordAndShouldProcess(UUID id, long seq) {
        Long prevSeq = rotSeqSeen.put(id, seq);
        // A zero sequence is never processed but is still stored. Only the immediately previous
        // sequence counts as a duplicate.
        return seq != 0L && (prevSeq == null || prevSeq != seq);
    }

    public void clear(UUID id) {
        rotSeqSeen.remove(id);
    }
}
