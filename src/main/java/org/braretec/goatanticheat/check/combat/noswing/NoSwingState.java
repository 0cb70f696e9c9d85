package org.braretec.goatanticheat.check.combat.noswing;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * One player's unmatched-swing window: settled attack timestamps pending a
 * swing match, recent swing timestamps, and per-attack match outcomes.
 */
public final class NoSwingState {

    /** Attack-window times whose matching swing was expected but not yet seen. */
    public final Deque<Long> pendingAttacks = new ArrayDeque<>();
    /** Recent client swing-packet times. */
    public final Deque<Long> recentSwings = new ArrayDeque<>();
    /** Per settled attack window: true if a matching swing was observed. */
    public final Deque<Boolean> recentResults = new ArrayDeque<>();
}
