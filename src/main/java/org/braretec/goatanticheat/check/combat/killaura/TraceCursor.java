package org.braretec.goatanticheat.check.combat.killaura;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Per-player "have I already seen this attack sequence?" guard. Keys on the value of
 *  {@link ClientPacketTrace#attackSeq} and returns {@code null} until a player's attack seq changes,
 *  before materializing any attack. */
public final class TraceCursor {
    private final Map<UUID, Long> seen = new ConcurrentHashMap<>();

    /** Up to {@code max} recent attacks, reduced to distinct attack events; null when this player's
     *  attack seq is unchanged since the last call or has never advanced. */
    public ClientPacketTrace.Attack[] fresh(UUID id, int max) {
        long seq = ClientPacketTrace.attackSeq(id);
        // The new seq is stored before the check, so a second call with the same seq returns null
        // even though nothing was consumed.
        Long prev = seen.put(id, seq);
        // A seq of 0 means this player has never attacked. The first call with a nonzero seq
        // always returns attacks.
        if (seq == 0 || (prev != null && prev == seq)) return null;
        return ClientPacketTrace.distinctAttackEvents(ClientPacketTrace.attacks(id, max));
    }

    /** Same as {@link #fresh} but without de-duplication: returns the raw attack list. null when this
     *  player's attack seq is unchanged or has never advanced. */
    public ClientPacketTrace.Attack[] freshRaw(UUID id, int max) {
        long seq = ClientPacketTrace.attackSeq(id);
        // Shares the seen map with fresh, so calling both for one seq makes the second return
        // null.
        Long prev = seen.put(id, seq);
        if (seq == 0 || (prev != null && prev == seq)) return null;
        return ClientPacketTrace.attacks(id, max);
    }

    public void clear(UUID id) { seen.remove(id); }
}
